/*
 * Keeps the application's page state in static fields. These are the current page, a history stack
 * of pages to return to, an overlay page and a popup menu. The constructor must run first, since
 * it supplies the system page used for screen size, repaints and models. Keys, commands and events
 * go to the popup if one is shown, else to the current page. Key input and commands are dropped
 * while an overlay is shown. Painting picks the popup, then the overlay, then the current page.
 * Registered listeners hear when pages are shown and hidden.
 */
package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.navapp.NavApp;
import com.garmin.obn.client.syspage.KeyCodes;
import com.garmin.obn.client.syspage.MIDPSystemPage;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.syspage.SystemPageHolder;

import java.util.Stack;
import java.util.Vector;

import com.garmin.obn.client.sys.Logger;

public final class PageManager {
	/**
	 * Pages saved beneath the current one. Pages here keep their listeners until they are removed.
	 */
	private static Stack history = new Stack();
	private static ContainerPanel currentPage;

	private static Vector pendingRefresh = new Vector();

	private static Vector listeners = new Vector();

	/**
	 * While set, doPaint draws this page instead of the current one, and key dispatch is dropped.
	 */
	private static ContainerPanel overlayPage = null;
	private static PopupMenu popupPage = null;
	private static MIDPSystemPage systemPage = null;

	private static NavApp navApp = null;

	private static boolean firstShown = false;

	/**
	 * stateLock guards the current page and history, pageLock the overlay, and popupLock the
	 * popup. paintLock is held while painting and is handed out by getPaintLock.
	 */
	private static final Object pageLock = new Object();
	private static final Object popupLock = new Object();
	private static final Object stateLock = new Object();
	private static final Object paintLock = new Object();

	public PageManager(MIDPSystemPage _systemPage) {
		_systemPage.setController(this);
		systemPage = _systemPage;
	}

	public static void setNavApp(NavApp navApp) {
		PageManager.navApp = navApp;
	}

	public static NavApp getNavApp() {
		return navApp;
	}

	/**
	 * Clears any overlay and popup without redrawing, deactivates the previous page, then marks
	 * the new page dirty, activates it, notifies listeners and refreshes it. The previous page is
	 * reported hidden and detached from its listener only if it is not the top of history, that
	 * is, not saved for a later pop. A null panel is logged and left as current, with no other
	 * change.
	 */
	public static void setCurrentPage(ContainerPanel panel) {

		synchronized (stateLock) {
			if (panel instanceof ProgressPage) {
				throw new IllegalArgumentException(
						"ProgressBar cannot be set as current, use showProgressBar instead.");
			}

			if (PageManager.overlayPage != null) {
				PageManager.clearPopup(false);
			}

			if (popupPage != null) {
				hidePopup(false);
			}

			ContainerPanel previous = currentPage;

			if (panel == null) {
				Logger.getInstance().warn("Setting currentPage to null");
				System.out.println("Setting currentPage to null");
			}

			currentPage = panel;

			if (currentPage != null) {
				if (previous != null) {
					previous.deactivateComponents();
				}

				currentPage.setDirty(true);

				currentPage.activateComponents();

				notifyPageShown(currentPage);

				currentPage.refreshScreen();

				if (previous != null) {
					// notify if we're not going to remember the page in the history
					if (history.empty() || previous != history.peek()) {
						notifyPageHidden(previous);

						previous.setListener(null);
					}
				}
			}
		}

		// Runs once, on the first call, outside the lock.
		if (!firstShown) {
			SystemPageHolder.getCurrentPage().setDisplayed(false);
			firstShown = true;
		}
	}

	public static ContainerPanel getCurrentPage() {
		ContainerPanel page = null;

		synchronized (stateLock) {
			page = currentPage;
		}

		return page;
	}

	/**
	 * A visible page is saved for popPage. An invisible one is only reported hidden and is not
	 * kept. A current page is required.
	 */
	public static void pushCurrentPage() {
		synchronized (stateLock) {
			if (currentPage.isVisible()) {
				history.push(currentPage);
			} else {
				notifyPageHidden(currentPage);
			}
		}
	}

	/**
	 * Does nothing on an empty history. The old current page is reported hidden by setCurrentPage,
	 * because it is not the new top.
	 */
	public static void popPage() {
		synchronized (stateLock) {
			if (!history.empty()) {
				setCurrentPage(((ContainerPanel) history.pop()));
			}

		}
	}

	/**
	 * The current page stays but becomes invisible, so a later pushCurrentPage will not save it.
	 */
	public static void clearStack() {
		synchronized (stateLock) {
			int count = history.size();

			for (int i = 0; i < count; i++) {
				ContainerPanel page = (ContainerPanel) history.pop();

				if (page != null) {
					notifyPageHidden(page);
					page.setListener(null);
				}
			}

			currentPage.setVisible(false);
		}
	}

	/**
	 * Searches from the top for the nearest page with this title and removes every page above it;
	 * the match stays. Example: history [A, B, A, C] with title A finds index 2 and removes C. No
	 * match leaves history unchanged.
	 */
	public static void popToPage(String title) {
		synchronized (stateLock) {
			Vector stack = history;
			boolean found = false;

			int index = stack.size() - 1;

			for (; index >= 0 && found == false;) {
				ContainerPanel panel = (ContainerPanel) stack.elementAt(index);
				String panelTitle = panel.getTitle();
				if (panelTitle != null && panelTitle.equals(title)) {
					found = true;
				} else {
					index--;
				}
			}

			if (found) {
				removeAbove(index);
			}
		}
	}

	/**
	 * The history must not be empty here, because Stack.peek throws EmptyStackException. A popped
	 * page that is also the current page is not reported hidden.
	 */
	public static void popPageNamed(String title) {
		synchronized (stateLock) {
			popToPage(title);

			ContainerPanel top = (ContainerPanel) history.peek();

			if (top != null) {
				String topTitle = top.getTitle();

				if (topTitle != null && topTitle.equals(title)) {
					ContainerPanel page = (ContainerPanel) history.pop();

					if (page != currentPage) {
						notifyPageHidden(page);
						page.setListener(null);
					}
				}
			}
		}
	}

	/**
	 * Unlike popToPage, this searches from the bottom. With [A, B, A, C] and title A it finds
	 * index 0 and removes C, A and B.
	 */
	public static void removePageNamed(String title) {
		synchronized (stateLock) {
			Vector stack = history;
			boolean found = false;

			int index = 0;

			for (int size = stack.size(); index < size && found == false;) {
				ContainerPanel panel = (ContainerPanel) stack.elementAt(index);
				String panelTitle = panel.getTitle();
				if (panelTitle != null && panelTitle.equals(title)) {
					found = true;
				} else {
					index++;
				}
			}

			if (found) {
				removeAbove(index);
			}
		}
	}

	/**
	 * Pops size minus index minus one pages. With size 4 and index 1 it pops two, and the page at
	 * index stays.
	 */
	private static void removeAbove(int index) {
		synchronized (stateLock) {

			for (int size = history.size(), i = index + 1; i < size; i++) {
				ContainerPanel page = (ContainerPanel) history.pop();

				notifyPageHidden(page);
				page.setListener(null);
			}
		}
	}

	/**
	 * Requires a current page, since pushCurrentPage reads it. The nested setCurrentPage takes the
	 * same reentrant lock.
	 */
	public static void pushPage(ContainerPanel page) {
		synchronized (stateLock) {
			if (page instanceof ProgressPage) {
				throw new IllegalArgumentException(
						"ProgressBar cannot be pushed, use showProgressBar instead.");
			}

			pushCurrentPage();
			setCurrentPage(page);
		}
	}

	/**
	 * Saves the page without showing or activating it, so the next popPage shows it.
	 */
	public static void stackPage(ContainerPanel page) {
		synchronized (stateLock) {
			if (page instanceof ProgressPage) {
				throw new IllegalArgumentException(
						"ProgressBar cannot be stacked, use showProgressBar instead.");
			}

			history.push(page);

		}
	}

	public static ContainerPanel peekPage() {
		return (ContainerPanel) history.peek();
	}

	public static int getScreenWidth() {
		return (systemPage.getScreenWidth());
	}

	public static int getScreenHeight() {
		return (systemPage.getScreenHeight());
	}

	public static void clearScreen() {
		systemPage.markDirty(0, 0, systemPage.getScreenWidth(), systemPage.getScreenHeight());
	}

	public static void markDirty(int left, int top, int width, int height) {
		systemPage.markDirty(left, top, width, height);
	}

	public static GfxFont getFont(int pixelHeight, int style) {
		return FontFactory.getFontForHeight(pixelHeight, style);
	}

	/**
	 * Requires a current page whenever a popup exists. The page is marked dirty so it repaints
	 * where the popup was.
	 */
	static void hidePopup(boolean redraw) {
		synchronized (popupLock) {
			if (popupPage != null) {
				popupPage.deactivateComponents();
				popupPage = null;
				currentPage.setDirty(true);
				if (redraw) {
					clearScreen();
				}
			}
		}
	}

	/**
	 * The popup menu is hidden first. The current page then gets onResume while the overlay is
	 * shown.
	 */
	public static void showPopup(ContainerPanel page) {
		PageManager.hidePopup(false);

		synchronized (pageLock) {
			overlayPage = page;
			page.activateComponents();

			if (overlayPage != null) {
				overlayPage.refreshScreen();
				if (currentPage != null) {
					currentPage.onResume();
				}
			}
		}
	}

	public static ContainerPanel dismissPopup() {
		return clearPopup(true);
	}

	/**
	 * Returns the removed overlay, or null if there was none. The current page gets onExit.
	 */
	private static ContainerPanel clearPopup(boolean redraw) {
		ContainerPanel old = null;

		synchronized (pageLock) {
			if (overlayPage != null) {
				old = overlayPage;
				overlayPage.deactivateComponents();
				overlayPage = null;

				if (currentPage != null) {
					currentPage.setDirty(true);
				}

				if (redraw) {
					clearScreen();
				}

				// notify the current page that the overlay is gone
				if (currentPage != null) {
					currentPage.onExit();
				}
			}
		}

		return old;
	}

	public static void addListener(ContainerListener listener) {
		if (listener != null) {
			listeners.addElement(listener);
		}
	}

	public static void removeListener(ContainerListener listener) {
		listeners.removeElement(listener);
	}

	/**
	 * Only a resolveKey result of 1 passes the key on to handleNavKey.
	 */
	public final void dispatchKey(int keyAction) {
		// While an overlay page is shown, keys are not dispatched
		if (overlayPage != null) {
			return;
		}

		ContainerPanel panel = (popupPage != null ? popupPage : currentPage);

		if (panel.resolveKey(keyAction) == 1) {
			panel.handleNavKey(keyAction);
		}
	}

	public final void dispatchKeyRepeat(int keyAction) {
		if (overlayPage != null) {
			return;
		}

		ContainerPanel panel = (popupPage != null ? popupPage : currentPage);
		panel.queryCurrent(keyAction);
	}

	public final void dispatchCommand(KeyCodes key) {
		if (overlayPage != null) {
			return;
		}

		ContainerPanel panel = (popupPage != null ? popupPage : currentPage);
		panel.handleInput(key);
	}

	public final void dispatchSoftKey(int keyAction) {
		if (overlayPage != null) {
			return;
		}

		ContainerPanel panel = (popupPage != null ? popupPage : currentPage);
		panel.defaultKeyResult(keyAction);
	}

	public final void commitPendingKey() {
		if (overlayPage != null) {
			return;
		}

		ContainerPanel panel = (popupPage != null ? popupPage : currentPage);
		// The page is refreshed after the commit so the committed key shows.
		panel.commitPendingKey();
		panel.refreshScreen();
	}

	/**
	 * Only one page is deactivated: the overlay if shown, else the current page. resume mirrors
	 * this.
	 */
	public final void pause() {
		// Hide any open popup menu
		hidePopup(false);

		synchronized (pageLock) {
			if (overlayPage != null) {
				overlayPage.deactivate();
			} else if (currentPage != null) {
				currentPage.deactivate();
			}
		}
	}

	public final void resume() {
		synchronized (pageLock) {
			if (overlayPage != null) {
				overlayPage.activate();
			} else if (currentPage != null) {
				currentPage.activate();
			}
		}
	}

	public static Object getPaintLock() {
		return paintLock;
	}

	/**
	 * Exceptions are logged and not thrown to the caller.
	 */
	public final void paint(MidpGfx graphics) {
		try {
			doPaint(graphics);
		} catch (Exception e) {
			Logger.getInstance().info("CDP.paint() Exception:" + e.toString());
		}
	}

	private synchronized void doPaint(MidpGfx graphics) {
		synchronized (paintLock) {
			ContainerPanel panel = null;

			boolean isPopup = false;

			ContainerPanel active = null;

			if ((active = popupPage) != null) {
				panel = active;
				isPopup = true;
			} else if (overlayPage != null) {
				panel = overlayPage;
			} else {
				panel = currentPage;
			}

			// An inactive panel fills the screen instead of painting the page underneath.
			if (!panel.isActive()) {
				PageDrawing.fillScreen(graphics);
			} else if (!isPopup) {
				// under a progress page, the current page is repainted only on a full-screen clip
				boolean fullScreenClip = false;

				if (graphics.getClipX() == 0 && graphics.getClipY() == 0 &&
				    graphics.getClipWidth() == getScreenWidth() &&
				    graphics.getClipHeight() == getScreenHeight()) {
					fullScreenClip = true;
				}

				if (fullScreenClip && panel instanceof ProgressPage && (active = currentPage) != null) {
					active.paint(graphics);
				}
			} else if ((active = currentPage) != null &&
			           ((PopupMenu) panel).isOutside(graphics)) {
				active.paint(graphics);
			}

			// The model is pushed both before and after painting, so changes made during paint
			// also reach the system page. It is pushed before clearRefresh, whose serviceRepaints
			// may paint a newer page nested in this paint; that page's model must come last.
			if (panel.isDirty()) {
				panel.setDirty(false);
				updateModel(panel.getLock());
				clearRefresh();
			}

			panel.paint(graphics);

			if (panel.isDirty()) {
				panel.setDirty(false);
				updateModel(panel.getLock());
				clearRefresh();
			}
		}
	}

	/**
	 * Any call while a popup is shown hides it and returns. Otherwise a popup opens only for the
	 * current page and only when there are items.
	 */
	public final void togglePopupMenu(Object owner, Vector items) {
		// dismiss popup with any dismissing action
		if (popupPage != null) {
			PageManager.hidePopup(true);
			return;
		}

		if (owner == currentPage && items.size() > 0) {
			PopupMenu popup = new PopupMenu(owner, items);

			synchronized (popupLock) {
				if (popupPage != null) {
					PageManager.hidePopup(true);
				}

				this.popupPage = popup;

				popup.activateComponents();

				popupPage.refreshScreen();
			}
		}
	}

	/**
	 * Unlike key dispatch, events still reach the page while an overlay is shown.
	 */
	public final void dispatchEvent(MenuItem item) {
		ContainerPanel panel = (popupPage != null ? popupPage : currentPage);

		panel.dispatchEvent(item);
	}

	public static MIDPSystemPage getSystemPage() {
		return (systemPage);
	}

	/**
	 * Resizes the overlay, popup, current page and every history page, then marks the whole screen
	 * dirty.
	 */
	public final void onResize(int width, int height) {

		PageDrawing.setScreenWidth(height);

		if (PageManager.overlayPage != null) {
			PageManager.overlayPage.onResize(width, height);
		}

		if (popupPage != null) {
			popupPage.onResize(width, height);
		}

		if (currentPage != null) {
			currentPage.onResize(width, height);
		}

		if (history != null && !history.empty()) {
			for (int i = 0; i < history.size(); i++) {
				ContainerPanel panel = (ContainerPanel) history.elementAt(i);

				panel.onResize(width, height);
			}
		}

		PageManager.clearScreen();
	}

	/**
	 * Listeners are copied first, so one that adds or removes listeners during the callback does
	 * not change this pass.
	 */
	private static void notifyPageShown(ContainerPanel page) {
		if (!listeners.isEmpty()) {
			ContainerListener[] array = new ContainerListener[listeners.size()];

			listeners.copyInto(array);

			for (int i = 0; i < array.length; i++) {
				array[i].onScreenEnter(page);
			}
		}
	}

	private static void notifyPageHidden(ContainerPanel page) {
		if (!listeners.isEmpty()) {
			ContainerListener[] array = new ContainerListener[listeners.size()];

			listeners.copyInto(array);

			for (int i = 0; i < array.length; i++) {
				array[i].onScreenLeave(page);
			}
		}
	}

	/**
	 * The model is handed over while holding its lock, so code synchronized on it cannot change it
	 * during the handover.
	 */
	private static void updateModel(PageModel model) {
		synchronized (model) {
			systemPage.setModel(model);
		}
	}

	private static void clearRefresh() {
		systemPage.serviceRepaints();
		pendingRefresh.removeAllElements();
	}

}
