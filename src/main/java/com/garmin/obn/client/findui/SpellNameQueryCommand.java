/*
 * Runs a by-category search with a typed name and marks results as POIs. Each result page that is
 * created is given a map-view event.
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

public class SpellNameQueryCommand extends LocationQueryCommand  
{

	private EditField nameField;
	
	public SpellNameQueryCommand(String type, EditField nameField)
	{
		super(type);
		this.nameField = nameField;
	}

	/**
	 * Reads the name from the field and stores it as the name property. Without a field, the
	 * stored name is used, so a repeat query keeps the same text.
	 */
	protected final Loadable queryLocations(String country, String state, String postalCode)
	{
		String name;
		if (nameField != null)
		{
			name = nameField.toString();
			this.setProperty("name", name);
		} else {
			// no input field: reuse the stored name
			name = this.getProperty("name");
		}

		return ServerRequests.searchByCategory(this,
			country, state, name, postalCode, getIndex());
	}
	
	protected final String getLocationSource()
	{
		return Place.POI;
	}

	/**
	 * When the parent creates a page, it is sent a ViewMapCommand event. A null page is returned
	 * unchanged.
	 */
	protected final LocationPage createResultPage(String type, Vector locations, boolean isSingleEntry)
	{
		LocationPage page = 
				super.createResultPage(type, locations, isSingleEntry);
		if (page != null)
		{
			page.onEvent(new ViewMapCommand());
		}

		return page;
	}
}
