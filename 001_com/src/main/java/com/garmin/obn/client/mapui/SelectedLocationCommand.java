/*
 * Turns the latitude and longitude held by the command into a user-selected place record and opens
 * the location action menu for it. The integer coordinates are converted to decimal strings under
 * the "dlat" and "dlon" keys, along with a translated name, only when the screen is created.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.locationui.LocationActionMenu;

import java.util.Hashtable;

import unnamed.FlagSet;
import unnamed.PlaceRecord;
import unnamed.Resources;

public final class SelectedLocationCommand extends BaseCommand {
    private final int latitude;
    private final int longitude;

    public SelectedLocationCommand(final int lat, final int lon) {
        super(Resources.translate("TXT_SELECT"), FlagSet.FLAG_NONE);
        this.latitude = lat;
        this.longitude = lon;

    }

    public final ListScreen createScreen() {
        Hashtable d = new Hashtable();
        d.put("dlat", String.valueOf(latitude));
        d.put("dlon", String.valueOf(longitude));
        d.put("locationSource", PlaceRecord.KIND_USER_SELECTED);
        d.put("name", Resources.translate("TXT_SELECTED_LOCATION"));

        PlaceRecord r = new PlaceRecord(d);

        LocationActionMenu page = new LocationActionMenu(r, "menu.location_detail_user_selected");
        return page;

    }

}
