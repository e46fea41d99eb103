/*
 * Shows a vertical list of items that a PagedListModel builds for a given width. It draws the list
 * either as a full-screen framed page or, in active mode, as a centered popup box. layoutItems
 * must run before painting; it sets the sizes, rebuilds the items, works out scrolling and gathers
 * the selectable TextList indexes. paint draws from firstVisible onward and records lastVisible,
 * which the key, pointer and drag handlers read to move the selection or scroll. Buttons added by
 * addListener sit in a row along the bottom, and the height they reserve (extraWidth) shrinks the
 * list area.
 */
package com.garmin.obn.client.menu;

import java.util.Vector;

import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.GfxRect;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.syspage.KeyCodes;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.syspage.SystemPageFeatures;
import unnamed.ThreadPool;

public class PagedListPanel extends ContainerPanel
	implements CommandResolver {
	
    /**
     * Created by destroyComponents only when delay is positive; the back key sets delay to 0 and
     * wakes it.
     */
    private AutoDismissTask scrollTask = null;
	protected int extraWidth = 0;
	private int margin = 0;
	private int borderWidth = 0;
	private int padding = 0;
	private int delay = -1;
	private boolean showFrame = true;
	private ContainerPanel parentPanel = null;
	protected int centered = 0;
	private boolean scrollable = false;
	private boolean enabled = true;
	private int itemGap = 0;
	private int contentHeight = 0;
	private int contentWidth = 0;
	/**
	 * firstVisible is the first item painted; lastVisible is set by paint, so handlers see the
	 * value from the latest paint.
	 */
	private int firstVisible = 0;
	private int lastVisible;
	private int maxFirstVisible;
	private Vector items = new Vector();
	private PagedListModel model;
	/**
	 * selected is a position in selectableIndexes, not in items; -1 means no list entry is
	 * selected.
	 */
	private int selected = -1;
	/**
	 * Integer indexes into items of every TextList entry, in ascending order, rebuilt by each
	 * layoutItems.
	 */
	private Vector selectableIndexes = new Vector();
	/**
	 * Set to false once focus has moved past the last selectable entry onto the components below
	 * the list.
	 */
	private boolean canMove = true;
	private boolean hasSelectable;
	/**
	 * A value of -1 in downX/downY means no pointer press is being tracked.
	 */
	private int downX = -1;
	private int downY = -1;
	private int titleY;
	private static final int scrollbarWidth = PageDrawing.getColumnCount();

	public PagedListPanel(String title, MenuItem item) {
		model = new TextLineBuilder(this, title, null);
		if (item != null)
			addListener(item);
	}

	/**
	 * Builds an active (popup) panel whose delay and parent are read back through getDelay and
	 * getParentPanel.
	 */
	public PagedListPanel(String title, int delay, ContainerPanel parent,
			boolean hideTitle) {
		this.delay = delay;
		parentPanel = parent;
		active = true;
		model = (new TextLineBuilder(this, title, null));
		// active was set to true just above, so the panel always starts hidden.
		if (active)
			visible = false;
	}

	public PagedListPanel(PagedListModel model, MenuItem item) {
		this.model = model;
		if (item != null)
			addListener(item);
	}

	public void paint(MidpGfx gfx) {
		int clipX = gfx.getClipX();
		int clipY = gfx.getClipY();
		int clipHeight = gfx.getClipHeight();
		int clipWidth = gfx.getClipWidth();
		int x = 0;
		int y = 0;
		// Page mode: fill the screen, draw the outer frame, then an inner frame inset by padding
		// plus margin. Its height is reduced by extraWidth so the bottom buttons stay clear.
		if (!active) {
			int pad = padding + margin;
			PageDrawing.fillScreenWithColor(gfx, ThemePalette.colorAt(18) );
			if (overlay != null) {
				paintOverlay(gfx, null);
				y += titleY;
			}
			int innerHeight = PageManager.getScreenHeight() - y;
			if (showFrame) {
				PageDrawing.drawFrameStyledWithColor(gfx, 0, y,
						PageManager.getScreenWidth(), innerHeight,
						ThemePalette.colorAt(20), (byte) 1);
				int innerX = pad;
				int innerY = y + pad;
				PageDrawing.drawFrameStyledWithColor(
						gfx,
						innerX,
						innerY,
						PageManager.getScreenWidth() - (pad << 1),
						innerHeight - (pad << 1) - extraWidth,
						ThemePalette.colorAt(18), (byte) 2);
				x = innerX + padding + itemGap;
				y = innerY + padding + itemGap;
				// Clips list drawing to the content area; the original clip is restored after the
				// item loop.
				gfx.setClip(0, y, contentWidth, contentHeight);
			}
			if (centered == 1)
				x = PageManager.getScreenWidth() / 2;
			gfx.setColor(ThemePalette.colorAt(19));
		} else {
			// Popup mode: the box starts a tenth of the screen width from the left and is centred
			// vertically, e.g. screen height 320 and contentHeight 100 give innerY = 160 - 50 - 4
			// = 106.
			int pad = PageManager.getScreenWidth() / 10;
			int innerY = PageManager.getScreenHeight() / 2 - (contentHeight / 2)
					- 4;
			titleY = innerY;
			PageDrawing.drawFrameStyled(gfx, pad, innerY, contentWidth,
					contentHeight, (byte) 1);
			pad += 2;
			innerY += 2;
			PageDrawing.drawFrameStyled(gfx, pad, innerY, contentWidth - 4,
					contentHeight - 4, (byte) 2);
			gfx.setColor(ThemePalette.colorAt(16));
			gfx.fillRect(pad + 1, innerY + 1, contentWidth - 6,
					contentHeight - 6);
			y = innerY + (itemGap - 2);
			x = PageManager.getScreenWidth() / 2;
			gfx.setColor(ThemePalette.colorAt(15));
		}
		int bottom = y + contentHeight;
		// Pulls firstVisible back when the list shrank below it, e.g. 5 items, firstVisible 7,
		// lastVisible 9: shift 2, newFirst 5 - 2 - 1 = 2.
		if (firstVisible >= items.size()) {
			int shift = lastVisible - firstVisible;
			int newFirst = items.size() - shift - 1;
			firstVisible = newFirst <= 0 ? 0 : newFirst;
		}
		// A TextList is highlighted when its index equals selectableIndexes[selected]; drawing
		// stops once y reaches contentHeight + titleY.
		for (int index = firstVisible; index < items.size(); index++) {
			if (items.elementAt(index) instanceof TextList)
				if (selected >= 0 && selectableIndexes.size() > selected
						&& selectableIndexes.elementAt(selected).equals(
								new Integer(index)))
					y += ((TextList) items.elementAt(index)).paintLines(gfx, x,
							y, true);
				else
					y += ((TextList) items.elementAt(index)).paintLines(gfx, x,
							y, false);
			else if (items.elementAt(index) instanceof Renderable)
				y += ((Renderable) items.elementAt(index)).draw(gfx, x, y);
			lastVisible = index;
			if (y >= contentHeight + titleY)
				break;
		}

		if (!active && showFrame) {
			gfx.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		// The upper arrow shows when the list is scrolled down, the lower one while firstVisible
		// is below maxFirstVisible.
		if (scrollable) {
			int sbX = PageManager.getScreenWidth() - 7 - scrollbarWidth;
			if (showFrame)
				sbX -= borderWidth;
			int sbY = 0;
			if (overlay != null)
				sbY += overlay.getHeight();
			if (showFrame)
				sbY += borderWidth;
			boolean paletteActive = ThemePalette.isPaletteActive();
			sbY += 8;
			PageDrawing.drawSelectionIndicator(gfx, sbX, sbY, firstVisible > 0,
					false, paletteActive);
			PageDrawing.drawSelectionIndicator(gfx, sbX, (bottom - 8)
					+ borderWidth, false, firstVisible < maxFirstVisible,
					paletteActive);
		}
		if (!active) {
			// While the list holds focus, the components are painted with a false flag instead of
			// going through paintComponents.
			if (canMove && hasSelectable) {
				selectItem(0);
				for (int i = 0; i < getComponentCount(); i++) {
					components[i].paint(gfx, false);
				}
				return;
			}
			paintComponents(gfx);
		}
	}

	private void layoutItems() {
		padding = PageDrawing.getFrameWidth();
		margin = PageDrawing.getLineWidth();
		borderWidth = PageDrawing.getOuterWidth();
		// fontWidth holds the height of the font fetched for the inner unit width; itemGap is
		// derived from it below.
		int fontWidth = PageManager.getFont(PageDrawing.getScreenUnitWidth()
				- (PageDrawing.getInnerBorderWidth() << 1), 0).getHeight();
		int offset = 0;
		int available;
		if (active) {
			// Popup width is four fifths of the screen (240 gives 192). model.getCount() is used
			// as a pixel height here and in the scroll test.
			itemGap = fontWidth * 3 / 4;
			contentWidth = PageManager.getScreenWidth()
					- PageManager.getScreenWidth() / 5;
			available = contentWidth - 4 - itemGap;
			items = model.getItems(available);
			contentHeight = model.getCount() + (itemGap << 1);
		} else {
			if (overlay != null)
				titleY = overlay.getHeight();
			else
				titleY = 0;
			itemGap = fontWidth / 4;
			contentHeight = PageManager.getScreenHeight() - titleY;
			contentHeight -= (itemGap << 1) + extraWidth;
			contentWidth = PageManager.getScreenWidth() - (borderWidth << 1)
					+ (itemGap << 1);
			available = PageManager.getScreenWidth() - (itemGap << 1);
			if (showFrame)
				available -= borderWidth << 1;
			items = model.getItems(available);
		}
		int pad;
		// 102 never equals 101, so the else branch runs; + binds tighter than <<, giving (margin +
		// padding) * 2, e.g. margin 1 and padding 2 give 6.
		if(102 == 101)
			pad = margin + 2 * padding;
		else
			pad = margin + padding << 1;
		int maxHeight = contentHeight - pad;
		// Content taller than the area is rebuilt narrower to leave room for the scroll
		// indicators.
		if (model.getCount() > maxHeight) {
			int shrunk = available - (scrollbarWidth + 15);
			items = model.getItems(shrunk);
			scrollable = true;
		} else {
			scrollable = false;
		// firstVisible is reset only when nothing scrolls; a scrollable list keeps its position
		// across layouts.
		firstVisible = 0;
		}
		int sum = 0;
		int index;
		selectableIndexes.removeAllElements();
		hasSelectable = false;
		for (index = 0; index < items.size(); index++) {
			// Sums heights from the last item backwards while the tail fits, e.g. heights
			// 10,10,10,10 with maxHeight 25 stop at sum 30, leaving maxFirstVisible 2.
			if ((model.getCount() > maxHeight)
					&& (sum += ((Renderable) items
							.elementAt((items.size() - index) - 1)).getHeight()) < maxHeight) {
		maxFirstVisible = (items.size() - index) - 1;
			}
			if (items.elementAt(index) instanceof TextList) {
		hasSelectable = true;
		selectableIndexes.addElement(new Integer(index));
			}
		}
	}

	/**
	 * Returns 2 when the key is consumed and 1 to let ContainerPanel handle it.
	 */
	public int resolveKey(int key) {
		int result = 1;
	{
		// For lists over 100 items, down and up while component 0 is selected become page forward
		// (10) and page back (9); they are mapped back before the key reaches super.
		if(items.size() > 100){
			if (key == 3 && this.getSelectedIndex() == 0)
			key = 10;
		else if (key == 8 && this.getSelectedIndex() == 0)
			key = 9;
		}
	}
		if (key == 1 && enabled) { // back key
				listener.onItemSelected(Page.BACK_COMMAND);
			result = 2;
			// Setting delay to 0 before waking makes the auto-dismiss task act at once.
			if (scrollTask != null) {
                        delay = 0;
                        scrollTask.wake();
                	}
		} else if (scrollable) {
			switch (key) {
			case 3: // down key
				if (canMove) {
					// Down moves to the next selectable entry if it is already on screen,
					// otherwise scrolls one item. At the bottom, selected steps past the last
					// entry and focus goes to the components.
					if (hasSelectable
							&& selected < selectableIndexes.size() - 1
							&& ((Integer) selectableIndexes
									.elementAt(selected + 1)).intValue() <= lastVisible) {
						selected++;
					} else if (firstVisible < maxFirstVisible) {
						if (hasSelectable
								&& selected < selectableIndexes.size() - 1
								&& ((Integer) selectableIndexes
										.elementAt(selected + 1)).intValue() <= lastVisible)
							selected++;
						firstVisible++;
					} else {
						canMove = false;
						if (hasSelectable)
							selected++;
					}
					result = 2;
				}
				break;
			case 5: // command key
				if (hasSelectable && canMove && selected >= 0) {
					int itemIndex = ((Integer) selectableIndexes
							.elementAt(selected)).intValue();
					if (firstVisible <= itemIndex && lastVisible >= itemIndex)
						((TextList) items.elementAt(itemIndex)).openLink();
					result = 2;
				}
				break;
			case 8: // up key
				// Up while the first component has focus gives focus back to the list.
				if (!canMove && getSelectedIndex() == 0) {
					canMove = true;
					result = 2;
				}
				if (firstVisible >= 0 && canMove) {
					if (hasSelectable
							&& selected - 1 >= 0
							&& ((Integer) selectableIndexes
									.elementAt(selected - 1))
									.intValue() >= firstVisible) {
						selected--;
					} else if (firstVisible > 0) {
						firstVisible--;
					}
					result = 2;
				}
				break;
			case 9: // scroll back by one page
				if (!canMove && getSelectedIndex() == 0) {
					canMove = true;
					result = 2;
				}
				if (firstVisible >= 0 && canMove) {
					if (!hasSelectable
							|| selected - 1 < 0
							|| ((Integer) selectableIndexes
									.elementAt(selected - 1))
									.intValue() < firstVisible) {
						// Page back walks up from firstVisible, summing heights until a screenful
						// is reached or index 0, e.g. heights 20, contentHeight 50, firstVisible
						// 6: sums 20, 40, 60 stop at k = 4.
						int sum = 0;
						for (int k = firstVisible; k >= 0; k--) {
							sum += ((Renderable) items.elementAt(k)).getHeight();
							if (sum >= contentHeight || k <= 0) {
								firstVisible = k;
								break;
							}
						}
						if (hasSelectable && selected - 1 >= 0)
							selected--;
					} else {
						selected--;
					}
					result = 2;
				}
				break;
			case 10: // scroll forward by one page
				if (canMove) {
					if (hasSelectable
							&& selected < selectableIndexes.size() - 1
							&& ((Integer) selectableIndexes
									.elementAt(selected + 1)).intValue() <= lastVisible) {
						selected++;
					} else if (firstVisible < maxFirstVisible) {
						// Page forward makes the last painted item the first one, capped at
						// maxFirstVisible.
						firstVisible = lastVisible;
						if (firstVisible > maxFirstVisible)
							firstVisible = maxFirstVisible;
						if (hasSelectable
								&& selected < selectableIndexes.size() - 1)
							selected++;
					} else {
						canMove = false;
						if (hasSelectable)
							selected++;
					}
					result = 2;
				}
				break;
			case 11: // jump to the top
				firstVisible = 0;
				result = 2;
				break;
			case 12: // jump to the bottom
				firstVisible = maxFirstVisible;
				result = 2;
				break;
			}
			if (result == 2)
				refreshScreen();
		} // end if
		else if (!scrollable && hasSelectable) // not scrollable but has
									// selectable components
		{
			switch (key) {
			case 3: // down key
				if (canMove) {
					if (selected < selectableIndexes.size() - 1)
						selected++;
					else {
						// Leaves selected equal to selectableIndexes.size(), which the up branch
						// below steps back from.
						selected++;
						canMove = false;
					}
					result = 2;
				}
				break;
			case 8: // up key
				if (canMove) {
					if (selected > 0)
						selected--;
					result = 2;
				} else if (this.getSelectedIndex() == 0) {
					// Returns from the first component to the last selectable entry, since
					// selected was left one past it.
					selected--;
					canMove = true;
					result = 2;
				}
				break;
			case 5: // command key
				if (canMove && selected >= 0 && selected < selectableIndexes.size()) {
					((TextList) items.elementAt(((Integer) selectableIndexes
							.elementAt(selected)).intValue()))
							.openLink();
					result = 2;
				}
				break;
			}
			if (result == 2)
				refreshScreen();
		}
		if (result == 1) {
		if (items.size() > 100) {
			if (key == 10 && this.getSelectedIndex() == 0)
		key = 3;
			else if (key == 9 && this.getSelectedIndex() == 0)
				key = 8;
		}
			result = super.resolveKey(key);
		}
		return result;
	}

	public final int defaultKeyResult(int key) {
		return resolveKey(key);
	}

	/**
	 * Keys 6 and 4 are passed to the parent as down (3) and up (8); the result is always 1.
	 */
	public final int handleNavKey(int key) {
		switch (key) {
		case 6: // keys 6 and 4 are handled as keys 3 and 8
			super.handleNavKey(3);
			break;
		case 4:
			super.handleNavKey(8);
			break;
		default:
			super.handleNavKey(key);
			break;
		}
		return 1;
	}

	/**
	 * For pointer events, the select and back key values carry the x and y coordinates.
	 */
	public int handleInput(KeyCodes event) {
		int result = 1;
		
		if (event.getMenuKey() == 1005) 
		{
			result = handleCommand(event.getSelectKey(), event.getBackKey());
		} 
		else if (event.getMenuKey() ==1006) 
		{			
			result = queryDefault();
		}
		else if (event.getMenuKey() == 1003) // released
		{
			downY = -1;
			downX = -1;
			selected = -1;
		} 
		else if (event.getMenuKey() ==1002) // pressed
		{
			// A press hit-tests the visible TextLists by y only; if none matches, the components
			// are hit-tested by rectangle and a hit takes focus away from the list.
			canMove = true;
			selected = -1;
			downY = event.getBackKey();
			downX = event.getSelectKey();
			if (hasSelectable) {
				int pointerY = event.getBackKey();
				int hitIndex = -1;
				int intValue;
				for (int k = 0; k < selectableIndexes.size()
						&& (intValue = ((Integer) selectableIndexes
								.elementAt(k)).intValue()) <= lastVisible; k++) {
					if (intValue >= firstVisible) {
						TextList textList = (TextList) items.elementAt(intValue);
						int textTop = textList.getTextTop();
						int end = textTop + textList.getHeight();
						if (pointerY > textTop && pointerY <
						end)
							hitIndex = k;
					}
				}
				selected = hitIndex;
			}
			if (selected < 0) {
				for (int index = 0; index < componentCount; index++) {
					Component component;
					if (GfxRect.containsPoint((component = components[index]).x, component.y,
							component.width, component.height, event.getSelectKey(),
							event.getBackKey())) {
						selectItem(index);
						canMove = false;
					}
				}
			}
			result = 2;
		} 
		else if (event.getMenuKey() == 1004 && scrollable) // dragged
		{
			int startX = event.getSelectKey();
			int backKey = event.getBackKey();
		if (downY != -1 && downX != -1) {
		int dy = downY - backKey;
		int extent = 0;
		if (dy > 0) { // move up
			if (dy > ((Renderable) items.elementAt(firstVisible))
					.getHeight() >> 1) {
		    if (firstVisible < maxFirstVisible) {
				firstVisible++;
				result = 2;
		    }
				downY = backKey;
			}
		    } else { // move down
			if (dy < -(((Renderable) items.elementAt(lastVisible))
					.getHeight() >> 1)) {
				if (firstVisible > 0) {
					firstVisible--;
					result = 2;
				}
					downY = backKey;
				}
			}
			} else {
				// A drag with no recorded press only records the anchor.
				downY = backKey;
				downX = startX;
			}
		}
		if (result == 2)
			refreshScreen();
		return result;
    }

    /**
     * Opens the selected TextList only if y falls strictly inside its vertical extent; otherwise
     * the first component containing (x, y) receives key 5.
     */
    protected final int handleCommand(int x, int y) {
		if (selected >= 0) {
			int intValue = ((Integer) selectableIndexes.elementAt(selected))
					.intValue();
			TextList textList;
			int textTop = (textList = (TextList) items.elementAt(intValue))
					.getTextTop();
			int end = textTop + textList.getHeight();
			if (y > textTop && y < end) {
				textList.openLink();
				return 2;
			}
			}
			for (int index = 0; index < componentCount; index++) {
				Component component;
				if (GfxRect.containsPoint((component = components[index]).x, component.y,
						component.width, component.height, x, y)) {
					component.keyAction(5);
					return 2;
				}
			}

			return 1;
		}

    /**
     * Lays the list out, starts the auto-dismiss task on the thread pool when delay is positive,
     * then sets the system page key state.
     */
    public void destroyComponents() {
		layoutItems();

		if (delay > 0) {
            scrollTask = new AutoDismissTask(this);
            ThreadPool.getInstance().execute(scrollTask);
        }

		PageManager.getSystemPage().setKeyState(4);
	}

    /**
     * A ListItem button forwards its MenuItem to the listener; the method always returns null.
     */
    public final Page getCommand(Component caller) {
		if (caller instanceof ListItem) {
			ListItem listItem = (ListItem) caller;
			if (listener != null)
				listener.onItemSelected(listItem.getItem());
		}
		return null;
    }

	public final void hideFrame(boolean flag) {
		showFrame = false;
    }

	/**
	 * The cast throws ClassCastException unless the model is a TextLineBuilder, as the title
	 * constructors create.
	 */
	public final void setItemFont(GfxFont font) {
		((TextLineBuilder) model).setFont(font);
		layoutItems();
		refreshScreen();
    }

	public final void setCentered(int mode) {
		centered = mode;
    }

	public final void setText(String title) {
		((TextLineBuilder) model).setText(title);
		layoutItems();
		refreshScreen();
	}

	public final void setVisible(boolean flag) {
		if (!active)
			visible = false;
	}

	/**
	 * Without command support, up to two menu items become on-screen ListItem buttons; beyond that
	 * the parent handles them.
	 */
	public final void addListener(MenuItem item) {
		if (!SystemPageFeatures
				.hasCommandSupport()
				&& getComponentCount() < 2) {
			ListItem listItem = new ListItem(item.getLabel(), item);
			listItem.setProvider(this);
			addComponent(listItem);
			layoutWidgets();
		} else
			super.addListener(item);
	}

	/**
	 * Centres the buttons in one row at the bottom, e.g. widths 50 and 60 with inner border 2
	 * total 116, so on a 240 screen x starts at 62 and then 118.
	 */
	private void layoutWidgets() {
		Component[] children = getComponents();
		int count;
		ListItem[] listItems = new ListItem[count = getComponentCount()];
		int height = 0;
		int listCount = 0;
		for (int index = 0; index < count; index++) {
			if (children[index] instanceof ListItem) {
				ListItem listItem = (ListItem) children[index];
				listItems[listCount++] = listItem;
				height += listItem.getWidth();
			}
		}
		if (listCount > 1) {

			height += PageDrawing.getInnerBorderWidth() * 3;
		}
		if (listCount > 0) {
			int minHeight = 0;
			int x = (PageManager.getScreenWidth() >> 1) - (height >> 1);
			for (int index = 0; index < listCount; index++) {
				Component component;
				int itemHeight = (component = listItems[index]).getHeight();
				int itemWidth = component.getWidth();
				component.setX(x);

				x += itemWidth + PageDrawing.getInnerBorderWidth() * 3;

				component.setY(PageManager.getScreenHeight()
						- (showFrame ? PageDrawing.getBorderWidth() : 0)
						- PageDrawing.getInnerBorderWidth() - itemHeight);

				if (minHeight == 0 || minHeight > itemHeight)
				minHeight = itemHeight;
			}
			// Reserves the smallest button height plus two inner borders; paint and layoutItems
			// subtract it from the list area.
			extraWidth = minHeight + (PageDrawing.getInnerBorderWidth() << 1);
		} else
			extraWidth = 0;
		}

	/**
	 * Buttons are laid out first because layoutItems reads the extraWidth they set.
	 */
	public final void onResize(int width, int height) {
		layoutWidgets();
		layoutItems();
		refreshScreen();
	}

	public final void setSelectable(boolean selectable) {
		this.enabled = selectable;
	}

	public static int getTitleText() {
		return ThemePalette.colorAt(18);
    }

	static int getDelay(PagedListPanel panel) {
		return panel.delay;
    }

	static ContainerPanel getParentPanel(PagedListPanel panel) {
		return panel.parentPanel;
    }
}
