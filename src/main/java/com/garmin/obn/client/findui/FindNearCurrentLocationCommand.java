package com.garmin.obn.client.findui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.MenuItemLoader;

/**
 * This class provides the functionality for finding nearest Restaurants, Hotels
 * & other locations from current location.
 * 
 */
public class FindNearCurrentLocationCommand extends Page {

    /**
     * Lists the food, hotel and other categories near the current position.
     */
    public FindNearCurrentLocationCommand() {
        super(Resources.translate("TXT_NEARBY"), MenuItem.FLAG_EMPTY);
    }

    public final ContainerPanel createScreen() {

        String fhehMenuItemId = FindMenuKeys.foodHotelEtc;

        // Get the top level local search menu items
        Vector featureItems = MenuItemLoader.buildMenuItems(fhehMenuItemId);

        // Left empty. Unlike the route and destination variants, this page also sets no title and
        // registers no location.
        Hashtable props = new Hashtable();

        GridMenuPage gridMenuPage = new GridMenuPage(featureItems,
                props, new LabelItem(Resources.translate("TXT_NEAR_CURR_LOCATION")));

        gridMenuPage.setSelectable(true);

        return gridMenuPage;
    }
}
