/*
 * A menu command labelled "View Log" whose screen is a new log list page built from the logger's
 * entries at the moment it is opened.
 */
package com.garmin.obn.client.loggerui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.syspage.MenuItem;

/**
 * The View Log command.
 */
public class ViewLogCommand extends Page {

    public ViewLogCommand() {
        super("View Log", MenuItem.FLAG_EMPTY);
    }

    public final ContainerPanel createScreen() {
        Logger log = Logger.getInstance();
        return new LogListPage(log.getEntries());
    }
}
