package com.garmin.obn.client.trafficui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.mapui.MapResources;
import com.garmin.obn.client.mapui.ViewMapCommand;

import java.util.Hashtable;

import unnamed.PlaceRecord;

/**
 * Detailed 'details' screen for a specific traffic incidence 
 */
public class TrafficDetailScreenCommand extends BaseCommand {

    /**
     * creates a scrollable text screen
     * @return a scrollable text screen
     */
    public final ListScreen createScreen() {
        TrafficDetailView retView = null;

        Hashtable details = getProperties();
        // A PlaceRecord built from the incident table gives the map a single place to show.
        PlaceRecord location = new PlaceRecord(details);
        location.setKind(PlaceRecord.KIND_TRAFFIC);

        // Provide a way to view this place on the map
        ViewMapCommand vmc = (ViewMapCommand)BaseCommand.createCommand(MapResources.viewMapClassName);
        vmc.setObject("locInfo", location);
        // The map command goes in as the screen's command, so the detail view can open this one
        // incident on the map.
        retView = new TrafficDetailView("", vmc, details);

        return retView;
    }
}
