/*
 * Menu action whose createScreen turns off the server update check through
 * ServerApi.disableUpdateCheck(true) and returns null rather than a screen.
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.Screen;

import unnamed.ServerApi;

/**
 * Shutdown action.
 */
final class ShutdownAction extends BaseScreen {
    ShutdownAction(final NavAppMidlet owner, final String label, final int command) {
        super(label, command);
    }

    public final Screen createScreen() {
        ServerApi.disableUpdateCheck(true);
        return null;
    }
}
