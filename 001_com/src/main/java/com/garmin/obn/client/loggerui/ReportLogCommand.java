/*
 * Builds a report from every logger entry, one per line, followed by the navigator's debug info
 * inside a "Nav History { }" block, and sends it to the server as a debug message. createScreen
 * returns a progress bar tied to that request. The result callback records the elapsed time into a
 * shared timing statistic and stacks a confirmation screen. Errors go to the application's error
 * handler.
 */
package com.garmin.obn.client.loggerui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.sys.SysModule;

import java.util.Vector;

import unnamed.Navigator;
import unnamed.ResponseTask;
import unnamed.ResultListener;
import unnamed.ServerRequests;

/**
 * Send the log entries and the navigation history to the server.
 * 
 */
public class ReportLogCommand extends BaseCommand implements ResultListener {
    private ProgressBar page = null;
    /**
     * Static, so past send times persist across instances and set the progress bar's expected
     * average and maximum duration.
     */
    private static TimingStats reportSender = new TimingStats();

    public ReportLogCommand() {
        super("Report", 0);
    }

    public final ListScreen createScreen() {
        Logger log = Logger.getInstance();
        Vector entries = log.getEntries();
        StringBuffer user_msg = new StringBuffer();
        int sz = entries.size();
        int i;

        for (i = 0; i < sz; i++) {
            user_msg.append(entries.elementAt(i)).append("\n");
        }

        user_msg.append("Nav History {\n").append(Navigator.getInstance().getDebugInfo())
                .append("}\n");

        ResponseTask task = ServerRequests.sendDebugMessage(this,
                user_msg.toString());
        // If the result arrives before this assignment, onResult2 finds page null and records no
        // sample.
        page = new ProgressBar(task, reportSender.getAverageTime(), reportSender
                .getMaxTime());
        return (page);
    }

    public final void onResult2(Object result) {
        if (page != null) {
            reportSender.addSample(page.finishAndGetValue());
        }
        ScrollableList msg = new ScrollableList("Log reported to server", backCommand);
        ScreenManager.getNavigator().stackBar(msg);
    }

    public final void onError(Throwable error) {
        SysModule.getNavApp().handleError(error);
    }
}
