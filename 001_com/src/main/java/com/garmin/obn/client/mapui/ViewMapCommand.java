/*
 * Opens a map page not tied to navigation, choosing its content from the "locInfo" argument: one
 * place record centres the map on that place, an array of records shows them all, and anything
 * else, including no argument, falls back to the current position. The chosen coordinates are also
 * stored as "lat" and "lon" properties, except in the array case.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.locationui.CurrentLocation;
import com.garmin.obn.client.pvt.LastPositionStore;

import unnamed.FlagSet;
import unnamed.MpmPage;
import unnamed.PlaceRecord;
import unnamed.Resources;

/**
 * View (non-navigation) map command.
 */
public class ViewMapCommand extends BaseCommand {
	/**
	 * Create a "View Map" command.
	 */
	public ViewMapCommand() {
		super(Resources.translate("TXT_CMD_VIEW_MAP"), FlagSet.FLAG_TWO);
	}

	public final ListScreen createScreen() {
        ListScreen screen = null;

        Object obj = getObject("locInfo");
        if (obj instanceof PlaceRecord) {
            PlaceRecord loc = (PlaceRecord) obj;
            setProperty("lat", loc.getLatitude());
            setProperty("lon", loc.getLongitude());
            screen = MpmPage.createForLocation(loc, null);
        } else if (obj instanceof PlaceRecord[]) {
            PlaceRecord[] poiList = (PlaceRecord[])obj;
            screen = MpmPage.createForLocations(poiList);
        } else {
            int posError = LastPositionStore.getInstance().getPositionError();

            // Only a position error of -1 yields the no-reception message; any other code still
            // builds a map at the current position.
            if (posError == -1) {
                screen = new ScrollableList(Resources.translate("TXT_NO_GPS_RECEPTION"), backCommand);
            } else {
                int lat = CurrentLocation.getCurrentLat();
                int lon = CurrentLocation.getCurrentLon();
                setProperty("lat", Integer.toString(lat));
                setProperty("lon", Integer.toString(lon));
                screen = new MpmPage(lat, lon);
            }
        }

        return screen;
    }
}
