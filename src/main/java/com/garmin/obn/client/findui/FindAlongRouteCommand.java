/*
 * Opens the local search grid for food, hotels and similar categories, set up to search along the
 * current route rather than around a point. The grid is built from the menu items loaded for
 * FindMenuKeys.foodHotelEtc, and its properties carry a useRoute flag. LocationManager is then
 * given a custom location, labelled as the current route, under the same menu id.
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

/**
*
* This class provides the functionality for finding Restaurants, Hotels
* & other locations from a route.
* 
*/
public class FindAlongRouteCommand extends Page {

    public FindAlongRouteCommand() {
        super(Resources.translate("TXT_ALONG_ROUTE"), MenuItem.FLAG_EMPTY);        
    }

    public final ContainerPanel createScreen() {
        
        String fhehMenuItemId = FindMenuKeys.foodHotelEtc;
        
        //Get the top level local search menu items
        Vector featureItems = MenuItemLoader.buildMenuItems(fhehMenuItemId);
        
        Hashtable props = new Hashtable();
        // The flag is stored as the string true rather than as a Boolean.
        props.put("useRoute", "true");
        
        GridMenuPage gridMenuPage = new GridMenuPage(featureItems, props, 
                new LabelItem(Resources.translate("TXT_NEAR_MY_ROUTE")));
        
        gridMenuPage.setTitle(fhehMenuItemId);        
        
        gridMenuPage.setSelectable(true);
        
        LocationManager.setCustomLocation(Resources.translate("TXT_MY_CURRENT_ROUTE"), fhehMenuItemId);
        
        return gridMenuPage;
    }
}
