package com.garmin.obn.client.loggerui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.sys.Logger;

import unnamed.FlagSet;

/**
 * The View Log command.
 */
public class ViewLogCommand extends BaseCommand {

    public ViewLogCommand() {
        super("View Log", FlagSet.FLAG_NONE);
    }

    public final ListScreen createScreen() {
        Logger log = Logger.getInstance();
        // The page lists whatever vector the logger returns.
        return new LogListPage(log.getEntries());
    }
}
