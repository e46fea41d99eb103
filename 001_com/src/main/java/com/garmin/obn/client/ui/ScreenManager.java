package com.garmin.obn.client.ui;

import java.util.Stack;
import java.util.Vector;

import com.garmin.obn.client.navapp.NavAppController;
import com.garmin.obn.client.sys.Logger;

import unnamed.DeviceInfo;
import unnamed.FlagSet;
import unnamed.FontUtil;
import unnamed.Graphics2;
import unnamed.MIDPSystemPage;
import unnamed.TextMetrics;

/**
 * Maintains the state of the GUI and forwards key events to the current screen.
 *
 * <p>Operates at two levels: full-screen {@link ListScreen} stacks (navigation) and
 * overlays (popup menus, overlay bars) on top of the current screen.</p>
 *
 * <p>Screen transitions use {@link #setCurrentBar} for replacement, {@link #pushBar}/{@link #popBar}
 * for stacking, and {@link #showOverlay}/{@link #dismissOverlay} for temporary popups.</p>
 */
public final class ScreenManager {

    /** Stack of previously visited screens (LIFO push/pop navigation). */
    private static Stack barStack;

    /** The currently active top-level screen. */
    private static ListScreen currentBar;

    /** Cleared together with the display's pending repaints. */
    private static Vector pendingEvents;

    /** Registered {@link ScreenListener}s notified on screen enter/exit. */
    private static Vector listeners;

    /** Currently active overlay bar (hides the main bar while visible). */
    private static ListScreen overlayBar;

    /** Currently active overlay popup menu (drawn on top of current screen). */
    private static PopupMenu overlay;

    /** The display. */
    private static MIDPSystemPage display;

    /** The navigation controller that processes navigation commands between screens. */
    private static NavAppController navigator;

    /** True once the device has been notified after the first screen change. */
    private static boolean initialized;

    /** Guards the overlay bar. */
    private static final Object barLock = new Object();

    /** Guards the popup overlay. */
    private static final Object overlayLock = new Object();

    /** Guards the current bar and the bar stack. */
    private static final Object stackLock = new Object();

    /** Repaint monitor */
    private static final Object paintLock = new Object();

    static {
        barStack = new Stack();
        pendingEvents = new Vector();
        listeners = new Vector();
        overlayBar = null;
        overlay = null;
        display = null;
        navigator = null;
        initialized = false;
    }

    public ScreenManager(MIDPSystemPage system) {
        system.setScreenManager(this);
        display = system;
    }

    /**
     * Sets the navigation controller that processes navigation between screens.
     */
    public static void setNavigator(NavAppController nav) {
        ScreenManager.navigator = nav;
    }

    /**
     * Returns the navigation controller.
     *
     * @return the {@link NavAppController} registered with this manager
     */
    public static NavAppController getNavigator() {
        return navigator;
    }

    /**
     * Sets the current bar.
     * The current bar cannot be a <code>ProgressBar</code>.
     */
    public static void setCurrentBar(ListScreen bar) {
        // Held across the whole swap, so readers never see the stack and the current bar half
        // updated. The lock is reentrant, so popBar and pushBar can call in while holding it.
        synchronized (stackLock) {
            if (bar instanceof ProgressBar) {
                throw new IllegalArgumentException("ProgressBar cannot be set as current, use showProgressBar instead.");
            }

            // Both overlays are removed before the swap so the new bar is not left hidden behind
            // them. Neither removal repaints, because the new bar is marked dirty instead.
            if (overlayBar != null) {
                takeOverlayBar(false);
            }

            if (overlay != null) {
                dismissOverlay(false);
            }

            ListScreen priorBar = currentBar;
            currentBar = bar;
            // Passing null clears the current bar without deactivating the prior one or telling
            // listeners.
            if (currentBar != null) {
                // The prior bar is deactivated before the new one activates.
                if (priorBar != null) {
                    priorBar.deactivate();
                }

                currentBar.setDirty(true);
                currentBar.activate();
                notifyListenersShown(currentBar);
                currentBar.refreshCursor();
                if (priorBar != null) {
                    // A prior bar that is now the top of the stack was stashed, so it gets no exit
                    // notice and keeps its item listener. Any other prior bar is treated as gone.
                    if (barStack.empty() || (priorBar != barStack.peek())) {
                        notifyListenersHidden(priorBar);
                        priorBar.setItemListener((ItemListener) null);
                    }
                }
            }
        }
        // The device is told it is ready only once, after the first screen change, and outside the
        // lock.
        if (!initialized) {
            DeviceInfo.getInstance().notifyReady();
            initialized = true;
        }
    }

    /**
     * Retrieves the currently displayed bar.
     */
    public static ListScreen getCurrentBar() {
        ListScreen bar = null;
        synchronized (stackLock) {
            bar = currentBar;
        }
        return bar;
    }

    /**
     * Stashes the current bar but does not set a new one.
     */
    public static void stashCurrentBar() {
        synchronized (stackLock) {
            // Disabled bars are never stacked; they are only reported as exited. Throws
            // NullPointerException when no current bar is set.
            if (currentBar.isEnabled()) {
                barStack.push(currentBar);
            } else {
                notifyListenersHidden(currentBar);
            }
        }
    }

    /**
     * Sets the current bar to be that of the top-most bar on the stack.
     */
    public static void popBar() {
        synchronized (stackLock) {
            // An empty stack leaves the current bar unchanged.
            if (!barStack.empty()) {
                ListScreen newBar = (ListScreen) barStack.pop();
                setCurrentBar(newBar);
            }
        }
    }

    /**
     * Removes all menu bars from the stack.
     */
    public static void clearStack() {
        synchronized (stackLock) {
            Stack stack = barStack;
            // The size is read once, before popping shrinks it, so every entry is removed.
            for (int i = 0, max = stack.size(); i < max; i++) {
                ListScreen bar = (ListScreen) stack.pop();
                if (bar != null) {
                    notifyListenersHidden(bar);
                    bar.setItemListener((ItemListener) null);
                }
            }
            // Disabling the current bar means a later stashCurrentBar reports it as exited instead
            // of stacking it.
            currentBar.setEnabled(false);
        }
    }

    /**
     * Removes menu bars from the stack until a specified bar is found.
     */
    public static void popToTag(String title) {
        synchronized (stackLock) {
            boolean popToLevel = false;
            Vector popToStack = barStack;
            int poMaxLevel = popToStack.size();
            int popToIndex = poMaxLevel;
            // Searches from the top down, so the topmost matching entry is kept. Null titles never
            // match, and with no match the stack is left as is.
            for (int i = poMaxLevel - 1; (i >= 0) && (popToLevel == false); i--) {
                ListScreen current = (ListScreen) popToStack.elementAt(i);
                String barTitle = current.getTitle();
                if ((barTitle != null) && (barTitle.equals(title))) {
                    popToIndex = i;
                    popToLevel = true;
                }
            }
            if (popToLevel) {
                popAbove(popToIndex);
            }
        }
    }

    /**
     * Variant of popToTag that selects the bottommost (lowest level) screen
     * that matches the specified tag to remain on the stack.
     */
    public static void popToTagBottom(String title) {
        synchronized (stackLock) {
            boolean popToLevel = false;
            Vector popToStack = barStack;
            int poMaxLevel = popToStack.size();
            int popToIndex = poMaxLevel;
            // Searches from the bottom up. The lowest match is kept, and everything above it,
            // including other matches, is popped.
            for (int i = 0; (i < poMaxLevel) && (popToLevel == false); i++) {
                ListScreen current = (ListScreen) popToStack.elementAt(i);
                String barTitle = current.getTitle();
                if ((barTitle != null) && (barTitle.equals(title))) {
                    popToIndex = i;
                    popToLevel = true;
                }
            }
            if (popToLevel) {
                popAbove(popToIndex);
            }
        }
    }

    /**
     * Removes all screens from the stack above the specified index.
     * @see barStack
     */
    private static void popAbove(int level) {
        synchronized (stackLock) {
            // Leaves entries 0 to level on the stack. For example, level 2 with size 5 pops 2
            // entries, indices 4 and 3.
            for (int i = level + 1, max = barStack.size(); i < max; i++) {
                ListScreen menuBar = (ListScreen) barStack.pop();
                notifyListenersHidden(menuBar);
                menuBar.setItemListener((ItemListener) null);
            }
        }
    }

    /**
     * Stashes the current bar, and sets the current bar to the specified bar.
     * The specified bar cannot be a <code>ProgressBar</code>.
     * Equivalent to calling {@link stashCurrentBar} followed by {@link setCurrentBar}.
     */
    public static void pushBar(ListScreen bar) {
        synchronized (stackLock) {
            if (bar instanceof ProgressBar) {
                throw new IllegalArgumentException("ProgressBar cannot be pushed, use showProgressBar instead.");
            }
            stashCurrentBar();
            setCurrentBar(bar);
        }
    }

    /**
     * Pushes the specified bar on the stack.
     * The specified bar cannot be a <code>ProgressBar</code>.
     */
    public static void stackBar(ListScreen bar) {
        synchronized (stackLock) {
            if (bar instanceof ProgressBar) {
                throw new IllegalArgumentException("ProgressBar cannot be stacked, use showProgressBar instead.");
            }
            // The bar is placed on the stack without being shown or activated.
            barStack.push(bar);
        }
    }

    /**
     * Retrieves the top-most bar on the stack.
     */
    public static ListScreen peekBar() {
        // Not locked; throws EmptyStackException on an empty stack.
        return (ListScreen) barStack.peek();
    }

    /**
     * Shortcut to device-dependent width.
     */
    public static int getScreenWidth() {
        return display.getWidth();
    }

    /**
     * Shortcut to device-dependent height.
     */
    public static int getScreenHeight() {
        return display.getHeight();
    }

    /**
     * Forces a complete redraw of the screen.
     */
    public static void redrawScreen() {
        display.repaint(0, 0, display.getWidth(), display.getHeight());
    }

    /**
     * Sends a <code>repaint()</code> request to the display.
     */
    public static void redrawRegion(int x, int y, int width, int height) {
        display.repaint(x, y, width, height);
    }

    /**
     * Returns a font for the specified height and variant.
     *
     * @param h			The height in pixels
     */
    public static TextMetrics createBar(int h, int variant) {
        return FontUtil.getFontForHeight(h, variant);
    }

    /**
     * Removes the active popup overlay, if any.
     */
    static void dismissOverlay(boolean repaint) {
        synchronized (overlayLock) {
            if (overlay != null) {
                overlay.deactivate();
                overlay = null;

                // Marks the bar under the popup dirty so the area the popup covered is drawn
                // again. Requires a current bar.
                currentBar.setDirty(true);
                if (repaint) {
                    redrawScreen();
                }
            }
        }
    }

    /**
     * Replaces the current bar with a specified bar.
     * This display mechanism does not affect the bar stack.
     */
    public static void showOverlayBar(ListScreen bar) {
        // A popup is dismissed first so it cannot draw over the new overlay bar.
        dismissOverlay(false); // Dismisses any popup overlay first
        synchronized (barLock) {
            overlayBar = bar;
            overlayBar.activate();
            if (overlayBar != null) {
                overlayBar.refreshCursor();
                if (currentBar != null) {
                    currentBar.onAttach();
                }
            }
        }
    }

    /**
     * Hides a displayed overlay bar and restores
     * the overlaid bar as the current bar.
     *
     * @return The hidden bar, or <code>null</code> if no such bar existed
     */
    public static ListScreen hideOverlayBar() {
        return takeOverlayBar(true);
    }

    private static ListScreen takeOverlayBar(boolean repaint) {
        ListScreen boverlay = null;
        synchronized (barLock) {
            // Returns null and does nothing when no overlay bar is shown.
            if (overlayBar != null) {
                boverlay = overlayBar;
                overlayBar.deactivate();
                overlayBar = null;

                if (currentBar != null) {
                    currentBar.setDirty(true);
                }
                if (repaint) {
                    redrawScreen();
                }
                if (currentBar != null) {
                    currentBar.onDetach();
                }
            }
        }
        return boverlay;
    }

    /**
     * Adds a {@link ScreenListener} whose methods will
     * be notified when changing screens.
     */
    public static void addListener(ScreenListener q) {
        // Null is ignored. Duplicates are kept and are notified once per registration.
        if (q != null) {
            listeners.addElement(q);
        }
    }

    /**
     * Removes a {@link ScreenListener} previously registered via {@link addListener}.
     */
    public static void removeListener(ScreenListener q) {
        listeners.removeElement(q);
    }

    /**
     * Forwards a key event to the popup overlay, if any, or else to the current bar.
     * The event is ignored while an overlay bar is shown.
     */
    public final void handleKey(int key) {
        // The popup gets keys before the current bar. Keys are dropped while an overlay bar is
        // shown.
        if (overlayBar == null) {
            ListScreen target = overlay;
            if (target == null) {
                target = currentBar;
            }
            int translated = 0;
            // A result of 1 from the target's own key handling passes the key on to item
            // navigation.
            if ((translated = target.handleKey(key)) == 1) {
                target.navigateItems(key);
            }
        }
    }

    public final void handleKeyRelease(int keycode) {
        if (overlayBar == null) {
            ListScreen target = overlay;
            if (target == null) {
                target = currentBar;
            }
            target.delegateKey(keycode);
        }
    }

    /**
     * Activates the focused bar, i.e., displays the cursor.
     *
     * @see ScreenManager
     */
    public final void activateBar() {
        if (overlayBar == null) {
            ListScreen target = overlay;
            if (target == null) {
                target = currentBar;
            }
            target.getSelectedItemHeight();
            target.refreshCursor();
        }
    }

    /**
     * Dismisses any popup overlay and forwards the call to the overlay bar,
     * if shown, or else to the current bar.
     */
    public final void pauseCurrent() {
        dismissOverlay(false);
        synchronized (barLock) {
            if (overlayBar == null) {
                if (currentBar != null) {
                    currentBar.onShow();
                }
            } else {
                overlayBar.onShow();
            }
        }
    }

    /**
     * Forwards the call to the overlay bar, if shown, or else to the current bar.
     */
    public final void resumeCurrent() {
        synchronized (barLock) {
            if (overlayBar == null) {
                if (currentBar != null) {
                    currentBar.onHide();
                }
            } else {
                overlayBar.onHide();
            }
        }
    }


    /**
     * Returns the lock held while painting.
     */
    public static Object getPaintLock() {
        return paintLock;
    }

    /**
     * Draws the current screen's visible elements to a specified graphics unit.
     */
    public final void paint(Graphics2 g2d) {
        // Exceptions are logged and not passed to the caller, so one failing screen does not stop
        // later paints.
        try {
            doPaint(g2d);
        } catch (Exception e) {
            Logger.getInstance().info("CDP.paint() Exception:" + e.toString());
        }
    }

    private synchronized void doPaint(Graphics2 g2d) {
        synchronized (paintLock) {
            ListScreen requester = null;
            ListScreen target = null;
            // Priority is popup first, then overlay bar, then current bar.
            requester = overlay;
            if (requester != null) {
                target = requester;
            } else if (overlayBar != null) {
                target = overlayBar;
            } else {
                target = currentBar;
            }

            // An unfocused target only gets the plain background before painting itself.
            if (!target.isFocused()) {
                MenuDrawing.fillBackground(g2d);
            } else if (requester != null) {
                PopupMenu popup = (PopupMenu) target;
                ListScreen currentScreen = currentBar;
                // The popup asks whether the screen beneath must be drawn first.
                if ((currentScreen != null) && popup.needsBackground(g2d)) {
                    currentScreen.paint(g2d);
                }
            } else {
                Graphics2 g = g2d;
                boolean isFullScreen = (g.getClipX() == 0) && (g.getClipY() == 0)
                        && (g.getClipWidth() == getScreenWidth()) && (g.getClipHeight() == getScreenHeight());
                // Only a full-screen clip repaints the bar under a progress bar. A progress bar
                // can only be the overlay bar, because setCurrentBar rejects it.
                if (isFullScreen) {
                    if (target instanceof ProgressBar) {
                        ListScreen currentScreen = currentBar;
                        if (currentScreen != null) {
                            currentScreen.paint(g2d);
                        }
                    }
                }
            }

            // Dirty is checked both before and after painting, since painting may mark the target
            // dirty again. Each time, repaints are flushed and the target's lock is queued on the
            // display.
            if (target.isDirty()) {
                target.setDirty(false);
                clearPending();
                redrawItem(target.getLock());
            }

            target.paint(g2d);
            if (target.isDirty()) {
                target.setDirty(false);
                clearPending();
                redrawItem(target.getLock());
            }
        }
    }

    /**
     * Shows a popup overlay with the specified items on top of the current bar.
     * If a popup overlay is already shown, it is dismissed instead.
     */
    public final void showOverlay(Object source, Vector items) {
        // Calling this while a popup is shown only dismisses it. Only the current bar may open a
        // popup, and an empty item list opens nothing.
        if (overlay != null) {
            dismissOverlay(true);
        } else if ((source == currentBar) && (items.size() > 0)) {
            PopupMenu menu = new PopupMenu(source, items);
            synchronized (overlayLock) {
                // Checked again under the lock in case another thread opened a popup meanwhile.
                if (overlay != null) {
                    dismissOverlay(true);
                }
                overlay = menu;
                overlay.activate();
                overlay.refreshCursor();
            }
        }
    }

    /**
     * Forwards a FlagSet to the popup overlay, if any, or else to the current bar.
     */
    public final void dispatchEvent(FlagSet evt) {
        ListScreen target = overlay;
        if (target == null) {
            target = currentBar;
        }
        target.forwardEvent(evt);
    }

    public static MIDPSystemPage getDisplay() {
        return display;
    }

    private static void notifyListenersShown(ListScreen screen) {
        if (listeners.isEmpty() == false) {
            // Listeners are copied first, so a callback may add or remove listeners without
            // disturbing this loop.
            ScreenListener[] q = new ScreenListener[listeners.size()];
            listeners.copyInto(q);
            for (int i = 0; i < q.length; i++) {
                q[i].onEnter(screen);
            }
        }
    }

    private static void notifyListenersHidden(ListScreen screen) {
        if (listeners.isEmpty() == false) {
            ScreenListener[] q = new ScreenListener[listeners.size()];
            listeners.copyInto(q);
            for (int i = 0; i < q.length; i++) {
                q[i].onExit(screen);
            }
        }
    }

    /** Hands the screen's lock object to the display while holding it. */
    private static void redrawItem(MenuModel screen) {
        // The display receives the lock object while this thread holds its monitor.
        synchronized (screen) {
            display.callSerially(screen);
        }
    }

    /** Flushes the display's pending repaints and clears the pending events. */
    private static void clearPending() {
        display.serviceRepaints();
        pendingEvents.removeAllElements();
    }
}
