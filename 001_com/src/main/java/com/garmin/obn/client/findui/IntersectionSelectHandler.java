/*
 * Applies a region picked from a list to an IntersectionsCommand and goes back to the previous
 * screen. It updates the region, state, country and address format through the command's static
 * accessors, titles the results screen with the row text, and stores the row index on that
 * screen's current command. The intersection form is never rebuilt, so only one bar is popped.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.HashtableListModel;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.Widget;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.MenuDataBuilder;

final class IntersectionSelectHandler extends HashtableListModel {
    private final IntersectionsCommand command;

    public IntersectionSelectHandler(IntersectionsCommand command, Vector sourceVector) {
        super(sourceVector, null);
        this.command = command;
    }

    /**
     * Always returns null, because going back is done by ScreenManager.popBar.
     */
    public final BaseCommand resolve(Widget widget) {
        ScrollList list = (ScrollList)widget;
        int index = list.getSelectedIndex();
        Hashtable data = (Hashtable) getItem(index);
        Hashtable commandArgs = (Hashtable) data.get(MenuDataBuilder.argumentsKey);
        String regionCode = RegionUtil.getRegionCode(commandArgs);
        // When the row has no region code, the command's region and the saved last choice stay as
        // they were.
        if (regionCode != null) {
            RegionUtil.saveLastState(regionCode);
            IntersectionsCommand.setRegionCode(command, regionCode);
        }
        IntersectionsCommand.setStateCode(command, (String)commandArgs.get("state"));
        IntersectionsCommand.setCountryCode(command, (String)commandArgs.get("country"));
        IntersectionsCommand.getResultsScreen(command).setTitle(getItemText(null, index, null));
        // The format code is stored every time, with no check against the old one.
        IntersectionsCommand.setFormatCode(command, RegionUtil.getAddrFormatCode(commandArgs));
        BaseCommand childCommand = (BaseCommand)IntersectionsCommand.getResultsScreen(command).getCurrentCommand();
        childCommand.setProperty("selectedIndex", String.valueOf(index));
        ScreenManager.popBar();

        return null;
    }
}
