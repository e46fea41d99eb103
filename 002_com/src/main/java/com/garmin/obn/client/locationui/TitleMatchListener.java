/*
 * Screen listener that clears the LocationManager override when a screen whose title equals the
 * given title is shown. Hidden screens are ignored, and a null title never matches.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenListener;

public final class TitleMatchListener implements ScreenListener {
    private String expectedTitle = null;

    public TitleMatchListener( String title ) {
        expectedTitle = title;
    }

    public final void onScreenHidden( Screen hiddenScreen ) {
    }

    public final void onScreenShown( Screen currentScreen ) {
        String title = currentScreen.getTitle();

        if ( title != null && title.equals( expectedTitle ) ) {
            LocationManager.clearOverride();
        }
    }
}
