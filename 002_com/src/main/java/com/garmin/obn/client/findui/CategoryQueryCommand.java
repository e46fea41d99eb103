/*
 * Runs a point-of-interest search over the categories configured in the command's properties,
 * using the location query flow of its parent, only for users who hold subscription 0; the result
 * menu also offers a map view.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.locationui.LocationMenu;
import com.garmin.obn.client.locationui.LocationQueryCommand;
import com.garmin.obn.client.mapui.ViewMapCommand;
import com.garmin.obn.client.subscription.SubscriptionManager;

import java.util.Vector;

import unnamed.FavoriteData;
import unnamed.Request;
import unnamed.ServerApi;

/**
 * Category query command
 */
public class CategoryQueryCommand
    extends LocationQueryCommand
{
    /*
     * Queries the POIs of the configured categories
     */
    protected final Request queryResults(String cityValue, String regionValue,
                                               String countryValue)
    {
        String poiCategoryList = getProperty("poiCategoryList");
        String type            = getProperty("type");
        String subType         = getProperty("subtype");
        // The full-search flag is passed to the server together with the configured category list,
        // type and subtype.
        boolean full = isFullSearch();
        
        return ServerApi.search(this, cityValue, regionValue,
                                    poiCategoryList, type, subType,
                                    countryValue, full);
    }

    public final Screen createScreen() {
        SubscriptionManager subMgr = SubscriptionManager.getInstance();
        // Without subscription 0 the expiry notice is shown and null is returned, so no query
        // screen is built.
        if(!subMgr.hasSubscription(0)) {
            // no subscription
            subMgr.showExpiredNotice();
            return null;
        }

        return super.createScreen();
    }

    /*
     * Returns FavoriteData.SOURCE_FIND
     *
     * @return FavoriteData.SOURCE_FIND
     */
    protected final String getLocationSource() {
        return FavoriteData.SOURCE_FIND;
    }

    protected final LocationMenu createResultView(String labelText,
                                                       Vector values,
                                                       boolean refineSearch)
    {

        // Adds a ViewMapCommand to the menu the parent builds, so the results can also be opened
        // on a map.
        LocationMenu menu =
            super.createResultView(labelText, values, refineSearch);
        // offer a map view of the results
        menu.setMapScreen(new ViewMapCommand());
        return menu;
    }
}
