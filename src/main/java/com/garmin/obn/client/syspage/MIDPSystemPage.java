/*
 * Full-screen MIDP canvas that links device input and painting to a PageManager; pointer events
 * and commands use the controller without a null check, so setController must come first. setModel
 * turns a page's menu items into soft-key Commands, and commandAction maps a chosen Command back
 * to its item or, for Options, to a popup of the leftover items. Key events go to a KeyInputSink
 * chosen by keypad type and are also matched against an optional access-code sequence. The lock
 * object guards model and pendingItems, while the canvas itself guards the repaint state shared by
 * markDirty, paint and showNotify.
 */
package com.garmin.obn.client.syspage;

import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PageModel;
import com.garmin.obn.client.gfx.GfxRect;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.service.ServiceManager;
import com.garmin.obn.client.sys.ManagedModule;
import com.garmin.obn.client.sys.Platform;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class MIDPSystemPage extends GameCanvas implements ManagedModule,
		CommandListener {

	private KeyInputSink keyHandler;
	private PageManager controller;
	private MidpGfx painter;

	/**
	 * indicates that the entire screen needs to be redrawn
	 */
	private boolean needsFullRepaint;
	/**
	 * GfxRect describing the region that needs redrawing
	 */
	private GfxRect dirtyRegion;

	private Object lock = new Object();
	/**
	 * Vector holding all the items from the page model that are not assigned
	 * command buttons and need to be shown under the Options menu.
	 */
	private Vector pendingItems;

	private Command secondaryCommand;
	private Command primaryCommand;
	private Command optionsCommand;
	private Command singleItemCommand;

	private MenuItem secondaryItem;
	private MenuItem primaryItem;
	private MenuItem singleItem;

	/**
	 * The menu item that is currently selected
	 */
	private MenuItem selectedItem;

	/**
	 * The current page model
	 */
	private PageModel model;

	/**
	 * A char keeping track of the last key being pressed
	 */
	private char lastChar = ' ';

	/**
	 * An index keeping track of the current key sequence index
	 */
	private int matchIndex = 0;

	/**
	 * An array containing the key sequence
	 */
	private char[] keySequence;

	/**
	 * ValueRange used to generate pointer events.
	 */
	private final static ValueRange pointerEvent = new ValueRange(null);

	/**
	 * Last pointer action
	 */
	private int lastPointerAction = 1003;

	/**
	 * Touch dragging position
	 */
	private int pressX = 0;
	private int pressY = 0;

	/**
	 * Handle to the service manager
	 */
	private ServiceManager serviceManager;

	public MIDPSystemPage() {
		// Passing false keeps key events flowing to keyPressed and the other key overrides instead
		// of suppressing them.
		super(false);
		setCommandListener(this);
		pendingItems = new Vector();

		// Devices with a full keypad get GameKeyHandler; others get KeypadHandler, which is given
		// this canvas.
		if (SystemPageFeatures.hasFullKeypad()) {
			keyHandler = new GameKeyHandler(this, true);
		} else {
			keyHandler = new KeypadHandler(this);
		}

	}

	/**
	 * Rebuilds the soft-key Commands from the model's items. A LOCKED or BACK item takes the
	 * secondary Command, and a FLAG_LEFT item takes the primary one on three-softkey devices. Only
	 * the first item of each kind gets a Command. The remaining items collect in pendingItems and
	 * become either one direct Command or the Options list.
	 */
	public void setModel(final PageModel newModel) {
		synchronized (lock) {
			model = newModel;
			Vector items = model.getItems();
			MenuItem menuitem;

			String label;
			int buttonType = 0;
			int buttonPos = 0;
			final int specialFlags = MenuItem.FLAG_LOCKED | MenuItem.FLAG_BACK;

			// An empty item list keeps the new model but leaves the previous Commands and
			// selection in place.
			if (items.size() == 0) {
				return;
			}

			if (primaryCommand != null) {
				removeCommand(primaryCommand);
				primaryCommand = null;
				primaryItem = null;
			}
			if (secondaryCommand != null) {
				removeCommand(secondaryCommand);
				secondaryCommand = null;
				secondaryItem = null;
			}
			if (singleItemCommand != null) {
				removeCommand(singleItemCommand);
				singleItemCommand = null;
				singleItem = null;
			}
			selectedItem = null;
			pendingItems.removeAllElements();

			for (int i = 0; i < items.size(); i++) {
				menuitem = (MenuItem) items.elementAt(i);

				if ((menuitem.getFlags() & MenuItem.FLAG_LEFT) == MenuItem.FLAG_LEFT) {
					this.selectedItem = menuitem;
				}

				if ((menuitem.getFlags() & MenuItem.FLAG_DISABLED)
						== MenuItem.FLAG_DISABLED) {
					this.selectedItem = menuitem;
				}

				label = menuitem.getLabel();
				if ((menuitem.getFlags() & (specialFlags)) != 0) {
					// A later LOCKED or BACK item finds secondaryCommand already set and gets no
					// Command.
					if (secondaryCommand == null) {
						buttonType = Command.CANCEL;
						// FLAG_BACK decides the type: an item with both flags becomes
						// Command.BACK, and a LOCKED-only item becomes Command.CANCEL.
						if ((menuitem.getFlags() & MenuItem.FLAG_BACK) != 0) {
							buttonType = Command.BACK;
						}
						// buttonPos is still 0 here, so Commands made inside the loop get priority
						// 0, while the Commands added after it use 5.
						secondaryCommand = new Command(label, buttonType,
								buttonPos);
						secondaryItem = menuitem;
						addCommand(secondaryCommand);
					}
				} else {
					if (((menuitem.getFlags() & MenuItem.FLAG_LEFT) != 0)
							&& (SystemPageFeatures.hasThreeSoftkeys())) {
						if (primaryCommand == null) {
							buttonType = Command.ITEM;
							primaryCommand = new Command(label, buttonType,
									buttonPos);
							primaryItem = menuitem;
							addCommand(primaryCommand);
						}
					} else {
						pendingItems.addElement(menuitem);
					}
				}
			}
			// Example with three softkeys: the items Back, Go (FLAG_LEFT) and Info make Back the
			// secondary Command and Go the primary one, and leave only Info pending, so it becomes
			// singleItemCommand below.
			int itemCount = pendingItems.size();

			if (itemCount > 0) {
				if (itemCount == 1) {
					MenuItem mItem = (MenuItem) pendingItems.elementAt(0);
					label = mItem.getLabel();

					// A lone leftover item takes the free primary slot on three-softkey devices,
					// or otherwise gets its own Command; pendingItems is then emptied because no
					// Options list is needed.
					if (primaryCommand == null
							&& SystemPageFeatures.hasThreeSoftkeys()) {
						buttonType = Command.ITEM;
						buttonPos = 5;

						primaryCommand = new Command(label, buttonType,
								buttonPos);
						primaryItem = mItem;
						addCommand(primaryCommand);
					} else {
						buttonType = Command.ITEM;
						buttonPos = 5;

						singleItemCommand = new Command(label, buttonType,
								buttonPos);
						singleItem = mItem;
						addCommand(singleItemCommand);
					}
					pendingItems.removeAllElements();

				} else {
					// With two or more leftovers, a blank-labelled primary Command is added;
					// primaryItem stays null, so commandAction ignores it.
					if (primaryCommand == null
							&& SystemPageFeatures.hasThreeSoftkeys()) {
						buttonType = Command.ITEM;
						buttonPos = 5;
						primaryCommand = new Command("", buttonType,
								buttonPos);
						addCommand(primaryCommand);
					}

					// optionsCommand is created once and reused for later models, so commandAction
					// can recognise it by identity.
					if (optionsCommand == null) {
						optionsCommand = new Command("Options", Command.ITEM,
								5);
					}
					singleItemCommand = optionsCommand;
					singleItem = null;
					addCommand(singleItemCommand);
				}
			}
		}
	}

	/**
	 * Removes the soft-key Commands and drops the model; optionsCommand itself is kept for reuse
	 * by the next setModel.
	 */
	public void clear() {
		removeCommand(secondaryCommand);
		removeCommand(singleItemCommand);
		removeCommand(primaryCommand);

		secondaryCommand = null;
		secondaryItem = null;
		singleItemCommand = null;
		singleItem = null;
		primaryCommand = null;
		primaryItem = null;
		selectedItem = null;
		synchronized (lock) {
			pendingItems.removeAllElements();
			model = null;
		}
	}

	public int getScreenHeight() {
		return getHeight();
	}

	public int getScreenWidth() {
		return getWidth();
	}

	public int getKeyState() {
		return keyHandler.getInputMode();
	}

	/**
	 * Accumulates the area to redraw: the first call creates dirtyRegion, and later calls merge
	 * into it through GfxRect.union until paint consumes it. While a full repaint is pending
	 * nothing is recorded, so paint draws without a clip.
	 */
	public void markDirty(int x, int y, int width, int height) {
		synchronized (this) {
			if (!needsFullRepaint) {
				if (dirtyRegion == null) {
					dirtyRegion = new GfxRect(x, y, width, height);
				} else {
					dirtyRegion.union(new GfxRect(x, y, width, height));
				}

			}
		}
		repaint();
	}

	/**
	 * Draws only once a controller is set; the MidpGfx wrapper is created on the first paint and
	 * then given each new Graphics. Any Throwable is printed and swallowed.
	 */
	public void paint(Graphics graphics) {
		try {
			if (controller != null) {
				if (painter == null) {
					painter = new MidpGfx(graphics);
				} else {
					painter.setGraphics(graphics);
				}

				synchronized (this) {
					// Clipping to the region and clearing it in one monitor step keeps any marks
					// made during controller.paint for the next paint.
					if (dirtyRegion != null) {
						painter.setClip(dirtyRegion.x, dirtyRegion.y,
								dirtyRegion.width, dirtyRegion.height);
						dirtyRegion = null;
					}
					needsFullRepaint = false;
				}
				controller.paint(painter);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void setKeyHandlerActive(boolean active) {
		keyHandler.setLastWasDigit(active);
	}

	public void setKeyState(int mode) {
		keyHandler.setInputMode(mode);
	}

	public void resetKeyState(int keyType) {
		keyHandler.setLastKey(-1);
	}

	/**
	 * The key handler gets the same controller; GameKeyHandler ignores keys while it has none.
	 */
	public void setController(PageManager controller) {
		this.controller = controller;
		keyHandler.setKeySink(controller);
	}

	public void setDisplayed(boolean isDisplayed) {
		MIDlet midlet = (MIDlet) Platform.getMidlet();
		Display display = Display.getDisplay(midlet);

		if (isDisplayed) {
			display.setCurrent(null);
			display.setCurrent(this);
		} else {
			if (display.getCurrent() != this) {
				display.setCurrent(this);
			}
		}
	}

	/**
	 * For Options, pendingItems is copied under the lock, and the controller is called after the
	 * lock is released. pageData stays null if the model has been cleared.
	 */
	public void commandAction(Command command, Displayable displayable) {
		// Commands are matched by identity, and the item checks skip Commands that have no item,
		// such as the blank primary placeholder.
		if (command == optionsCommand) {
			Vector commands = new Vector();
			MenuItem item = null;
			Object pageData = null;

			synchronized (lock) {
				if (model != null) {
					pageData = model.getModel();
					for (int i = 0; i < pendingItems.size(); i++) {
						item = (MenuItem) pendingItems.elementAt(i);
						commands.addElement(item);
					}
				}
			}
			controller.togglePopupMenu(pageData, commands);

		} else if ((command == primaryCommand) && (primaryItem != null)) {

			this.controller.dispatchEvent(primaryItem);

		} else if ((command == secondaryCommand) && (secondaryItem != null)) {
			controller.dispatchEvent(secondaryItem);

		} else if ((command == singleItemCommand) && (singleItem != null)) {
			controller.dispatchEvent(singleItem);
		}
	}

	public void pause() {
	}

	public void resume() {
	}

	public void stop() {
	}

	/**
	 * Every key goes to the key handler first; positive codes are then also matched as characters
	 * against keySequence.
	 */
	protected void keyPressed(int keyCode) {
		keyHandler.keyPressed(keyCode, selectedItem);

		// Only handle key sequences if one has been set
		if (keySequence != null && keyCode > 0) {
			char c = (char) keyCode;

			// Prevent an out of bounds exception from crashing the application
			if (matchIndex < keySequence.length) {
				// A space in lastChar means no match has started. Example with the sequence "123":
				// pressing 1, 2, 3 raises matchIndex to 3 and calls checkAccessCode("123"). If 9
				// follows 1 and 2, matching resets to 0, and that 9 is not tried as a new start.
				if (lastChar == ' ') {
					if (c == keySequence[matchIndex]) {
						matchIndex++;
						lastChar = c;
					}
				} else if (c == keySequence[matchIndex]) {
					lastChar = c;
					matchIndex++;
					if (matchIndex == keySequence.length) {
						if (serviceManager != null) {
							serviceManager.checkAccessCode(new String(keySequence));
						}
						lastChar = ' ';
						matchIndex = 0;
					}

				} else {
					lastChar = ' ';
					matchIndex = 0;
				}
			}
		}
	}

	protected void keyReleased(int keyCode) {
		keyHandler.keyHeld(keyCode, selectedItem);
	}

	protected void keyRepeated(int keyCode) {
		keyHandler.keyReleased(keyCode);
	}

	protected void hideNotify() {
		if (controller != null) {
			controller.pause();
		}
	}

	/**
	 * A newly shown canvas drops any partial region and requests a full repaint, so the next paint
	 * has no clip.
	 */
	protected void showNotify() {
		synchronized (this) {
			dirtyRegion = null;
			needsFullRepaint = true;
		}
		if (controller != null) {
			controller.resume();
		}
	}

	public void sizeChanged(int w, int h) {
		if (controller != null) {
			controller.onResize(w, h);
		}
		markDirty(0, 0, w, h);
	}

	public void init() {
		SystemPageHolder.setCurrentPage(this);
	}

	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	/**
	 * A null sequence turns off access-code matching in keyPressed.
	 */
	public void setKeySequence(String keySequence) {
		if (keySequence != null) {
			this.keySequence = keySequence.toCharArray();
		} else {
			this.keySequence = null;
		}
	}

	public int getCanvasHeight() {
		return getHeight();
	}

	/**
	 * A drag is reported only after the pointer moves more than 10 pixels from the press point on
	 * either axis. The x and y fields carry the point. The same static ValueRange is reused for every
	 * event, so its fields are overwritten by the next one.
	 */
	protected void pointerDragged(int x, int y) {
		if ((Math.abs(x - pressX) > 10) || (Math.abs(y - pressY) > 10)) {
			pointerEvent.type = 1004;
			pointerEvent.x = x;
			pointerEvent.y = y;
			controller.dispatchCommand(pointerEvent);
			// Recording 1004 stops pointerReleased from sending the 1005 and 1006 pair for this
			// press.
			lastPointerAction = 1004;
		}
	}

	protected void pointerPressed(int x, int y) {
		// The press point is the origin for the 10-pixel drag threshold in pointerDragged.
		pressX = x;
		pressY = y;
		pointerEvent.type = 1002;
		pointerEvent.x = x;
		pointerEvent.y = y;
		controller.dispatchCommand(pointerEvent);
		lastPointerAction = 1002;
	}

	protected void pointerReleased(int x, int y) {
		pointerEvent.x = x;
		pointerEvent.y = y;
		// A release with no qualifying drag since the press sends 1005 and then 1006 before the
		// closing 1003, and yields to other threads after each dispatch.
		if (lastPointerAction == 1002) {
			pointerEvent.type = 1005;
			controller.dispatchCommand(pointerEvent);
			Thread.yield();
			pointerEvent.type = 1006;
			controller.dispatchCommand(pointerEvent);
			Thread.yield();
		}
		pointerEvent.type = 1003;
		controller.dispatchCommand(pointerEvent);
	}
}
