package com.garmin.obn.client.mapui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;

import unnamed.FlagSet;
import unnamed.Resources;

/**
 * This command returns the current navigation map page.
 */
public class ViewNavMapCommand extends BaseCommand {

    /**
     * Static and shared by all instances. Set when navigation starts, cleared when it stops, and
     * null otherwise.
     */
    private static ListScreen currentPage = null;

    /**
     * Create a "View Map" command without an argument.
     */
    public ViewNavMapCommand() {
        super(Resources.translate("TXT_CMD_VIEW_MAP"), FlagSet.FLAG_TWO);
    }

    public final ListScreen createScreen() {
        // Returns null before navigation starts or after it stops.
        return currentPage;
    }

    static void setCurrentPage(ListScreen page) {
        currentPage = page;
    }
    
    static void clearCurrentPage() {
        currentPage = null;
    }

}
