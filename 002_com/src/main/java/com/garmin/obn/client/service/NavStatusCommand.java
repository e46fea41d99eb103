/*
 * Shows the MapRenderer status report as text under a "Nav Status" header with a back command. An
 * extra entry, NavHistorySendCommand, sends the same kind of report to the server.
 */
package com.garmin.obn.client.service;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.TextLabel;

import unnamed.MapRenderer;

/**
 * Navigation Status
 *
 */
public class NavStatusCommand extends BaseScreen {
    
    public final Screen createScreen() {
        MapRenderer rendering = MapRenderer.getInstance();
        // The report text is captured once, when the screen is built.
        String teleStr = rendering.getStatusReport();
        ListScreen displayObj = new ListScreen(teleStr,
                BaseScreen.BACK_COMMAND);
        displayObj.setHeader(new TextLabel("Nav Status"));
        // Adds a command that sends the nav history to the server.
        displayObj.addEntry(new NavHistorySendCommand());
        return displayObj;
    }
}
