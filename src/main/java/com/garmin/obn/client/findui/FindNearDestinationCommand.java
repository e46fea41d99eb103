/*
 * Opens the food, hotel and similar category grid for searches around the user's destination. It
 * reads LocationManager's current location before building the grid. It then registers that
 * location's latitude and longitude as an override, labelled with the destination text and keyed
 * by the grid's title.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationManager;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.MenuItemLoader;
import unnamed.Place;

/**
 * This class provides the functionality for finding nearest Restaurants, Hotels
 * & other locations from a destination.
 * 
 */
public class FindNearDestinationCommand extends Page {

    public FindNearDestinationCommand() {
        super(Resources.translate("TXT_MY_DESTINATION"), MenuItem.FLAG_EMPTY);
    }

    public final ContainerPanel createScreen() {

        String fhehMenuItemId = FindMenuKeys.foodHotelEtc;

        // Get the top level local search menu items
        Vector featureItems = MenuItemLoader.buildMenuItems(fhehMenuItemId);

        Hashtable props = new Hashtable();

        // Save last location
        Place lastLocation = LocationManager.getCurrentLocation();

        GridMenuPage gridMenuPage = new GridMenuPage(featureItems,
                props, new LabelItem(Resources.translate("TXT_NEAR_MY_DESTINATION")));

        gridMenuPage.setSelectable(true);
        
        // The title has to be set first, because setOverrideLocation below reads it back through
        // getTitle.
        gridMenuPage.setTitle(FindMenuKeys.foodHotelEtc);
        
        LocationManager.setOverrideLocation(lastLocation.getLat(),
                lastLocation.getLon(), Resources.translate("TXT_MY_DESTINATION"),
                gridMenuPage.getTitle());

        return gridMenuPage;
 
    }
}
