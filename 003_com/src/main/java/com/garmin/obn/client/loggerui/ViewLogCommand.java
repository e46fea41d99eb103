/*
 * A menu page titled "View Log" with the empty flag, whose createScreen builds no panel and simply
 * returns null.
 */
package com.garmin.obn.client.loggerui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.syspage.MenuItem;

/**
 * Display current log on LCD.
 */
public class ViewLogCommand extends Page {
	/**
     * Constructor
     */
    public ViewLogCommand() {
        super("View Log", MenuItem.FLAG_EMPTY);
    }
    

/**
     * {@inheritDoc}
     */
    public final ContainerPanel createScreen() {

        return null;
    }    
}
