/*
 * Shows a map chosen by the locInfo property: a single FavoriteData centers on that location, an
 * array shows all of them, and anything else centers on the current position unless the fix status
 * is -1, which gives a no-reception message instead. The lat and lon string properties are set
 * only in the single-location and current-position cases.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.locationui.LocationManager;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.subscription.SubscriptionCommand;

import unnamed.FavoriteData;
import unnamed.ItemStyle;
import unnamed.MapScreen;
import unnamed.Strings;

/**
 * Display a map centered on the currently selected location.
 */
public class ViewMapCommand extends SubscriptionCommand
{
	/**
	 * Constructor
	 */
	public ViewMapCommand()
	{
		super(0, ItemStyle.MAP,
				Strings.getString("TXT_CMD_VIEW_MAP"));
	}

	/**
	 * {@inheritDoc}
	 */
	protected final Screen createPage()
	{
		Screen result = null;
		Object locInfo = getProperty("locInfo");
		// instanceof is false for null, so a missing property reaches the last branch.
		if (locInfo instanceof FavoriteData)
		{
			FavoriteData location = (FavoriteData) locInfo;

			// Set properties
			setStringProperty("lat", location.getLatitude());
			setStringProperty("lon", location.getLongitude());
			result = MapScreen.forLocation(location, null);
		}
		else if (locInfo instanceof FavoriteData[])
		{
		    result = MapScreen.forLocations((FavoriteData[]) locInfo);
		}
		else
		{
	        int status = PvtService.getInstance().getStatus();
	        // Only -1 blocks the map; every other status centers on LocationManager's position.
	        if (status == -1)
	        {
	            // Paint a warning screen
	            result = new ListScreen(Strings.getString("TXT_NO_GPS_RECEPTION"), BaseScreen.BACK_COMMAND);
	        }
	        else
	        {
	            // Center on the current location
				int lat = LocationManager.getLatitude();
				int lon = LocationManager.getLongitude();
				// Stored as decimal strings, e.g. 4512345 becomes "4512345".
				setStringProperty("lat", Integer.toString(lat));
				setStringProperty("lon", Integer.toString(lon));
				result = new MapScreen(lat, lon);
			}
		}
		return result;
	}
}
