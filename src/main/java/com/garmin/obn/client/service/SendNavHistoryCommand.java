package com.garmin.obn.client.service;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.TimingStats;
import com.garmin.obn.client.nav.Nav;
import com.garmin.obn.client.sys.Platform;

import unnamed.Loadable;
import unnamed.ResultCallback;
import unnamed.ServerRequests;

/**
 * Menu command to send navigation history to server.
 *
 */
public final class SendNavHistoryCommand extends Page 
        implements ResultCallback {

    /** Reference to screen for status display in request thread. */
    private ProgressPage request = null;

    /** Timing statistics of the report requests. */
    private static TimingStats sendTimings = new TimingStats();

    /** Constructor. */
    public SendNavHistoryCommand() {
        super("Send", 0);
    }

    /**
     * Create the screen.
     *
     * @return The screen created by this method
     */
    public final ContainerPanel createScreen() {

        // The report body wraps the navigation debug info in one "Nav History { ... }" block, with
        // the opening and closing on their own lines.
        StringBuffer requestBuffer = new StringBuffer();
        requestBuffer.append("Nav History {\n");
        requestBuffer.append(Nav.getInstance().getDebugInfo());
        requestBuffer.append("}\n");

        String requestData = requestBuffer.toString();

        // send report request to server
        Loadable loader = ServerRequests.sendDebugLog(this, requestData);

        // The progress screen is seeded with the average and maximum of earlier request durations,
        // so its estimate carries over between instances.
        request = new ProgressPage(loader,
                sendTimings.getAverage(), sendTimings.getMax());

        return request;
    }

    /**
     * Report callback.
     *
     * @param result  the result
     */
    public final void onSuccess(Object result) {

        // Read the field once so that the null check and finishTask act on the same screen.
        ProgressPage status = request;

        // If the callback comes before createScreen has set the screen, no timing sample is added.
        if (status != null) {
            sendTimings.addSample(status.finishTask());
        }

        // show "accepted" title to user
        PagedListPanel panel = new PagedListPanel("Status reported to server",
                                                  Page.BACK_COMMAND);

        PageManager.getNavApp().showScreen(panel);

    }

    /**
     * Error callback.
     *
     * @param e        Exception describing error
     */
    public final void onError(Throwable e) {
        // Errors are reported through the active app; no screen is stacked here.
        Platform.getActiveNavApp().handleError(e);
    }

}
