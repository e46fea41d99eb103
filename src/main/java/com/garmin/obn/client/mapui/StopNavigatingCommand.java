/*
 * Ends navigation when its screen is built. It clears the current location, stops Nav, forgets the
 * map kept by ViewNavMapCommand and restarts the nav app, then returns null instead of a panel.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.locationui.LocationManager;
import com.garmin.obn.client.nav.Nav;


public class StopNavigatingCommand extends Page {
    public StopNavigatingCommand() {
    	super();
    }

    /**
     * {@inheritDoc}
     */
    public final ContainerPanel createScreen() {
    	LocationManager.setCurrentLocation(null);
        Nav.getInstance().stopNavigation();
        ViewNavMapCommand.clearNavigationMap();
        PageManager.getNavApp().startUp();
        
        return null;
    }
}
