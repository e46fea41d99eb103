/*
 * A one-time listener that unregisters itself the first time a screen named Config.screenName is
 * shown.
 */
package com.garmin.obn.client.ui;

final class ScreenListener2 implements ScreenListener {

    public final void onScreenShown(Screen screen) {
        if (Config.screenName.equals(screen.getName())) {
            ScreenManager.removeScreenListener(this);
        }
    }

    public final void onScreenHidden(Screen screen) {
    }

}
