/*
 * Builds a plain-text diagnostic report and sends it to the server as a debug request, showing a
 * lookup screen while the request runs. createScreen gathers the first service code record, heap
 * figures, the active thread count, every event log entry and the map's nav history into one
 * string, then hands it to ServerApi with this object as the listener. The returned LookupCommand
 * is kept in page so onSuccess can add its elapsed time to the shared TimingStats, whose average
 * and maximum are given to the next report's lookup screen.
 */
package com.garmin.obn.client.loggerui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.LookupCommand;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.sys.Diagnostics;
import com.garmin.obn.client.sys.EventLog;

import java.util.Vector;

import unnamed.DebugRequest;
import unnamed.MapRenderer;
import unnamed.QueryListener;
import unnamed.RecordStore;
import unnamed.ServerApi;

/**
 * Serializes the event log and sends it to the server.
 */
public class ReportLogCommand extends BaseScreen implements QueryListener
{
	/**
	 * Lookup screen from the latest createScreen call; it stays null until then, so onSuccess
	 * skips the timing sample.
	 */
	private LookupCommand page;

	/** The one instance of the TimingStats object */
	private static TimingStats timingStats;

	/**
	 * Runs once per class load, so all instances share one timing history.
	 */
	static
	{
		timingStats = new TimingStats();
	}


	public ReportLogCommand()
	{
		super("Report", 0);
		page = null;
	}

	public final Screen createScreen()
	{
		final ReportLogCommand cmd = this;
		EventLog log = EventLog.getInstance();
		Vector logEntries = log.getEntries();

		StringBuffer logText = new StringBuffer();
		// log the service code
		String[] svcCodes;
		// Only the first record of the service code store is written; the line is left out when
		// readRecords returns null.
		if ((svcCodes = RecordStore.readRecords(RecordStore.SVC_CODE_STORE)) != null)
		{
			logText.append("Svc Code: ").append(svcCodes[0]).append("\n");
		}
		
		// log memory usage
        long totalMem = Runtime.getRuntime().totalMemory();
        long freeMem = Runtime.getRuntime().freeMemory();
        // Derived value, e.g. total 4,000,000 and free 1,500,000 bytes give 2,500,000 used.
        long usedMem = totalMem - freeMem;
        logText.append("Total memory: ").append(totalMem).append("\n");
        logText.append("Free  memory: ").append(freeMem).append("\n");
        logText.append("Used  memory: ").append(usedMem).append("\n");
        logText.append("Active Threads: ").append(Thread.activeCount()).append("\n");
		
		// log events
		int sz = logEntries.size();
		// Each entry is written in Vector order, one per line, through its string form.
		for (int i = 0; i < sz; i++)
		{
			logText.append(logEntries.elementAt(i)).append("\n");
		}
		logText.append("Nav History {\n");
		MapRenderer map = MapRenderer.getInstance();
		logText.append(map.getNavHistory());
		logText.append("}\n");
		// This command is the QueryListener, so the reply comes back through onSuccess or
		// onFailure.
		DebugRequest debugRequest = ServerApi.createDebugRequest(cmd, logText.toString());
		page = new LookupCommand(debugRequest, 
				timingStats.getAverageTime(), timingStats.getMaxTime());
		return page;
	}
	
	public final void onSuccess(Object resultSet)
	{
		if (page != null)
		{
			// The finished lookup's elapsed time becomes one more sample for later reports.
			timingStats.addSample(page.getElapsedTime());
		}
		ListScreen screen = new ListScreen("Log reported to server", BACK_COMMAND);
		ScreenManager.getInstance().showScreen(screen);
	}
	
	public final void onFailure(Throwable e)
	{
		// No screen is shown on failure; the error only goes to Diagnostics.
		Diagnostics.getInstance().record(e);
	}
}
