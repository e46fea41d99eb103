package com.garmin.obn.client.mapui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationDetailForm;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Hashtable;

import unnamed.Place;

/**
 * A command to create a place from a selection of lat/lon
 * and create a new location detail page.
 */
public final class SelectedLocationCommand extends Page {
    private final int destLat;
    private final int destLon;

    /**
     * Construct this command from the given lat/lon.
     *
     * @param destLat Destination latitude.
     * @param destLon Destination longitude.
     */
    public SelectedLocationCommand(final int destLat, final int destLon) {
        super( Resources.translate( "TXT_SELECT" ), MenuItem.FLAG_EMPTY );
        this.destLat = destLat;
        this.destLon = destLon;
    }

    /**
     * {@inheritDoc}
     */
    public final ContainerPanel createScreen() {

        // the record to send to the detail page
        Hashtable record = new Hashtable();
        
        // Coordinates go into the record as decimal text, e.g. 4512345 becomes "4512345".
        record.put("dlat", String.valueOf(destLat));
        record.put("dlon", String.valueOf(destLon));
        // Marks the place as user selected, matching the user-selected detail menu opened below.
        record.put("locationSource", Place.USER_SELECTED);
        record.put("name", Resources.translate( "TXT_SELECTED_LOCATION" ));

        Place place = new Place(record);

        return new LocationDetailForm(place, "menu.location_detail_user_selected");
    }
}
