/*
 * Builds a location-detail screen for a FavoriteData. createScreen uses the location given to the
 * constructor or setLocation, else falls back to the "locInfo" property, and passes the result to
 * the overridable wrapLocation.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.Screen;

import unnamed.FavoriteData;

public class LocationDetailCommand extends BaseScreen {
	private FavoriteData location;
	
	public LocationDetailCommand() {
		attributes.put("locInfo","Location");
		location = null;
	}

	public LocationDetailCommand(FavoriteData location) {
		this.location = location;
	}

	public final void setLocation(FavoriteData location) {
		this.location = location;
	}
	
	public final Screen createScreen() {
		FavoriteData data = location;
		if (data == null) {
			data = (FavoriteData)getProperty("locInfo");
		}
		
		// With neither source set, no screen is built and the caller gets null.
		if (data == null) {
			return null;
		}
		
		return wrapLocation(data);
	}
	
	/**
	 * Subclasses can override this to return a different screen for the same location.
	 */
	protected Screen wrapLocation(FavoriteData location) {
		return new LocationDetail(location);
	}
}
