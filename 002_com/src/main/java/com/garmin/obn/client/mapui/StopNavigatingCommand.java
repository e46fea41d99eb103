/*
 * Ends navigation by clearing the last location, stopping the renderer, dropping the saved map
 * page and resetting the screen manager; createScreen does this work and returns no screen.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.locationui.LocationManager;

import unnamed.FavoriteData;
import unnamed.MapRenderer;

/**
 * End the navigation session.
 */
public class StopNavigatingCommand extends BaseScreen
{
	public StopNavigatingCommand()
	{
	}

	public final Screen createScreen()
	{
		// Clear location
		LocationManager.setLastLocation((FavoriteData) null);

		// End navigation
		MapRenderer.getInstance().stopNavigation();

		// Clear page
		ViewNavMapCommand.clearPage();

		// Reset stack
		ScreenManager.getInstance().reset();
		return null;
	}
}
