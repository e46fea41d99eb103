/*
 * Menu entry labelled "Send". Its screen wraps the MapRenderer status report in a "Nav History {
 * ... }" block, sends it as a debug request and returns a LookupCommand screen for that request.
 * The LookupCommand receives the average and maximum times held in the static TimingStats. When
 * the result arrives, onResult adds the elapsed time as a new sample and presents a confirmation
 * screen. onError only logs through Diagnostics.
 */
package com.garmin.obn.client.service;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.LookupCommand;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.sys.Diagnostics;

import unnamed.MapRenderer;
import unnamed.QueryListener;
import unnamed.Request;
import unnamed.ServerApi;

/**
 * Sends the nav history to the server and reports
 * when it has been sent.
 *
 */
public final class NavHistorySendCommand extends BaseScreen 
      implements QueryListener {

    /**
     * Set by createScreen and read by onResult. While it is null, no timing sample is recorded.
     */
    private LookupCommand request = null;
    
    // static to keep performance measure across screens
    private static TimingStats sessionState = new TimingStats();
    
    public NavHistorySendCommand() {
        super("Send", 0);
    }

    public final Screen createScreen() {
        MapRenderer rendering = MapRenderer.getInstance();
        
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("Nav History {\n").append(rendering.getStatusReport()).append("}\n");
        
        Request req = ServerApi.createDebugRequest(this, sbuf.toString());
        request = new LookupCommand(
              req, sessionState.getAverageTime(),
                sessionState.getMaxTime());
        return request;
    }

    public final void onResult(Object arg0) {
        if (request != null) {
            // The sample is added before the confirmation screen appears, so the next send's
            // LookupCommand receives statistics that include this request.
            sessionState.addSample( request.getElapsedTime() );
        }
        ListScreen ls = new ListScreen("Status reported to server", 
              BaseScreen.BACK_COMMAND);
        
        ScreenManager.getInstance().present(ls);
    }

    public final void onError(Throwable arg0) {
        // Presents no screen of its own; the throwable is only logged.
        Diagnostics.getInstance().logError(arg0);
    }

}
