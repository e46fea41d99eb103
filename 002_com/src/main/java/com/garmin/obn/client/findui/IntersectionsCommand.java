/*
 * Drives a multi-step intersection search as a state machine across repeated createContentScreen
 * calls and asynchronous server responses. The first call shows a street-one form whose select
 * command is this object, and the next call sends an address search. onResponse then either lists
 * several matches or, for a single match, copies its address through applyResult and pushes this
 * command again so the street-two form follows. The street-two form leads to an intersection
 * request whose single result opens a location detail screen. The server may instead ask for a
 * city or postal code, and onScreenShown moves the state back when the user returns to an earlier
 * named screen.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.EditField;
import com.garmin.obn.client.ui.EditFieldScreen;
import com.garmin.obn.client.ui.ItemListAdapter;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ListScreen2;
import com.garmin.obn.client.ui.MenuItem;
import com.garmin.obn.client.ui.MenuScreenCommand;
import com.garmin.obn.client.ui.RequestScreen;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenListener;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ValueChangeListener;
import com.garmin.obn.client.locationui.LocationDetail;
import com.garmin.obn.client.locationui.LocationCommandNames;
import com.garmin.obn.client.subscription.SubscriptionCommand;
import com.garmin.obn.client.sys.Diagnostics;
import com.garmin.obn.client.sys.PropertyStore;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.AddressFlags;
import unnamed.AddressKeys;
import unnamed.ConfigKeys;
import unnamed.FavoriteData;
import unnamed.ItemStyle;
import unnamed.Keys;
import unnamed.LocationSource;
import unnamed.QueryListener;
import unnamed.Request;
import unnamed.SearchSettings;
import unnamed.ServerApi;
import unnamed.Strings;

/**
 * Screen command for initiating "Find Intersections" screen flow.
 * Allows user to enter two streets to look for.
 */
public class IntersectionsCommand extends SubscriptionCommand implements
    QueryListener, ValueChangeListener, ScreenListener {

  // states for interacting with remote server and user interface

  private static final int STATE_INITIAL = 0;
  /**
   * The state picks the branch the next createContentScreen call takes; each branch or response
   * handler sets the state for the step after it.
   */
  private static final int STATE_GOT_STREET1 = 1;
  private static final int STATE_GOT_STREET2 = 2;
  private static final int STATE_GOT_LOCATION = 3;

  // server interaction state

  private int state = STATE_INITIAL;

  // user interface state

  private boolean hasFixedStreetField;

  // cached references to any menu items

  private Vector menuItems;
  /**
   * While this is null, createContentScreen loads the menu, the selection and the address
   * settings. Once it is set, or once no menu was found, they are not reloaded.
   */
  private String selectedValue;
  /**
   * Built once by addStateMenu and reused, so later street-one forms show the same item with its
   * updated label and index.
   */
  private MenuItem stateMenuScreen;

  // city, street and state values

  private String street1;
  /**
   * city and postalCode are read from the city/zip fields before each address search, overwritten
   * by a matched address, and cleared by onScreenShown when going back.
   */
  private String city;
  private String postalCode;
  private String stateCode;
  private String countryCode;

  /**
   * These flags decide field order and which city and postal fields appear; they come from the
   * selected menu entry or the arguments.
   */
  private int addressFlags;
  
  // previously generated screens and values
  
  private EditField street1Field;
  private EditField street2Field;
  private EditField cityField;
  private EditField postalCodeField;

  // previously created command for retrieving lookup results

  private RequestScreen resultsCommand;

  public IntersectionsCommand() {
    super(0, ItemStyle.DEFAULT_STYLE, Strings.getString("TXT_OK"));
  }

  protected final Screen createContentScreen() {

    if (selectedValue == null && !hasFixedStreetField) {
      menuItems = MenuHelper.loadMenu(getArgument("menuDefSuffix"));

      selectedValue = MenuHelper.getSelectedName(getArguments());

      if (selectedValue == null && menuItems != null) { // map sets without a region menu have none
        selectedValue = MenuHelper.defaultName(menuItems);
      } else {
        hasFixedStreetField = true; // hide or omit menu if state already
                                    // selected
      }

      // When selectedValue names no menu entry, the command arguments themselves supply state,
      // country and address flags.
      Hashtable item = MenuHelper.findLocation(selectedValue, menuItems);
      if (item == null) {
        item = getArguments();
      }

      stateCode = (String) item.get("state");
      countryCode = (String) item.get("country");
      addressFlags = MenuHelper.addressFlags(item);
    }

    if (state == STATE_INITIAL) {
      // Registering as a screen listener lets onScreenShown follow navigation back through the
      // named screens.
      ScreenManager.addListener(this);

      street1Field = EditField.create(Strings.getString("TXT_STREET1"), 50);

      street1Field.setAlignment((byte) 1);

      EditFieldScreen screen = new EditFieldScreen();

      boolean stateFirst = AddressFlags.isStateFirst(addressFlags);

      if (!hasFixedStreetField && !stateFirst) {
        // add the location menu before the street
        // (state first)
        addStateMenu(screen);
      }

      screen.addField(street1Field);

      if (!hasFixedStreetField && stateFirst) {
        // add the location menu after the street
        // (state last)
        addStateMenu(screen);
      }

      // Selecting on the form calls back into this command, whose state is by then
      // STATE_GOT_STREET1, so the next createContentScreen call runs the address search.
      screen.setSelectCommand(this);
      screen.setName("inputStreet1");

      state = STATE_GOT_STREET1;

      return screen;

    } else if (state == STATE_GOT_STREET1) {

      // These fields exist only after the server asked for a city or postal code; otherwise city
      // and postalCode keep their current values, which may be null.
      if (cityField != null) {
        city = cityField.toString();
      }

      if (postalCodeField != null) {
        postalCode = postalCodeField.toString();
      }
      
      int mode = PropertyStore.getIntProperty(ConfigKeys.INPUT_MODE).intValue();
      
      // input modes 0 and 3 take the menu selection as a state, others as a country
      boolean useStreet = (mode == 0) ||
      	(mode == 3);

      if (useStreet) {
        stateCode = selectedValue;
      } else {
        countryCode = selectedValue;
      }

      boolean first = true;

      // The search sends the typed street-one text plus any region, city and postal code gathered
      // so far; its result arrives in onResponse or onError.
      Request request = ServerApi.searchAddressSorted(this, street1Field
          .toString(), stateCode, city, postalCode, countryCode, first);

      // resultsCommand is kept so onResponse can stop it when the response comes.
      resultsCommand = new RequestScreen(request);

      return resultsCommand;

    } else if (state == STATE_GOT_STREET2) {
      EditFieldScreen screen = new EditFieldScreen();

      // A street-two field is created only when none is held.
      if (street2Field == null) {

        street2Field = EditField.create(Strings.getString("TXT_STREET2"), 50);

        street2Field.setAlignment((byte) 1);
      }

      screen.addField(street2Field);

      // The state moves to STATE_GOT_LOCATION before the form is returned, so its select command
      // leads to the intersection request.
      state = STATE_GOT_LOCATION;

      screen.setSelectCommand(this);
      screen.setName("inputStreet2");

      return screen;
      
    } else if (state == STATE_GOT_LOCATION) {
      // Null or empty region, city and postal values are left out; street one comes from the
      // matched address that applyResult stored, not from the typed field.
      Hashtable intersection = new Hashtable();

      intersection.put(Keys.TYPE, Keys.TYPE_INTERSECTION);
      intersection.put(Keys.STREET1, street1);
      intersection.put(Keys.STREET2, street2Field.toString());

      if (stateCode != null && !stateCode.equals("")) {
        intersection.put(Keys.STATE, stateCode);
      }

      if (city != null && !city.equals("")) {
        intersection.put(Keys.CITY, city);
      }

      if (postalCode != null && !postalCode.equals("")) {
        intersection.put(Keys.POSTAL_CODE, postalCode);
      }

      if (countryCode != null && !countryCode.equals("")) {
        intersection.put(Keys.COUNTRY, countryCode);
      }

      // At most 25 results are requested, and the setting id is the current search radius written
      // as a decimal string.
      intersection.put(Keys.MAX_RESULTS, "25");

      String settingId = String.valueOf(SearchSettings.getInstance()
          .getRadius());
      intersection.put(Keys.SETTING_ID, settingId);

      Request request = ServerApi.createRequest(intersection, this);

      resultsCommand = new RequestScreen(request);

      return resultsCommand;
    }

    // Any other state value yields null.
    return null;
  }

  /**
   * Builds the region menu item on first use from menuItems and selectedValue, with this command
   * as its selection listener; later calls reuse it, so its label and index change only through
   * onValueChanged.
   */
  private void addStateMenu(EditFieldScreen screen) {
    if (stateMenuScreen == null) {
      int selected = MenuHelper.indexOf(selectedValue, menuItems);

      ItemListAdapter adapter = new ItemListAdapter(menuItems, null);
      String label = adapter.getLabel(selected, null);

      BaseScreen menuScreen = new MenuScreenCommand();
      menuScreen
          .setStringProperty("selectedIndex", Integer.toString(selected));
      menuScreen.setProperty("menuListener", adapter);
      menuScreen.setProperty("selectionListener", this);

      stateMenuScreen = new MenuItem(label, menuScreen, 1, 1);
    }

    screen.addItem(stateMenuScreen);
  }

  public final void onValueChanged(Object value, int index) {
    Hashtable locationTitle = (Hashtable) value;

    Hashtable nv = (Hashtable) locationTitle.get(AddressKeys.NAME_KEY);

    String name = MenuHelper.getSelectedName(nv);

    if (name != null) {
      MenuHelper.saveSelectedName(name);
      selectedValue = name;
    }

    // State and country are taken from the name table even when no name was found, and
    // addressFlags are refreshed from it so later forms follow the newly chosen region.
    stateCode = (String) nv.get("state");
    countryCode = (String) nv.get("country");

    stateMenuScreen.setLabel(ListScreen2.titleFrom(locationTitle));
    
    addressFlags = MenuHelper.addressFlags(nv);

    BaseScreen menuScreen = (BaseScreen) stateMenuScreen.getTarget();
    menuScreen.setStringProperty("selectedIndex", String.valueOf(index));

    ScreenManager.goBack();
  }

  public final void onError(Throwable exception) {
    Diagnostics.getInstance().report(exception);
  }

  /**
   * Expects a Vector whose first element is a status table, followed by the matched locations;
   * e.g. [info, a, b] becomes [a, b] after the removal, size 2, so a results list is shown.
   */
  public final void onResponse(Object response) {
    resultsCommand.stop();

    Vector locations = (Vector) response;

    Hashtable info = (Hashtable) locations.elementAt(0);

    locations.removeElementAt(0);

    String status = (String) info.get(Keys.STATUS);

    // A missing status is treated as results.
    if (status == null) {
      status = Keys.STATUS_RESULTS;
    }

    if (status.equals(Keys.STATUS_RESULTS)) {

      if (locations.size() == 0) {
        throw new IllegalStateException(
            "results follow, but locations.size() is 0");
      }

      // The state tells which request answered: STATE_GOT_STREET1 for the address search,
      // STATE_GOT_LOCATION for the intersection request.
      if (state == STATE_GOT_STREET1) {
        if (locations.size() != 1) {
          showResults(locations, "resultStreet1", false);
        } else {
          // A single street-one match is taken directly; applyResult copies its address and the
          // command is pushed again to show the street-two form.
          Hashtable location = (Hashtable) locations.elementAt(0);

          FavoriteData data = new FavoriteData(location);

          ItemStyle screen = applyResult(data.toLocationSource());

          ScreenManager sm = ScreenManager.getInstance();
          sm.push(screen);
        }

      } else if (state == STATE_GOT_LOCATION) {
        if (locations.size() != 1) {
          showResults(locations, "resultStreet2", true);

        } else {
          Hashtable location = (Hashtable) locations.elementAt(0);

          // A single intersection is built with the second FavoriteData flag true and the default
          // source, as showResults does for the same step.
          FavoriteData data = new FavoriteData(location, true);
          data.setSource(FavoriteData.DEFAULT_SOURCE);

          Screen screen = new LocationDetail(data, LocationCommandNames.detailMenuKey);

          ScreenManager.showScreen(screen);
        }
      }

    } else if (status.equals(Keys.STATUS_NEED_CITY_ZIP)) {
      // Its select command is this command, and the new fields are kept in cityField and
      // postalCodeField for the STATE_GOT_STREET1 branch to read.
      EditFieldScreen screen = new EditFieldScreen();
      screen.setName("inputCityZip");

      screen.setSelectCommand(this);

      boolean zip = AddressFlags.hasPostal(addressFlags);
      // Here city holds the city-first flag, not a name. With city first, zip and city both
      // enabled and input mode 0, the labels are TXT_CITY then TXT_OR_ZIP; with postal first they
      // are TXT_ZIP then TXT_OR_CITY.
      boolean city = AddressFlags.cityFirst(addressFlags);
      
      if (AddressFlags.hasCity(addressFlags)) {

        cityField = EditField.create((!city && zip) ? Strings
            .getString("TXT_OR_CITY") : Strings.getString("TXT_CITY"),
            50);
      }

      if (zip) {
        // Only input mode 0 uses the zip wording; other modes use the postal-code wording.
        boolean us = PropertyStore.getIntProperty(
      		ConfigKeys.INPUT_MODE).intValue() == 0;

        String title;
        if (us) {
          title = (city && AddressFlags.hasCity(addressFlags)) ? 
          		Strings.getString("TXT_OR_ZIP") : 
          			Strings.getString("TXT_ZIP");
          
        } else {
          title = (city && AddressFlags.hasCity(addressFlags)) ? 
          		Strings.getString("TXT_OR_POSTAL_CODE")
              : Strings.getString("TXT_POSTAL_CODE");
        }

        postalCodeField = EditField.create(title, 50);
      }

      if (city) {
        if (cityField != null) {
          screen.appendField(cityField);
        }

        if (postalCodeField != null) {
          screen.appendField(postalCodeField);
        }

      } else {
        if (postalCodeField != null) {
          screen.appendField(postalCodeField);
        }

        if (cityField != null) {
          screen.appendField(cityField);
        }
      }

      ScreenManager.showScreen(screen);

    } else if (status.equals(Keys.STATUS_NO_RESULTS)) {
      ListScreen screen = new ListScreen(Strings
          .getString("TXT_NO_INTERSECTION_FOUND"), BaseScreen.BACK_COMMAND);
      screen.setKeyEnabled(true);
      ScreenManager.showScreen(screen);

    } else {
      // Any other status is reported through onError like a query failure.
      onError(new Exception("unknown query status [" + status + "]"));
    }
  }

  /**
   * Copies the matched street-one address into the fields the intersection request reads and moves
   * to STATE_GOT_STREET2. It returns this command, which onResponse pushes so that the next
   * createContentScreen call builds the street-two form.
   */
  private ItemStyle applyResult(LocationSource locationSource) {
    street1 = locationSource.getStreet1();
    city = locationSource.getCity();
    postalCode = locationSource.getPostalCode();
    stateCode = locationSource.getStateCode();
    countryCode = locationSource.getCountryCode();

    state = STATE_GOT_STREET2;

    ItemStyle screen = this;
    return screen;
  }

  /**
   * Wraps each location in a FavoriteData, setting the default source only for intersection
   * results. The list is shown through a ResultsListener that gets this command, under the given
   * screen name that onScreenShown later matches.
   */
  private void showResults(Vector locations, String name,
      boolean hasPhoneNumber) {

    Vector results = new Vector(locations.size());

    for (int i = 0, size = locations.size(); i < size; ++i) {
      Hashtable address = (Hashtable) locations.elementAt(i);

      FavoriteData data = new FavoriteData(address, hasPhoneNumber);

      if (hasPhoneNumber) {
        data.setSource(FavoriteData.DEFAULT_SOURCE);
      }

      results.addElement(data);
    }

    ResultsListener model = new ResultsListener(this, results,
        hasPhoneNumber);

    ListScreen2 screen = new ListScreen2(model, true, true, null);
    screen.setName(name);

    ScreenManager.showScreen(screen);
  }

  public final void onScreenHidden(Screen screen) {
  }

  /**
   * Maps the shown screen's name back to a state. The street-two results mean STATE_GOT_LOCATION,
   * while the street-one results, street-two form or city/zip form reset to STATE_GOT_STREET1 and
   * clear street1, city, postal code and that form's field. Unnamed screens are ignored.
   */
  public final void onScreenShown(Screen screen) {
    String name = screen.getName();

    if ((name == null) || (name.length() == 0)) {
      return;
    }

    if (name.equals("resultStreet2")) {
      state = STATE_GOT_LOCATION;
    } else if (name.equals("resultStreet1") || name.equals("inputStreet2")
        || name.equals("inputCityZip")) {

      state = STATE_GOT_STREET1;

      if (name.equals("inputCityZip")) {
        cityField = null;
        postalCodeField = null;
      } else if (name.equals("inputStreet2")) {
        street2Field = null;
      }

      street1 = null;
      city = null;
      postalCode = null;

    } else if (name.equals("inputStreet1")) {
      // Returning to the street-one form shows this command itself, with the state left as it was.
      ScreenManager.showScreen(this);
    }
  }

}
