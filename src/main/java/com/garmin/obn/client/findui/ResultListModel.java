/*
 * Supplies the rows of a ScrollList showing Place results for an IntersectionsCommand. Each row
 * label has two lines: street, then city and state. Selecting a row sends a menu item to the nav
 * app. That item either returns the address to the owner or opens the place's details, depending
 * on the owner's step.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.locationui.LocationDetailCommand;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Vector;

import unnamed.PostalAddress;
import unnamed.Place;
import unnamed.PvtFlags;

final class ResultListModel implements ItemSource {
	private final Vector elements;
	/**
	 * When true, labels use the full street and city lines; when false, they use only the street
	 * name and a city/state line built here.
	 */
	private final boolean detailed;
	private final IntersectionsCommand owner;

	public ResultListModel(IntersectionsCommand owner, Vector elements, boolean detailed) {
		this.owner = owner;
		this.elements = elements;
		this.detailed = detailed;
	}

	public final Object getItem(int index) {
		return elements.elementAt(index);
	}

	public final Page getCommand(Component component) {
		int index = ((ScrollList) component).getSelectedIndex();
		Place place = (Place) elements.elementAt(index);
		MenuItem command;
		// At step 1 the chosen address goes back to the owning command; at any other step, the
		// place's detail command runs.
		if (IntersectionsCommand.getStep(owner) == 1) {
			command = IntersectionsCommand.applyResultFor(owner, place.getAddressInfo());
		} else {
			command = new LocationDetailCommand(place);
		}
		PageManager.getNavApp().onItemSelected(command);
		// Null, because the navigation has already been started through onItemSelected above.
		return null;
	}

	public final Object createView(ScrollList list, int x, int y, int index) {
		return null;
	}

	public final String getLabel(int index, IntTriple bounds) {
		Place place;
		PostalAddress address = (place = (Place) elements.elementAt(index)).getAddressInfo();
		StringBuffer buffer = new StringBuffer();
		if (detailed) {
			buffer.append(address.getStreetLine());
			buffer.append('\n');
			buffer.append(address.formatCityLine());
		} else {
			buffer.append(address.getStreetName());
			buffer.append('\n');
			int formatCode = address.getFormatCode();
			String city = address.getCity();
			buffer.append(city);
			// The state is added only when the format code fails this flag test. The comma appears
			// only when city and state are both non-empty: "Springfield" and "IL" give
			// "Springfield, IL", and an empty city gives "IL".
			if (!PvtFlags.isFlag4(formatCode)) {
				String state = address.getState();
				if (city.length() > 0 && state.length() > 0) {
					buffer.append(", ");
				}
				buffer.append(state);
			}
		}
		return buffer.toString();
	}

	public final int getRowCount(ScrollList list) {
		return elements.size();
	}
}
