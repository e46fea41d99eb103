package com.garmin.obn.client.ui;

public interface ScreenListener {
    /**
     * Called when a screen becomes visible; onScreenHidden is called when it is hidden.
     */
    void onScreenShown(Screen screen);

    void onScreenHidden(Screen screen);
}
