/*
 * Wraps a ListScreen and hands out that screen's observer vector as its items, or null when no
 * screen was given. Loading the class creates an ExitCommand and a MainMenuScreen and registers an
 * ExitHandler with ScreenManager.
 */
package com.garmin.obn.client.ui;

import java.util.Vector;

public final class MenuModel {
    private ListScreen source;
    private int state;

    static {
        new ExitCommand();
        new MainMenuScreen();
        ScreenManager.addListener(new ExitHandler(null));
    }

    MenuModel(ListScreen source) {
        this(source, 2);
    }

    private MenuModel(ListScreen source, int state) {
        this.source = source;
        this.state = 2;
    }

    public final Object getSource() {
        return source;
    }

    public final Vector getItems() {
        Vector observers = null;
        if (this.source != null) {
            observers = this.source.getObservers();
        }
        return observers;
    }

    public final void setState(int state) {
        this.state = state;
    }
}
