/*
 * A menu page whose screen is whatever MapNavigationPage.createSimulation returns each time it is
 * built.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;

import unnamed.MapNavigationPage;

public class RouteOverviewCommand extends Page {

    /**
     * {@inheritDoc}
     */
    public final ContainerPanel createScreen() {
        return MapNavigationPage.createSimulation();
    }
}
