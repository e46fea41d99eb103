/*
 * Opens a LocationActionMenu for a place given at construction or, failing that, read from the
 * "locInfo" object.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;

import unnamed.PlaceRecord;

public class LocationDetailCommand extends BaseCommand {

    private final PlaceRecord locationInfo;

    /**
     * Only this form declares the "locInfo" parameter, which createScreen reads when no place was
     * passed in.
     */
    public LocationDetailCommand() {
        commandDefs.put("locInfo", "Location");
        this.locationInfo = null;
    }

    public LocationDetailCommand(PlaceRecord info) {
        this.locationInfo = info;
    }

    public ListScreen createScreen() {
        PlaceRecord info = locationInfo;
        if (info == null) {
            info = (PlaceRecord) getObject("locInfo");
        }
        return new LocationActionMenu(info);
    }

}
