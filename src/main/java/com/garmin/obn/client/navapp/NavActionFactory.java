/*
 * Turns an invocation string into the screen it asks for. createForAction parses the string with
 * InvocationParams and switches on its action, ignoring case. "address" builds a two-field address
 * form whose return item runs an AddressQueryListener search; "nav" builds a location detail form;
 * "map" builds a route page for a Place made from the parameters; "poi" builds a name search form.
 * A missing or unrecognised action yields null.
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.menu.ConstraintMenu;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.findui.SpellNameQueryCommand;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationDetailForm;

import unnamed.MapNavigationPage;
import unnamed.Place;
import unnamed.PostalAddress;

// A Navigator Utility to execute invocation with query string
// similar to HTTP GET parameter style
public final class NavActionFactory {

	public NavActionFactory() {
	}

	public final ContainerPanel createForAction(String action) {

		ContainerPanel result = null;

		// Type1:= action=address&address=<street>,<city>,<state> <zip>&referenceCode=<code>
		// Type2:= action=map&name=<name>
	    // &address=<street>,<city>,<state> <zip>
	    // &lat=<lat>&lon=<lon>&referenceCode=<code>
	    // Type3:= action=nav&name=<name>
	    // &address=<street>,<city>,<state> <zip>
	    // &lat=<lat>&lon=<lon>&referenceCode=<code>

		InvocationParams params= new InvocationParams();
		params.parse(action);
		String actionType= params.getAction();

		if (actionType != null) {
			if (actionType.equalsIgnoreCase("address")) {
				// getFullAddress always holds a comma after the address part, so this split always
				// succeeds and street and csz are never null here. A comma inside the address
				// moves the split point: address "A,B" with city "C" gives street "A" and csz
				// "B,C,".
				String fulladdress= params.getFullAddress();
				String street= null;
				String csz= null;

				int idx= fulladdress.indexOf(",");
				if (idx != -1) {
					street= fulladdress.substring(0, idx);
					csz= fulladdress.substring(idx + 1);
				}

				ConstraintMenu addrpage= new ConstraintMenu();
				EditField streetNum= EditField.create("Number and Street:", 100);
				EditField cszField= EditField.create("City, State or Zip:", 100);

				streetNum.setValue(street.trim());
				cszField.setValue(csz.trim());

				addrpage.addComponent(streetNum);
				addrpage.addComponent(cszField);
				// When selected as the form's return item, the listener reads the two fields back
				// and joins them with a comma into one query.
				AddressQueryListener queryListener= new AddressQueryListener(this);
				queryListener.setAddressMenu(addrpage);
				addrpage.setReturnItem(queryListener);

				result= addrpage;
			}
			else if (actionType.equalsIgnoreCase("nav")) {
				result= createLocationScreen(params);
			}
			else if (actionType.equalsIgnoreCase("map")) {
				String locName= params.getName();
				String address= params.getAddress();

				// create a Place

				Place place= new Place(locName);
				// Latitude and longitude arrive as semicircle integers in string form, or null
				// when the invocation carried no lat, lon or latlon.
				place.setLat(params.getLatitude());
				place.setLon(params.getLongitude());
				place.setLocationSource(Place.USER_SELECTED);

				// Only the address parameter is split here, unlike nav, which also includes city,
				// state and zipcode.
				int idx= address.indexOf(',');
				if (idx!= -1) {
					String addrLine= address.substring(0, idx);
					String addrCsz= address.substring(idx + 1);
					place.setAddressInfo(new PostalAddress(addrLine, addrCsz, null, null, null, 1));
				}

				result = MapNavigationPage.createForRoute(place, null);
			}
			else if (actionType.equalsIgnoreCase("poi")) {
				String keyword = params.getSearchFor();

				ConstraintMenu constMenu = new ConstraintMenu();
				EditField field = EditField.create(Resources.translate("TXT_NAME"), 50);
				field.setInputMode((byte) 1);
				// The field is prefilled only when searchFor was given.
				if (params.getSearchFor() != null) {
					field.setValue(keyword);
				}
				constMenu.addHeadComponent(field);

				SpellNameQueryCommand cmd = new SpellNameQueryCommand(Resources.translate("TXT_OK"), field);
				constMenu.setReturnItem(cmd);

				result = constMenu;
			}
		}

		return result;
	}

	/**
	 * Returns null, after printing the exception, if the detail form cannot be built.
	 */
	private static ContainerPanel createLocationScreen(InvocationParams params) {
		ContainerPanel result = null;

		String locName= params.getName();
		String address= params.getFullAddress();
		Place place= new Place(locName);
		place.setLat(params.getLatitude());
		place.setLon(params.getLongitude());
		place.setLocationSource(Place.USER_SELECTED);

		// The comma appended by getFullAddress guarantees a split, so the address info is always
		// set here.
		int idx= address.indexOf(',');
		if (idx != -1) {
			String addrLine= address.substring(0, idx);
			String addrCsz= address.substring(idx+1);
			place.setAddressInfo(new PostalAddress(addrLine, addrCsz, null, null, null, 1));
		}

		try {
			result = new LocationDetailForm(place);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}
