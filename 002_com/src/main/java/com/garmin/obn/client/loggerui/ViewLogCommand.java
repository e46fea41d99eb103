/*
 * Menu command labelled View Log that opens a LogEntryListPage over the current event log entries.
 */
package com.garmin.obn.client.loggerui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.sys.EventLog;

import java.util.Vector;

import unnamed.ItemStyle;

/**
 * Contains entries from the event log ring buffer.
 */
public class ViewLogCommand extends BaseScreen
{
    public ViewLogCommand()
    {
        super("View Log", ItemStyle.MENU);
    }

    public final Screen createScreen()
    {
        LogEntryListPage page = null;
        EventLog log = EventLog.getInstance();
        Vector entries = log.getEntries();
        
        // Returns null rather than a page when getEntries gives null or an empty Vector.
        if (entries != null && !entries.isEmpty())
        {
            page = new LogEntryListPage(entries);
        }
        return page;
    }
}
