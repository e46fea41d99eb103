/*
 * Command whose screen is whatever MapScreen.getRouteOverview returns.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.Screen;

import unnamed.MapScreen;

public class RouteOverviewCommand extends BaseScreen
{
	public RouteOverviewCommand()
	{
	}

	public final Screen createScreen()
	{
		return MapScreen.getRouteOverview();
	}
}
