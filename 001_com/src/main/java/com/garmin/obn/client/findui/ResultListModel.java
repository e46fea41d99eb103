/*
 * Supplies the rows of an intersection or address result list to a ScrollList and acts on the
 * chosen row. Each PlaceRecord is drawn as two lines: the street (or the full street line), then
 * the city line. Choosing a row either hands its address back to the IntersectionsCommand or opens
 * the place's detail screen. The choice depends on the command's current step.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.IntTriple;
import com.garmin.obn.client.ui.ItemSource;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.Widget;
import com.garmin.obn.client.locationui.LocationDetailCommand;

import java.util.Vector;

import unnamed.FlagSet;
import unnamed.PlaceRecord;
import unnamed.PostalAddress;

final class ResultListModel implements ItemSource {
    private final boolean fullDescription;
    private final Vector results;
    private final IntersectionsCommand command;

    public ResultListModel(IntersectionsCommand parent, Vector resultSet, boolean isFullDescription) {
        command = parent;
        results = resultSet;
        fullDescription = isFullDescription;
    }

    /**
     * On step 1 the chosen address feeds the next step of the intersection search; on any other
     * step it opens the detail screen. Navigation is done here, so null is returned.
     */
    public final BaseCommand resolve(Widget widget) {
        ScrollList list = (ScrollList)widget;
        int index = list.getSelectedIndex();
        PlaceRecord data = (PlaceRecord) results.elementAt(index);
        FlagSet screen;
        if (IntersectionsCommand.getStep(command) == 1) {
            screen = IntersectionsCommand.applyAddress(command, data.getAddress());
        } else {
            screen = new LocationDetailCommand(data);
        }
        ScreenManager.getNavigator().navigate(screen);

        return null;
    }

    public final Object getItemData(ScrollList list, int index) {
        return null;
    }

    /**
     * For example, a full-description row shows the street line, a newline, then the city line,
     * while a short row puts only the street before the newline.
     */
    public final String getItemText(ScrollList list, int index, IntTriple style) {
        PlaceRecord record = (PlaceRecord) results.elementAt(index);
        PostalAddress address = record.getAddress();
        StringBuffer result = new StringBuffer();
        result.append(fullDescription ? address.getStreetLine() : address.getStreet());
        result.append('\n');
        result.append(address.getCityLine());

        return result.toString();
    }

    /**
     * Returns the number of result rows, despite the method's name.
     */
    public final int getItemType(ScrollList list) {
        return results.size();
    }
}
