/*
 * A command whose screen is whatever MpmPage.getLock returns; it builds no page itself.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;

import unnamed.MpmPage;

public class RouteOverviewCommand extends BaseCommand {
    public RouteOverviewCommand() {
    }

    public final ListScreen createScreen() {
        return (MpmPage.getLock());
    }
}
