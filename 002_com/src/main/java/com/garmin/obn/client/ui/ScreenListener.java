package com.garmin.obn.client.ui;

public interface ScreenListener {
    /**
     * Called when a screen becomes visible; screenHidden is called when it is hidden.
     */
    void screenShown(Screen screen);

    void screenHidden(Screen screen);
}
