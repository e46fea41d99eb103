/*
 * Screen listener that clears the CurrentLocation override when a screen whose title equals the
 * constructor's name exits; a null title never matches.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ScreenListener;

public final class NameMatchListener implements ScreenListener {
    private String expectedName = null;
    public NameMatchListener(String name) {
        expectedName = name;
    }

    public final void onEnter(ListScreen screen) {
    }

    public final void onExit(ListScreen screen) {
        String screenName = screen.getTitle();
        if (screenName != null && screenName.equals(expectedName)) {
            CurrentLocation.clearOverride();
        }
    }

}
