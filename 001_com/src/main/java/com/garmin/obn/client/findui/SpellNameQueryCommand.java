/*
 * Runs a paged place search for a name near a given point, as one LocationQueryCommand. The name
 * comes from the bound edit field and is kept as a property so the query can run again without the
 * field. Results are marked as points of interest and shown on a detail screen that has a view-map
 * command.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.EditField;
import com.garmin.obn.client.locationui.LocationDetailScreen;
import com.garmin.obn.client.locationui.LocationQueryCommand;
import com.garmin.obn.client.mapui.ViewMapCommand;

import java.util.Vector;

import unnamed.PlaceRecord;
import unnamed.ResponseTask;
import unnamed.ServerRequests;

public class SpellNameQueryCommand extends LocationQueryCommand {
    private EditField nameInput;

    public SpellNameQueryCommand(String label, EditField nameInput) {
        super(label);
        this.nameInput = nameInput;
    }

    /**
     * With a field, the name is copied into the "name" property on each call; without one, that
     * stored property is used.
     */
    protected final ResponseTask queryLocation(String lat, String lon,
                                               String distance) {
        String name = null;
        if (nameInput != null) {
            name = nameInput.toString();
            setProperty("name", name);
        } else {
            name = getProperty("name");
        }
        return ServerRequests.searchPlacesPaged(this, lat, lon, name, 
                distance, getMaxResults());
    }

    protected final String getLocationSource() {
        return PlaceRecord.KIND_POI;
    }

    /**
     * Uses the parent's async builder with true and then adds a view-map command to the screen it
     * returns.
     */
    protected final LocationDetailScreen createTaskForStatus(
            String queryStatus, Vector resultSet) {
        LocationDetailScreen result = super.createTaskForStatusAsync(queryStatus, resultSet, true);
        result.setViewMapCommand(new ViewMapCommand());
        return result;
    }
}
