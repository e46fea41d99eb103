/*
 * Runs a multi-step intersection search, with the int step deciding which screen or request
 * createSubscribedCommand returns next. Step 0 builds the first-street input, with an optional
 * region selector. Step 1 sends a nearby-address search for that street. Step 2 asks for the
 * second street, and step 3 sends the intersection query. Server replies come back through
 * onSuccess, which can move to step 2 via applyResult, ask for a city or postal code, or push a
 * result list. onScreenLeave, registered at step 0, winds step back and clears the first-street
 * data when a titled screen is left.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.menu.MenuScreenCommand;
import com.garmin.obn.client.menu.ContainerListener;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.ConstraintMenu;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.ListItem;
import com.garmin.obn.client.menu.MenuEntries;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.menu.ValueListener;
import com.garmin.obn.client.i18n.LocaleManager;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationDetailForm;
import com.garmin.obn.client.subscription.SubscriptionCommand;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.MenuItemLoader;
import unnamed.PostalAddress;
import unnamed.PvtFlags;
import unnamed.Place;
import unnamed.Loadable;
import unnamed.RecordCodec;
import unnamed.ResultCallback;
import unnamed.SettingKeys;
import unnamed.ServerRequests;

public class IntersectionsCommand extends SubscriptionCommand implements ResultCallback, ValueListener, ContainerListener
{
	/**
	 * Stage of the search, read on each createSubscribedCommand and onSuccess call. It is also
	 * written by applyResult (to 2) and by onScreenLeave (to 1 or 3).
	 */
	private int step = 0;
	/**
	 * True when the region key came from stored properties or there are no menu definitions. In
	 * that case the selector is never added, and the region setup block does not run again.
	 */
	private boolean menuFromStore; 
	private Vector menuDefinitions;
	/**
	 * Key of the chosen region. At step 1 it is copied into state or country, depending on the map
	 * set.
	 */
	private String selectedMenuItem;

	/**
	 * Holds the street name of the chosen first-street result, set by applyResult. Step 3 sends it
	 * as the first street name.
	 */
	private String houseNumber;
	private String city;
	private String postalCode;
	private String state;
	private String country;
	/**
	 * Parsed from the region entry. It decides where the selector goes and which city and postal
	 * fields the need-more-info screen shows.
	 */
	private int addressFlags;

	private EditField street1Field;
	private EditField street2Field;
	private EditField cityField;
	private EditField postalField;
	private ListItem menuPage;
	/**
	 * Progress page for the request in flight. onSuccess finishes it before reading the reply.
	 */
	private ProgressPage queryCommand;

	public IntersectionsCommand()
	{
		super(0, MenuItem.FLAG_EMPTY, Resources.translate("TXT_OK"));
	}
	
	protected final ContainerPanel createSubscribedCommand() 
	{
		// The region setup runs only until selectedMenuItem is set, or once when there is no menu to
		// pick from, so later steps keep the region the user picked or the address found.
		if(selectedMenuItem == null && !menuFromStore)
		{
			menuDefinitions = FindUtils.findMenuItems(getProperty("menuDefSuffix"));
			selectedMenuItem = FindUtils.getRegionKey(getProperties());
			// With no stored region, one is resolved from the menu definitions. The selector is
			// then shown so the user can change it. A map set without a region menu has neither.
			if (selectedMenuItem == null && menuDefinitions != null)
			{
				selectedMenuItem = FindUtils.resolveCountry(menuDefinitions);
			}
			else
			{
				menuFromStore = true;
			}
			
			// When no menu entry matches the key, the command's own properties supply state,
			// country and address format.
			Hashtable entry = FindUtils.findEntry(selectedMenuItem, menuDefinitions);
			if (entry == null)
			{
				entry = getProperties();
			}
			
			state   = (String)entry.get("state");
			country = (String)entry.get("country");
			addressFlags = FindUtils.parseAddrFormat(entry);
		}

		if(this.step == 0)
		{
			// Registered here so onScreenLeave can rewind step when the user backs out. The
			// listener is removed again when the inputStreet1 screen is left.
			PageManager.addListener(this);
			street1Field = EditField.create(Resources.translate("TXT_STREET1"), 50);
			street1Field.setInputMode((byte) 1);
			ConstraintMenu menu = new ConstraintMenu();
			boolean streetFirst = PvtFlags.isFlag4096(addressFlags);
			// The selector goes before the street field, or after it for street-first address
			// formats. It is left out when the region came from the stored default or there is no menu.
			if (!menuFromStore && !streetFirst)
			{
				addMenuSelector(menu);
			}
			
			menu.addHeadComponent(street1Field);
			
			if (!menuFromStore && streetFirst)
			{
				addMenuSelector(menu);
			}

			menu.setReturnItem(this);
			// onScreenLeave matches on this title, so renaming it changes back navigation.
			menu.setTitle("inputStreet1");
			// The menu's return item is this command, so confirming the street calls
			// createSubscribedCommand again and reaches the step-1 request.
			step = 1;
			return menu;
		}
		else if(this.step == 1)
		{
			// These fields exist only after the need-more-info screen has been shown. On the first
			// pass, city and postalCode keep their earlier values.
			if (cityField != null)
			{
				this.city = cityField.toString();
			}

			if (postalField != null)
			{
				this.postalCode = postalField.toString();
			}
			
			// For map sets 0 and 3 the selected region key is sent as the state. For any other map
			// set it replaces country.
			switch (SystemProperties.getIntegerValue(SettingKeys.mapSet).intValue()) {
				case 0 :
				case 3 : 
					this.state = selectedMenuItem;
					break;
				default : 
					this.country = selectedMenuItem;		
			}

			// step stays 1, so onSuccess treats the reply as first-street matches.
			Loadable request = ServerRequests.searchNearbyAddress(this,
                                        street1Field.toString(), 
                                        state, city, postalCode, country, true);
			queryCommand = new ProgressPage(request);		
			return queryCommand;
		}
		else if(this.step == 2)
		{
			ConstraintMenu menu = new ConstraintMenu();
			// The field is kept across visits unless onScreenLeave cleared it after the
			// inputStreet2 screen was left.
			if (street2Field == null)
			{
				street2Field = EditField.create(Resources.translate("TXT_STREET2"), 50);
				street2Field.setInputMode((byte) 1);
			}
			menu.addHeadComponent(street2Field);
			this.step = 3;
			menu.setReturnItem(this);
			menu.setTitle("inputStreet2");
			return menu;
		}
		else if(this.step == 3)
		{
			Hashtable params = new Hashtable();
			params.put(RecordCodec.activityTypeKey, RecordCodec.intersectionKey);
			// houseNumber carries the first street name taken from the chosen step-1 result.
			params.put(RecordCodec.streetName1Key, houseNumber);
			params.put(RecordCodec.streetName2Key, street2Field.toString());
			// Optional parts are sent only when set and non-empty.
			if (state != null && !state.equals(""))
			{
				params.put(RecordCodec.stateKey, state);
			}
			if (city != null && !city.equals(""))
			{
				params.put(RecordCodec.cityKey, city);
			}
			if (postalCode != null && !postalCode.equals(""))
			{
				params.put(RecordCodec.zipKey, postalCode);
			}
			if (country != null && !country.equals(""))
			{
				params.put(RecordCodec.countryKey, country);
			}
			// Caps the server reply at 25 records. The value is passed as a string like the other
			// parameters.
			params.put(RecordCodec.maxRecordNumKey, "25");
            params.put(RecordCodec.languageKey, String.valueOf(LocaleManager.getCurrentLocale().getIndex()));

			// step stays 3, so onSuccess treats the reply as intersections.
			queryCommand = new ProgressPage(ServerRequests.createQueryRequest(params, this));
			return queryCommand;
		}

		return null;
	}
	
	// Menu selector is created once and reused
	private void addMenuSelector(ConstraintMenu menu)
	{
		// The selector item is built once and then re-added, so its label and selectedIndex
		// persist between visits to the first-street screen.
		if (menuPage == null)
		{
			int selected = FindUtils.indexOfEntry(selectedMenuItem, menuDefinitions);
			
			MenuEntries listener = new MenuEntries(menuDefinitions, null);
			String title = listener.getLabel(selected, null);
			
			Page item = new MenuScreenCommand();
			item.setProperty("selectedIndex", Integer.toString(selected));
			item.setObject("menuListener", listener);
			item.setObject("selectionListener", this);
			
			menuPage = new ListItem(title, item, 1, 1);
		}
		menu.addComponent(menuPage);
	}
	
	/**
	 * Receives the region picked in the selector (value) and its index (param). state, country and
	 * addressFlags are always overwritten from the entry's command arguments. selectedMenuItem
	 * changes only when the entry has a region key.
	 */
	public final void onValueChanged(Object value, int param)
	{
		Hashtable entry = (Hashtable)value;
		Hashtable command = (Hashtable)entry.get(MenuItemLoader.commandArguments);
		String selected = FindUtils.getRegionKey(command);
		if (selected != null)
		{
			FindUtils.setCurrentCountry(selected);
			selectedMenuItem = selected;
		}
		
		state   = (String)command.get("state");
		country = (String)command.get("country");
		
		menuPage.setLabel(GridMenuPage.titleFrom(entry));
		addressFlags = FindUtils.parseAddrFormat(command);
		Page item = (Page)menuPage.getItem();
		// Storing the index lets the selector reopen on the current pick.
		item.setProperty("selectedIndex", String.valueOf(param));

		// Closes the selection screen and returns to the first-street menu.
		PageManager.popPage();
	}
	
	////////// ResultCallback Methods ///////////////

	public final void onError(Throwable e)
	{
		Platform.getActiveNavApp().handleError(e);
	}

	/**
	 * The reply vector starts with a status table, followed by the locations. The status table is
	 * removed first, so a reply of 3 elements yields 2 locations.
	 */
	public final void onSuccess(Object obj)
	{
		queryCommand.finishTask();

		Vector locations = (Vector)obj;
		Hashtable commandInfo = (Hashtable)locations.elementAt(0);
		locations.removeElementAt(0);

		String queryStatus = (String)commandInfo.get(RecordCodec.queryStatusKey);

		if (queryStatus == null) {
			// server did not respond status, treat this a "result follows"
			queryStatus = RecordCodec.resultsFollowKey;
		}

		if (queryStatus.equals(RecordCodec.resultsFollowKey))
		{
			if (locations.size() == 0)
			{
				// This is thrown to the caller instead of being passed to onError.
				throw new IllegalStateException("results follow, but locations.size() is 0");
			}
			
			// At step 1 a single match skips the list. applyResult stores it, sets step 2 and
			// hands this command to the nav app.
			if (step == 1)
			{
				if (locations.size() == 1)
				{
					Place place = new Place((Hashtable)locations.elementAt(0));
					PageManager.getNavApp().onItemSelected(applyResult(place.getAddressInfo()));
				}
				else
				{
					showResultList(locations, "resultStreet1", false);
				}
			}
			else if (step == 3)
			{
				if (locations.size() == 1)
				{
					// At step 3 a single intersection opens its detail form directly.
					Place place = new Place((Hashtable)locations.elementAt(0), true);
					place.setLocationSource(Place.INTERSECTION);
					LocationDetailForm form = new LocationDetailForm(place, com.garmin.obn.client.locationui.LocationCommandNames.locationDetailMenu);
					PageManager.pushPage(form);
				}
				else
				{
					showResultList(locations, "resultStreet2", true);
				}
			}
		}
		else if (queryStatus.equals(RecordCodec.needMoreInfoKey))
		{				
			// cause a more details menu to appear.
			ConstraintMenu menu = new ConstraintMenu();
			menu.setTitle("inputCityZip");
			menu.setReturnItem(this);
			
			// City is shown unless flag 256 is set, postal code unless flag 128 is set, and city
			// goes first when flag 1 is set. With both fields, the second one gets an "or" label.
			// For example, with map set 0, city first gives TXT_CITY then TXT_OR_ZIP, and postal
			// first gives TXT_ZIP then TXT_OR_CITY.
			int flags = addressFlags;
			
			boolean hasPostal = PvtFlags.isNotFlag128(flags);
			boolean cityFirst = PvtFlags.isFlag1(flags);
			boolean hasCity = PvtFlags.isNotFlag256(flags);
			
			if(hasCity)
			{
				String cityLabel = cityFirst || !hasPostal?
                            Resources.translate("TXT_CITY")
                          : Resources.translate("TXT_OR_CITY");
				cityField = EditField.create(cityLabel, 50);
			}
			
			if(hasPostal)
			{
				boolean usMapSet = SystemProperties.getIntegerValue(SettingKeys.mapSet).intValue() == 0;
				String zipLabel = usMapSet?
                                      cityFirst && hasCity?
                                          Resources.translate("TXT_OR_ZIP")
                                        : Resources.translate("TXT_ZIP")
                                    : cityFirst && hasCity?
                                          Resources.translate("TXT_OR_POSTAL_CODE")
                                        : Resources.translate("TXT_POSTAL_CODE");
				postalField = EditField.create(zipLabel, 50);
			}
			
			if (cityFirst)
			{
				if(cityField != null)
				{
					menu.addTailComponent(cityField);
				}
				if(postalField != null)
				{
					menu.addTailComponent(postalField);
				}
			}
			else
			{
				if(postalField != null)
				{
					menu.addTailComponent(postalField);
				}
				if(cityField != null)
				{
					menu.addTailComponent(cityField);
				}
			}
			// step is still 1 and the return item is this command, so confirming re-sends the
			// step-1 search with the city and postal values read at its start.
			PageManager.pushPage(menu);
		}
		else if (queryStatus.equals(RecordCodec.noResultsKey))
		{
			PagedListPanel panel = new PagedListPanel(Resources.translate("TXT_NO_INTERSECTION_FOUND"), Page.BACK_COMMAND);
			panel.setSelectable(true);
			PageManager.pushPage(panel);
		}
		else
		{
			// An unknown status goes to onError, while "results follow" with no locations throws
			// instead.
			onError( new Exception("unknown query status [" + queryStatus + "]"));
		}

	}

	////////// Utility Methods ///////////////////

	/** The current step, for the result list. */
	static int getStep(IntersectionsCommand command)
	{
		return command.step;
	}

	/** Takes the chosen first street as the result, for the result list. */
	static MenuItem applyResultFor(IntersectionsCommand command, PostalAddress address)
	{
		return command.applyResult(address);
	}

	/**
	 * Copies the chosen address into the search fields and sets step 2. It returns this command,
	 * so the next screen it creates is the second-street input.
	 */
	private MenuItem applyResult(PostalAddress address)
	{
		houseNumber = address.getStreetName();
		city = address.getCity();
		postalCode = address.getPostalCode();
		state = address.getState();
		country = address.getCountryName();
		step = 2;
		return this;
	}
	
	/**
	 * Wraps each location table in a Place. Only the second-street (selectable) list marks places
	 * as intersections. The id becomes the page title that onScreenLeave matches.
	 */
	private void  showResultList(Vector locations, String id, boolean selectable)
	{
		int count = locations.size();
		Vector placeVector = new Vector(count);
		for (int i = 0; i < count; i++)
		{
			Hashtable hash  = (Hashtable)locations.elementAt(i);
			Place place = new Place(hash, selectable);
			if (selectable)
			{
				place.setLocationSource(Place.INTERSECTION);
			}
			placeVector.addElement(place);
		}

		ResultListModel model = new ResultListModel(this, placeVector, selectable);
		GridMenuPage resultPage = new GridMenuPage(model, true, true, null);
		resultPage.setTitle(id);
		PageManager.pushPage(resultPage);
	}

	public final void onScreenEnter(ContainerPanel outgoing)
	{
	}
	
	/**
	 * Screens without a title are ignored. Leaving a step-1 result list, the second-street input
	 * or the city/postal input resets step to 1 and drops the first-street result. Leaving the
	 * second-street list sets step 3, so the next call re-sends the intersection query.
	 */
	public final void onScreenLeave(ContainerPanel panel)
	{
		String name = panel.getTitle();
		if ((name == null) || (name.length() == 0))
		{
			return;
		}
		
		if (name.equals("resultStreet2"))
		{
			this.step = 3;
		}
		else if (name.equals("resultStreet1") || name.equals("inputStreet2") || name.equals("inputCityZip"))
		{
			this.step = 1;
			if (name.equals("inputCityZip"))
			{
				cityField = null;
				postalField = null;
			}
			else if (name.equals("inputStreet2"))
			{
				street2Field = null;
			}
			houseNumber = null;
			city = null;
			postalCode = null;
		}
		else if (name.equals("inputStreet1"))
		{
			PageManager.removeListener(this);
		}
	}
}
