/*
 * Gathers diagnostic text and sends it to the server as a debug log when the page's screen is
 * built. The text holds the first stored service code, the runtime memory figures, the active
 * thread count, the logger's kept entries and Nav's debug info. createScreen starts the request
 * with this object as its callback and returns a progress page. onSuccess adds the request's
 * duration to the shared timing stats and shows a confirmation panel, and onError passes the
 * failure to the active nav app.
 */
package com.garmin.obn.client.loggerui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.TimingStats;
import com.garmin.obn.client.nav.Nav;
import com.garmin.obn.client.rms.Preferences;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.sys.Logger;

import java.util.Vector;

import unnamed.Loadable;
import unnamed.ResultCallback;
import unnamed.ServerRequests;

/**
 * Report current log to server.
 */
public class ReportLogCommand extends Page implements ResultCallback {
    private ProgressPage request;
    /**
     * Static, so the progress estimate draws on every report sent by any instance since the class
     * was loaded.
     */
    private static TimingStats reportTimings;

    static {
        reportTimings = new TimingStats();
    }

    /**
     * Constructor
     */
    public ReportLogCommand() {
        super("Report", 0);

        request = null;
    }


    /**
     * {@inheritDoc}
     */
    public final ContainerPanel createScreen() {

        // build debug information for server
        StringBuffer info = new StringBuffer();
        String[] serviceCodes = Preferences.readStringArray(Preferences.svcCodesKey);

        // Only the first stored code is sent; when no array is stored, the line is left out.
        if (serviceCodes != null) {
            info.append("Svc Code: ").append(serviceCodes[0]).append("\n");
        }

        // memory info
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        // Used memory is derived here: for example, total 2,000,000 and free 500,000 give
        // 1,500,000.
        long used = total - free;

        info.append("Total memory: ").append(total).append("\n");
        info.append("Free  memory: ").append(free).append("\n");
        info.append("Used  memory: ").append(used).append("\n");
        info.append("Active Threads: ").append(Thread.activeCount()).append("\n");

        // the logger's kept entries, one a line
        Vector debugLog = Logger.getInstance().getEntries();
        // A null entry list counts as zero entries, so the loop adds nothing.
        int count = debugLog != null ? debugLog.size() : 0;

        for (int i = 0; i < count; i++) {
            info.append(debugLog.elementAt(i));
            info.append("\n");
        }

        info.append("Nav History {\n");
        info.append(Nav.getInstance().getDebugInfo());
        info.append("}\n");

        // hand pasted log to server
        String msg = info.toString();

        Loadable loader = ServerRequests.sendDebugLog(this, msg);
        // The expected duration shown by the progress page comes from the average and maximum of
        // earlier samples, which onSuccess records.
        request = new ProgressPage(loader, reportTimings.getAverage(), reportTimings.getMax());

        return request;
    }


    /**
     * {@inheritDoc}
     */
    public final void onSuccess(final Object response) {

        if (request != null) {
            // The value returned by finishTask is the timing sample. If createScreen never ran,
            // request is null and nothing is recorded.
            reportTimings.addSample(request.finishTask());
        }

        // just show log was reported.
        PagedListPanel statusPanel = new PagedListPanel("Log reported to server", Page.BACK_COMMAND);

        PageManager.getNavApp().showScreen(statusPanel);
    }


    /**
     * {@inheritDoc}
     */
    public final void onError(final Throwable e) {
        // Failures add no timing sample, so the stats reflect successful reports only.
        Platform.getActiveNavApp().handleError(e);
    }
}
