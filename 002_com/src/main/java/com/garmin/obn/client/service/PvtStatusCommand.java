/*
 * Creates a PvtLogScreen headed "Pvt Status" with a back command and placeholder text. The screen
 * fills in fix data from PVT updates while it is shown.
 */
package com.garmin.obn.client.service;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.TextLabel;

/**
 * Provides PVT/Epoch/GPS information available on 
 * the Service's menu.
 *
 */
public class PvtStatusCommand extends BaseScreen {
    public final Screen createScreen() {
        PvtLogScreen logScreen = 
            new PvtLogScreen("Checking GPS status ...",
                BaseScreen.BACK_COMMAND);
        logScreen.setHeader(new TextLabel("Pvt Status"));
        return logScreen;
    }
}
