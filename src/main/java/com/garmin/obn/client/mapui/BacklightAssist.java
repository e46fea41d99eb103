package com.garmin.obn.client.mapui;

import com.garmin.obn.client.menu.ContainerListener;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.device.DeviceManager;
import com.garmin.obn.client.device.DeviceProperties;
import com.garmin.obn.client.sys.ManagedModule;
import com.garmin.obn.client.sys.SystemProperties;

import com.garmin.obn.client.sys.Logger;
import unnamed.MapNavigationPage;

/**
 * BacklightAssist watches map pages entering and leaving the screen
 * when backlight assist is enabled in the user preferences.
 */
public final class BacklightAssist implements ContainerListener, ManagedModule {
    /**
     * Registers this module as a screen listener.
     */
    public final void init() {
        // Until this runs, onScreenEnter and onScreenLeave receive no page events.
        PageManager.addListener(this);
    }

    /**
     * {@inheritDoc}
     */
    public final void resume() {

        // no action
    }

    /**
     * {@inheritDoc}
     */
    public final void pause() {

        // no action
    }

    /**
     * {@inheritDoc}
     */
    public final void stop() {

        // no action
    }

    /**
     * {@inheritDoc}
     */
    public final void onScreenEnter(final ContainerPanel page) {
        if (isMapPage(page)) {
            Logger.getInstance().info("BacklightControl: backlight on");
            DeviceManager.getInstance().resume();
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void onScreenLeave(final ContainerPanel page) {
        if (isMapPage(page)) {
            // Moving from one map page to another keeps the backlight on; it is switched off only
            // when the new current page is not a map page.
            if (!isMapPage(PageManager.getCurrentPage())) {
                Logger.getInstance().info("BacklightControl: backlight off");
                DeviceManager.getInstance().pause();
            }
        }
    }

    private static boolean isMapPage(final ContainerPanel page) {
        boolean status = false;
        // Read on every check, so a change takes effect at the next page change; only the value 1
        // lets any page count as a map page.
        int backlightAssist = SystemProperties.getIntegerValue(DeviceProperties.backlightAssistKey).intValue();

        if (backlightAssist == 1) {
            status = (page instanceof MapNavigationPage);
        }

        return status;
    }
}
