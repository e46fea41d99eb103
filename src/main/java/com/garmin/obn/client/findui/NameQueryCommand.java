/*
 * Searches for places by name near a point through ServerRequests.searchLocalGoogle, as a
 * LocationQueryCommand. The request passes the command's current index, and results are marked as
 * points of interest. The name is read from the bound field when there is one and saved as the
 * "name" property; otherwise that saved property is used. A new result page gets a ViewMapCommand
 * event.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.locationui.LocationPage;
import com.garmin.obn.client.locationui.LocationQueryCommand;
import com.garmin.obn.client.mapui.ViewMapCommand;

import java.util.Vector;

import unnamed.Loadable;
import unnamed.Place;
import unnamed.ServerRequests;

/**
 * Same flow as the paged name search, but the query goes through searchLocalGoogle and results use
 * the synchronous createResultPage.
 */
public final class NameQueryCommand extends LocationQueryCommand {
    private EditField nameInput;

    public NameQueryCommand(String label, EditField nameInput) {
        super(label);
        this.nameInput = nameInput;
    }

    /**
     * Reading the field also saves its text, so a later query made without the field still has the
     * last name.
     */
    protected final Loadable queryLocations(String lat, String lon,
                                            String distance) {
        String name = null;
        if (nameInput != null) {
            name = nameInput.toString();
            setProperty("name", name);
        } else {
            name = getProperty("name");
        }
        return ServerRequests.searchLocalGoogle(this, lat, lon, name,
                                                distance, getIndex());
    }

    protected final String getLocationSource() {
        return Place.POI;
    }

    protected final LocationPage createResultPage(
                                                    String queryStatus,
                                                    Vector resultSet,
                                                    boolean forward) {
        LocationPage result =
                super.createResultPage(queryStatus, resultSet, forward);
        // A repeated query refills the existing page and gives null.
        if (result != null) {
            result.onEvent(new ViewMapCommand());
        }
        return result;
    }
}
