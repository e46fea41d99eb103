/*
 * Chooses a map page from the locInfo object. A single Place gets a route map for that place, and
 * an array of Places gets a map of several routes. Anything else gets a map centred on the current
 * position, unless the receiver state is -1, which shows a no-reception message instead.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationManager;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.subscription.SubscriptionCommand;
import com.garmin.obn.client.syspage.MenuItem;

import unnamed.MapNavigationPage;
import unnamed.Place;

/** 
 * Shows a map of the selected location(s) or of the current position.
 */
public class ViewMapCommand extends SubscriptionCommand {
    /**
     * Construct menu item
     */
    public ViewMapCommand() {
    	super( 0, MenuItem.FLAG_SECONDARY, Resources.translate( "TXT_CMD_VIEW_MAP" ) );
    }
    
    /**
     * {@inheritDoc}
     */
    protected final ContainerPanel createSubscribedCommand() {
    	ContainerPanel panel = null;
        Object locInfo = getObject("locInfo");

        if (locInfo instanceof Place) {
            Place loc = (Place) locInfo;
            // Records the place's coordinates as lat and lon string properties, in the Place's own
            // text form.
            setProperty("lat", loc.getLat());
            setProperty("lon", loc.getLon());
            panel = MapNavigationPage.createForRoute(loc, null);
        } else if (locInfo instanceof Place[]) {
            Place[] locations = (Place[]) locInfo;
            panel = MapNavigationPage.createForRoutes(locations);
        } else {
        	if (PvtService.getInstance().getState() == -1) {
        		panel = new PagedListPanel(Resources.translate("TXT_NO_GPS_RECEPTION"), Page.BACK_COMMAND);
        	} else {
	            // LocationManager's integer position serves both as the map centre and, turned
	            // into text, as the lat and lon properties.
	            int lat = LocationManager.getLatitude();
	            int lon = LocationManager.getLongitude();
	            setProperty("lat", Integer.toString(lat));
	            setProperty("lon", Integer.toString(lon));
	            panel = new MapNavigationPage(lat, lon);
        	}
        }
        
        return panel;
    }
}
