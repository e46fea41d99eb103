/*
 * Menu action whose createScreen resets ScreenManager and then returns the screen that
 * NavAppMidlet.getScreen supplies for the owning midlet.
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;

/**
 * Open-menu action.
 */
final class OpenMenuAction extends BaseScreen {

    private final NavAppMidlet owner;

    OpenMenuAction(final NavAppMidlet owner, final String label, final int command) {
        super(label, command);
        this.owner = owner;
    }

    public final Screen createScreen() {
        ScreenManager.reset();
        return NavAppMidlet.getScreen(owner);
    }
}
