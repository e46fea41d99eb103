package com.garmin.obn.client.mapui;

import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ScreenListener;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.sys.Module;

import unnamed.DisplayPreferences;
import unnamed.MpmPage;
import unnamed.PhoneDevice;

/**
 * Application-level module reacting to map pages for the backlight: it
 * handles entering a map page and leaving a map page for a non-map page.
 */
public final class BacklightController implements ScreenListener, Module {
    public final void onEnter(ListScreen page) {
        if (isMapPage(page)) {
            Logger.getInstance().info("BacklightControl: backlight on");
            PhoneDevice.getInstance();
        }
    }

    public final void onExit(ListScreen page) {
        // Counts only when leaving a map page for a bar that is not a map page, so switching
        // between the map and the turn list does not count.
        if (isMapPage(page) && (!isMapPage(ScreenManager.getCurrentBar()))) {
            Logger.getInstance().info("BacklightControl: backlight off");
            PhoneDevice.getInstance();
        }
    }

    /**
     * Requires the backlight preference to be stored, because a missing value makes intValue throw
     * a NullPointerException.
     */
    private static boolean isMapPage(ListScreen page) {
        Integer levelPref = AppConfig.getInteger(DisplayPreferences.backlightPref);
        int level = levelPref.intValue();

        // Map pages only count when the backlight setting is 1.
        return (level != 1) ? false : ((page instanceof MpmPage) || (page instanceof TurnsScreen));
    }

    // ========================================================================
    // Module implementation
    // ========================================================================

    public final void start2() {
        // Registers for enter and exit callbacks. pause, resume and stop do nothing, so the
        // listener stays registered.
        ScreenManager.addListener(this);
    }

    public final void pause() {
    }

    public final void resume() {
    }

    public final void stop() {
    }
}
