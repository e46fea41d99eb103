package com.garmin.obn.client.ui;

import java.util.Vector;

import com.garmin.obn.client.volumeui.VolumeScreen;

import unnamed.FlagSet;
import unnamed.Graphics2;

/**
 * ListScreen is a simple container of widgets (aka items). The actual
 * rendering of an item is delegated to the item itself.
 */
public abstract class ListScreen {

    protected String title = "";

    protected ScreenHandler model = null;

    private MenuModel lock;

    protected MessageBox listener = null;

    /**
     * Indicates if this ListScreen is currently focused.
     */
    protected boolean focused = false;

    protected boolean enabled = true;

    /**
     * Indicates if keys 13 and 14 open the volume screen.
     * The default is that they do.
     */
    private boolean helpEnabled = true;

    private Vector observers = new Vector();

    /**
     * Each list can hold at most 10 items.
     */
    protected Widget[] items = new Widget[10];

    /**
     * Parallel to items, holding TYPE_PLAIN, TYPE_SELECTABLE or TYPE_STATIC for each slot.
     */
    private int[] itemTypes = new int[10];

    private int itemCount = 0;

    private int selectedIndex;

    private boolean dirty = true;

    private static int TYPE_PLAIN = 0;

    private static int TYPE_SELECTABLE = 1;

    private static int TYPE_STATIC = 2;

    protected ListScreen() {
        itemCount = 0;
        selectedIndex = 0;
        focused = false;
        lock = new MenuModel(this);
    }

    protected void forwardEvent(final FlagSet flags) {
        if (model != null) {
            model.handleEvent(flags);
        }
    }

    /**
     * Sends the key to the selected item's keyReleased. Returns 1 when the list is empty.
     */
    protected int delegateKey(final int keyCode) {
        int ret = 1;
        if (itemCount > 0) {
            ret = this.items[selectedIndex].keyReleased(keyCode);
        }
        return ret;
    }

    protected abstract void paint(Graphics2 graphics2);

    /**
     * Calls onShow() on every Widget in the ListScreen.
     */
    protected void releaseItems() {
        Widget[] items = this.items;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                Widget item = items[i];
                item.onShow();
            }
        }
    }

    /**
     * @return The currently selected index.
     */
    protected final int getSelectedIndex() {
        return this.selectedIndex;
    }

    protected boolean isFocused() {
        return focused;
    }

    public void addObserver(FlagSet flags) {
        // getLock() hands out this same monitor, so code that holds it while walking
        // getObservers() keeps adds and removes out.
        synchronized (lock) {
            observers.addElement(flags);
        }
        dirty = true;
    }

    public final void removeObserver(FlagSet flags) {
        synchronized (lock) {
            observers.removeElement(flags);
        }
        dirty = true;
    }

    /**
     * Keys 13 and 14 open the volume screen when enabled; every other key
     * goes to the selected item.
     *
     * @see com.garmin.obn.client.ui.ListScreen#delegateKeyToItem(int)
     */
    protected int handleKey(int keyCode) {
        if (helpEnabled) {
            if (keyCode == 13 || keyCode == 14) {
                ScreenManager.pushBar(new VolumeScreen());
                return 2;
            }
        }
        return delegateKeyToItem(keyCode);
    }

    /**
     * Returns 1 when the list is empty.
     */
    protected int delegateKeyToItem(int keyCode) {
        int ret = 1;
        if (itemCount > 0) {
            ret = items[selectedIndex].keyPressed(keyCode);
        }
        return ret;
    }

    protected final void paintItems(Graphics2 graphics2) {
        for (int i = 0; i < itemCount; i++) {
            items[i].paint(graphics2, i == selectedIndex);
        }
    }

    public final void setSelectedIndex(int index) {
        // Accepts any index up to and including itemCount. The outgoing EditField is notified
        // before the index changes and the incoming one after.
        if (index <= itemCount) {
            Widget w1 = items[selectedIndex];
            if (w1 instanceof EditField) {
                ((EditField) w1).onFocusGained();
            }
            selectedIndex = index;

            w1 = items[selectedIndex];
            if (w1 instanceof EditField) {
                ((EditField) w1).onFocusLost();
            }
        }
    }

    /**
     * Adds the passed Widget to the items, and returns the index where it was added.
     * When the list is full, the last item is replaced.
     *
     * @param newItem The item to add.
     * @return The index of the newItem after it was added.
     */
    public int addItem(Widget newItem) {
        if (itemCount < 10) {
            ++itemCount;
        }
        items[itemCount - 1] = null;
        items[itemCount - 1] = newItem;
        // Callers that need another type overwrite it after this returns.
        itemTypes[itemCount - 1] = TYPE_PLAIN;
        return itemCount - 1;
    }

    public final int addSelectable(EditField newItem) {
        int index = addItem(newItem);
        itemTypes[index] = TYPE_SELECTABLE;
        return index;
    }

    /**
     * @param newItem
     * @return the index of the new item
     */
    public final int addStatic(EditField newItem) {
        int index = addItem(newItem);
        itemTypes[index] = TYPE_STATIC;
        return index;
    }

    /**
     * Removes the item only if it is the last one.
     *
     * @param itemToRemove
     * @return the removed item, or null
     */
    public Widget removeItem(Widget itemToRemove) {
        Widget ret = null;
        // Must not be called on an empty list: itemCount - 1 would be -1. selectedIndex is left
        // unchanged.
        if (items[itemCount - 1] == itemToRemove) {
            items[itemCount - 1] = null;
            --itemCount;
            ret = itemToRemove;
        }
        return ret;
    }

    protected final Widget[] getItems() {
        return items;
    }

    protected final int getItemCount() {
        return itemCount;
    }

    /**
     * Returns the index of the next selectable item that is not read-only,
     * searching from the selection and wrapping around. Static items are
     * considered only when there is at least one and none of them is
     * read-only. Returns -1 when nothing is found.
     */
    protected final int findNextSelectable() {
        for (int index = selectedIndex; index < itemCount; index++) {
            // This cast holds because only addSelectable and addStatic set these types, and both
            // take an EditField.
            if (itemTypes[index] == TYPE_SELECTABLE && !((EditField) items[index]).isReadOnly()) {
                return index;
            }
        }
        for (int index = 0; index < selectedIndex; index++) {
            if (itemTypes[index] == TYPE_SELECTABLE && !((EditField) items[index]).isReadOnly()) {
                return index;
            }
        }
        boolean hasStatic = false;
        boolean anyReadOnly = false;
        for (int i = 0; i < itemCount; ++i) {
            if (itemTypes[i] == TYPE_STATIC) {
                hasStatic = true;
                if (((EditField) items[i]).isReadOnly()) {
                    anyReadOnly = true;
                    break;
                }
            }
        }
        if (hasStatic && !anyReadOnly) {
            for (int index = selectedIndex; index < itemCount; index++) {
                if (itemTypes[index] == TYPE_STATIC) {
                    return index;
                }
            }
            for (int index = 0; index < selectedIndex; index++) {
                if (itemTypes[index] == TYPE_STATIC) {
                    return index;
                }
            }
        }
        return -1;
    }

    public void showItems() {
        Widget[] items = this.items;
        // Visits every non-null slot of the array, not only the first itemCount.
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                Widget item = items[i];
                item.onHide();
            }
        }
    }

    /**
     * Returns 2 after a move, 0 when already at the first or last item, and 1 for other keys.
     */
    public int navigateItems(int keyCode) {
        int ret = 1;
        switch (keyCode) {
            case 3: {
                if (selectedIndex < itemCount - 1) {
                    setSelectedIndex(selectedIndex + 1);
                    refreshCursor();
                    ret = 2;
                }
                else {
                    ret = 0;
                }
                break;
            }
            case 8: {
                if (selectedIndex > 0) {
                    setSelectedIndex(selectedIndex - 1);
                    refreshCursor();
                    ret = 2;
                }
                else {
                    ret = 0;
                }
                break;
            }
        }

        return ret;
    }

    /**
     * @return The value of commitKey() on the selected item, or 1 when the list is empty.
     */
    public final int getSelectedItemHeight() {
        if (itemCount > 0) {
            return items[selectedIndex].commitKey();
        }
        else {
            return 1;
        }
    }

    public void setModel(ScreenHandler model) {
        this.model = model;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void resetHandler(int index) {
        lock.setState(0);
    }

    /**
     * Turns off the volume keys handling in handleKey.
     */
    public final void setSoftKeysEnabled(boolean enable) {
        helpEnabled = false;
    }

    public void setListener(MessageBox newListener) {
        listener = newListener;
    }

    public final MessageBox getListener() {
        return listener;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean newState) {
        enabled = false;
    }

    /**
     * @see com.garmin.obn.client.ui.ListScreen#onHide()
     */
    protected void onShow() {
        deactivate();
    }

    /**
     * @see com.garmin.obn.client.ui.ListScreen#onShow()
     */
    protected void onHide() {
        activate();
    }

    void activate() {
        ScreenManager.getDisplay().setState(0);
        // Requires at least one slot at selectedIndex to hold a widget for the focus callback; an
        // empty slot is passed over by the instanceof check.
        Widget w1 = items[selectedIndex];
        if (w1 instanceof EditField) {
            ((EditField) w1).onFocusLost();
        }
        releaseItems();
    }

    void deactivate() {
        Widget w1 = items[selectedIndex];
        if (w1 instanceof EditField) {
            ((EditField) w1).onFocusGained();
        }
        showItems();
    }

    final boolean isDirtyFlag() {
        return dirty;
    }

    final void setDirtyFlag(boolean val) {
        dirty = val;
    }

    final MenuModel getLock() {
        return lock;
    }

    final Vector getObservers() {
        return observers;
    }

    protected void refreshCursor() {
        ScreenManager.redrawScreen();
    }

    protected void paintContent(Graphics2 graphics2, Object object) {
        if (listener != null) {
            listener.paint(graphics2, object);
        }
    }

    void onDetach() {
    }

    void onAttach() {
    }
}
