/*
 * Narrows the inherited location query to point-of-interest searches. The parent flow calls
 * queryLocations to build the server request and createResultPage to build the results page, which
 * this class extends with a map view event. createScreen checks the subscription before it hands
 * over to the parent.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.locationui.LocationPage;
import com.garmin.obn.client.locationui.LocationQueryCommand;
import com.garmin.obn.client.mapui.ViewMapCommand;
import com.garmin.obn.client.subscription.SubscriptionManager;

import java.util.Vector;

import unnamed.Loadable;
import unnamed.Place;
import unnamed.ServerRequests;

/**
 * Point-of-interest search driven by this command's category list, type and subtype properties.
 */
public class CategoryQueryCommand extends LocationQueryCommand
{
	protected final Loadable queryLocations(String listId, String currLevel, String itemLabel)
	{
		// Category list, type and subtype are read from this command's properties on each call,
		// while listId, level and label come from the caller.
		Loadable load = ServerRequests.searchPointOfInterest(this, listId, currLevel, getProperty("poiCategoryList"),
				getProperty("type"), getProperty("subtype"), itemLabel, getIndex());
		return load;
	}

	public final ContainerPanel createScreen()
	{
		SubscriptionManager manager = SubscriptionManager.getInstance();
		// Without permission 0 the restriction notice is shown, and no screen is returned.
		if (!manager.isAllowed(0))
		{
			manager.showRestrictedActivity();
			return null;
		}
		return super.createScreen();
	}

	protected final String getLocationSource()
	{
		return Place.POI;
	}

	protected final LocationPage createResultPage(String itemLabel, Vector resultSet, boolean needsSortEntry)
	{
		LocationPage page = super.createResultPage(itemLabel, resultSet, needsSortEntry);
		// The parent may return no page, so the map event is sent only to a page that exists.
		if (page != null)
		{
			page.onEvent(new ViewMapCommand());
		}
		return page;
	}
}
