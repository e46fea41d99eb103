/*
 * Runs a POI search over the categories named in this command's properties. queryLocation reads
 * the poiCategoryList, type and subtype properties and sends them with the region, state, country
 * and isReasonable() result in a single ServerRequests.search call. Results are labelled with the
 * POI location source, and each result detail screen gets a map-view command.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.locationui.LocationDetailScreen;
import com.garmin.obn.client.locationui.LocationQueryCommand;
import com.garmin.obn.client.mapui.ViewMapCommand;

import java.util.Vector;

import unnamed.PlaceRecord;
import unnamed.ResponseTask;
import unnamed.ServerRequests;

/** Search for a POI in the configured categories. The appropriate
 * network transaction is created and executed. */
public class CategoryQueryCommand extends LocationQueryCommand {

    protected final ResponseTask queryLocation(
            String region,
            String stateValue,
            String countryValue) {
        String cat = getProperty("poiCategoryList");
        String type = getProperty("type");
        String siglist = getProperty("subtype");
        boolean reasonable = isReasonable();

        // Argument order matters here: region comes first after the listener, then state,
        // categories, type, subtype, country and the match flag.
        return ServerRequests.search(this,
                region, stateValue, cat,
                type, siglist, countryValue,
                reasonable);
    }
    /**
     * @see com.garmin.obn.client.locationui.LocationQueryCommand#getLocationSource()
     */
    protected final String getLocationSource() {
        return PlaceRecord.KIND_POI;
    }

    /**
     * @see com.garmin.obn.client.locationui.LocationQueryCommand#createTaskForStatus(java.lang.String, java.util.Vector)
     */
    protected final LocationDetailScreen createTaskForStatus(String status, Vector results) {
        LocationDetailScreen ld = super.createTaskForStatusAsync(status, results, true);
        // The superclass builds the screen through its async variant, called with true; this
        // override only adds the map-view command before returning it.
        ld.setViewMapCommand(new ViewMapCommand());
        return ld;
    }

}
