package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.EditField;
import com.garmin.obn.client.locationui.LocationDetailScreen;
import com.garmin.obn.client.locationui.LocationQueryCommand;
import com.garmin.obn.client.mapui.ViewMapCommand;

import java.util.Vector;

import unnamed.PlaceRecord;
import unnamed.ResponseTask;
import unnamed.ServerRequests;

/**
 * Same flow as the paged name search, but the query goes through searchLocalGoogle and results use
 * the synchronous createTaskForStatus.
 */
public final class NameQueryCommand extends LocationQueryCommand {
    private EditField nameInput;

    public NameQueryCommand(String label, EditField nameInput) {
        super(label);
        this.nameInput = nameInput;
    }

    protected final ResponseTask queryLocation(String lat, String lon,
                                               String distance) {
        String name = null;
        // A typed name is saved as the "name" property. A later run with a null field repeats the
        // search from that property.
        if (nameInput != null) {
            name = nameInput.toString();
            setProperty("name", name);
        } else {
            name = getProperty("name");
        }
        return ServerRequests.searchLocalGoogle(this, lat, lon, name,
                                                distance, getMaxResults());
    }

    protected final String getLocationSource() {
        return PlaceRecord.KIND_POI;
    }

    protected final LocationDetailScreen createTaskForStatus(
                                                    String queryStatus,
                                                    Vector resultSet) {
        LocationDetailScreen result =
                super.createTaskForStatus(queryStatus, resultSet);
        result.setViewMapCommand(new ViewMapCommand());
        return result;
    }
}
