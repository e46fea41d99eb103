/*
 * Menu command that wraps fixed integer coordinates in a FavoriteData marked as a selected
 * location and opens its LocationDetail page.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.locationui.LocationDetail;

import java.util.Hashtable;

import unnamed.FavoriteData;
import unnamed.ItemStyle;
import unnamed.Strings;

/**
 * Sends a user selected location to the location detail page.
 */
public final class SelectedLocationCommand
        extends BaseScreen
{

    /**
     * Location used as the destination.
     */
    private final int destLat, destLon;
    
    public SelectedLocationCommand(int lat, int lon)
    {
        super(Strings.getString("TXT_SELECT"), ItemStyle.MENU);
        this.destLat = lat;
        this.destLon = lon;
    }
    
    /**
     * {@inheritDoc}
     */
    public final Screen createScreen()
    {
        // Coordinates are stored as decimal strings, e.g. 4512345 becomes "4512345"; the name is
        // the localized selected-location text.
        Hashtable table = new Hashtable();
        table.put("dlat", String.valueOf(destLat));
        table.put("dlon", String.valueOf(destLon));
        table.put("locationSource", FavoriteData.SOURCE_SELECTED);
        table.put("name", Strings.getString("TXT_SELECTED_LOCATION"));
        FavoriteData favorite = new FavoriteData(table);
        // A new FavoriteData and detail page are built on each call from the coordinates fixed at
        // construction.
        return new LocationDetail(favorite, "menu.location_detail_user_selected");
    }
}
