package com.garmin.obn.client.mapui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.MenuItem;

/** 
 * Shows the map page of the current navigation.
 */
public class ViewNavMapCommand extends Page {
    /**
     * Static and shared by every instance; set when navigation starts and cleared when it stops,
     * so createScreen returns null in between.
     */
    private static ContainerPanel navigationMap;
    
    /**
     * Construct menu item
     */
    public ViewNavMapCommand() {
    	super( Resources.translate( "TXT_CMD_VIEW_MAP" ), MenuItem.FLAG_SECONDARY );
    }
    
    /**
     * {@inheritDoc}
     */
    public final ContainerPanel createScreen() {
    	return navigationMap;
    }
    
    /**
     * Remembers the map page of the current navigation.
     */
    static void setNavigationMap(ContainerPanel page) {
    	navigationMap = page;
    }
    
    /**
     * Called when navigation stops, so a later map request gets no stale navigation page.
     */
    static void clearNavigationMap() {
    	navigationMap = null;
    }
}
