/*
 * Runs a multi-step address search. createCommand first resolves a region, either by matching the
 * current location against the region menu definitions or by taking a configured or default one.
 * It then builds edit-field screens for city/postal code and for street/number in the order the
 * region's address flags call for, advancing step each time, and finally returns a LookupCommand
 * that sends the server request. The reply arrives in onQueryResponse, which shows a single result
 * directly, lists several through the DataSource methods, or steps back so the user can refine the
 * address. onValueChanged rebuilds the form when another region is picked, carrying typed text
 * over in the saved fields, and onScreenShown resets fields and step when a form screen is shown
 * again; all of these callbacks read and write the same step, region and field state.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ItemFormat;
import com.garmin.obn.client.ui.ItemListAdapter;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.EditFieldScreen;
import com.garmin.obn.client.ui.ListScreen2;
import com.garmin.obn.client.ui.DataSource;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ValueChangeListener;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.ui.ScreenListener;
import com.garmin.obn.client.ui.Widget;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.MenuItem;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.EditField;
import com.garmin.obn.client.ui.LookupCommand;
import com.garmin.obn.client.ui.MenuScreenCommand;
import com.garmin.obn.client.ui.Display;
import com.garmin.obn.client.locationui.LocationDetail;
import com.garmin.obn.client.locationui.LocationManager;
import com.garmin.obn.client.sys.Diagnostics;
import com.garmin.obn.client.sys.PropertyStore;
import com.garmin.obn.client.subscription.SubscriptionCommand;

import java.util.Enumeration;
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
import unnamed.ServerApi;
import unnamed.Strings;
import unnamed.TransactionException;

/**
 * Address query tree
 */
public class AddressQueryCommand
    extends SubscriptionCommand
    implements QueryListener, DataSource,
               ValueChangeListener, ScreenListener
{
    /**
     * Tracks the max and average time for looking up addresses
     */
    private static final TimingStats timingStats = new TimingStats();

    /**
     * Where we are in the flow (0: first screen, 1: city/postal code,
     * 2: street, 3: searching, 4: searching if a postal code was entered,
     * street otherwise)
     */
    private int step;

    /**
     * Whether the region picker is left out
     */
    private boolean singleMatch;

    /**
     * Menu items (list of hashtables)
     */
    private Vector menuDefs;

    /**
     * FavoriteData entries built by onQueryResponse when more than one address matches; getItem,
     * getLabel, getCount and getMenuScreen read from it while the results list is displayed.
     */
    private Vector results;

    /**
     * Location source stored with each result
     */
    private final String locationSource;

    // capabilities of the region
    private String selectedRegion;
    /**
     * Taken from the chosen region's lookup table; buildLookupCommand fills one of state or
     * country from selectedRegion when both are null.
     */
    private String state;
    private String country;
    /**
     * Flags decoded by AddressFlags that decide which fields appear, their order, whether a region
     * picker is offered and which step follows each form; onValueChanged compares them with the
     * new region's flags to decide whether the form must be rebuilt.
     */
    private int    addressFlags;

    // saved values from previous lookups (retained if region changes)
    private String savedNumber;
    /**
     * Text typed before a region change, used as field hints when the form is rebuilt; savedCity
     * belongs to the optional city field and savedCityName to the required city field.
     */
    private String savedStreet;
    private String savedCity;
    private String savedCityName;
    private String savedPostalCode;

    // current location, if available
    final private LocationSource locationInfo;

    private boolean pendingReset;

    /**
     * Region picker item, created once and then reused so its title and selected index persist
     * across rebuilds of the form.
     */
    private MenuItem menuCommand;
    /**
     * Each field is null whenever the current form does not show it; onValueChanged and
     * onScreenShown clear them so the next build creates fresh ones, and buildLookupCommand treats
     * a null field as no value.
     */
    private EditField numberField;
    private EditField streetField;
    private EditField optionalCityField;
    private EditField cityField;
    private EditField postalField;

    /**
     * Kept so that onQueryResponse can add this lookup's elapsed time to timingStats.
     */
    private LookupCommand lookupCommand;

    /**
     * With no location source, createCommand takes the region from the command's properties
     * instead of from the current location.
     */
    public AddressQueryCommand() {
        this(FavoriteData.SOURCE_FIND, null);
    }

    /**
     * locationInfo may be null; when it is set, its state or country drives region detection and
     * its street, city and postal code supply field hints.
     */
    protected AddressQueryCommand(String locationSource,
                                  LocationSource locationInfo) {
        super(0, ItemStyle.DEFAULT_TYPE, Strings.get("TXT_OK"));
        this.locationSource = locationSource;
        this.locationInfo = locationInfo;
    }

    /**
     * Collects the search terms and wraps the server request in a LookupCommand. On either form
     * screen the terms come from the edit fields; on any other screen they come from locationInfo.
     * The required city field takes precedence over the optional one.
     */
    private Screen buildLookupCommand() {
        String cityName;
        String streetName;
        String postalCode;
        String streetNumber;

        boolean canSearchOnly = AddressFlags.canSearchOnly(addressFlags);
        String screenID = ScreenManager.getCurrentScreen().getId();
        if("com.garmin.obn.client.findui.address.cityzip".equals(screenID) ||
           "com.garmin.obn.client.findui.address.numberstreet".equals(screenID))
        {
            streetNumber = (numberField == null) ? null : numberField.toString();
            streetName = (streetField == null) ? null : streetField.toString();
            if(cityField != null && cityField.hasText()) {
                cityName = cityField.toString();
            }
            else if(optionalCityField != null && optionalCityField.hasText()) {
                cityName = optionalCityField.toString();
                // A city typed into the optional field turns canSearchOnly off for this request.
                canSearchOnly = false;
            }
            else {
                cityName = null;
            }

            postalCode = (postalField == null) ? null : postalField.toString();
        }
        else {
            streetNumber = null;
            streetName = locationInfo.getStreet();
            cityName   = locationInfo.getCity();
            postalCode = locationInfo.getPostalCode();
        }

        // When the region supplied neither state nor country, selectedRegion is used as the state
        // in city-first formats and as the country otherwise; the assignment persists for later
        // lookups.
        if(state == null && country == null) {
            if(isCityFirst()) {
                state = selectedRegion;
            }
            else {
                country = selectedRegion;
            }
        }

        // search without a house number when none was entered
        Request cmd = (streetNumber == null)
            ? ServerApi.searchAddress(this, streetName, state, cityName, 
                                   postalCode, country, canSearchOnly)
            : ServerApi.search(this, streetNumber, streetName, state, cityName,
                                   postalCode, country, canSearchOnly);

        String title = Strings.get("TXT_LOOKING_UP_ADDRESS");

        // timingStats is static, so the expected and maximum times shown come from every earlier
        // lookup in any instance.
        lookupCommand = new LookupCommand(cmd, timingStats.getAverageTime(),
                                          timingStats.getMaxTime(), title);
        return lookupCommand;
    }

    /**
     * Called every time this command runs. Region detection happens only while selectedRegion is
     * null; after that, step decides whether to search now or which form to build. Step 3 always
     * searches, step 4 searches only if a postal code was typed and otherwise falls back to the
     * street form at step 2.
     */
    protected final Screen createCommand() {
        if(selectedRegion == null) {
            if(menuDefs == null) {
                // Loaded once per instance under the "menuDefSuffix" property and reused for the
                // region picker.
                menuDefs = AddressKeysLookup.loadMenuDefs(getProperty("menuDefSuffix"));
            }

            if(locationInfo != null) {
                String currentRegion;
                String currentProp;
                // City-first formats match the location's state against the "state" lookup key;
                // other formats match its country against "country".
                if(isCityFirst()) {
                    currentProp = "state";
                    currentRegion = locationInfo.getState();
                }
                else {
                    currentProp = "country";
                    currentRegion = locationInfo.getCountry();
                }

                if(currentRegion != null && currentRegion.length() > 0) {
                    // Lowercased once because the partial-match tests below use indexOf against
                    // lowercased codes and names.
                    currentRegion = currentRegion.toLowerCase();
                    String defaultRegion = findDefaultRegion();

                    // defaultIndex -1 means no default candidate has been found; bestIndex 0
                    // together with bestPos MAX_VALUE means no partial match yet. A smaller
                    // bestPos means the location text appears earlier in that entry.
                    int defaultIndex = -1;
                    int matchIndex = 0;
                    int bestIndex = 0;
                    int bestPos = Integer.MAX_VALUE;

                    regionSearch: {
                        for(Enumeration e = menuDefs.elements();
                            e.hasMoreElements(); matchIndex++)
                        {
                            Hashtable menuDef = (Hashtable) e.nextElement();
                            Hashtable lookupTable;
                            lookupTable = (Hashtable) menuDef.get(AddressKeys.LOOKUP);

                            String keyValue  = (String) lookupTable.get(currentProp);
                            String regionKey = (String) lookupTable.get("regionCode");

                            String regionName = (String) menuDef.get(AddressKeys.NAME);
                            regionName = Strings.get(regionName);

                            // see if either the key or the DOC ID matches
                            if(currentRegion.equalsIgnoreCase(keyValue) ||
                               currentRegion.equalsIgnoreCase(regionKey) ||
                               currentRegion.equalsIgnoreCase(regionName))
                            {
                                // An exact match takes this entry, and the labelled break skips
                                // both the best-match fallback and the assignment after the loop.
                                selectedRegion = AddressKeysLookup.getRegion(lookupTable);
                                state       = (String) lookupTable.get("state");
                                country     = (String)  lookupTable.get("country");
                                addressFlags = AddressKeysLookup.getFlags(lookupTable);
                                break regionSearch;
                            }

                            // if no match yet, select the best match
                            if(regionKey != null) {
                                regionKey = regionKey.toLowerCase();
                            }

                            if(regionName != null) {
                                regionName = regionName.toLowerCase();
                            }

                            // For example, with location "york", a code "newyork" gives pos 3 and
                            // a code "yorkshire" gives pos 0, so the second entry wins whatever
                            // the menu order.
                            if(regionKey != null && regionKey.length() > 0) {
                                int pos = regionKey.indexOf(currentRegion);
                                if(pos > -1 && pos < bestPos) {
                                    bestIndex = matchIndex;
                                    bestPos = pos;
                                }
                            }

                            // The name is only tried when the key did not already make this entry
                            // the best.
                            if(regionName != null && regionName.length() > 0 &&
                               (bestIndex != matchIndex || bestPos == Integer.MAX_VALUE))
                            {
                                int pos = regionName.indexOf(currentRegion);
                                if(pos > -1 && pos < bestPos) {
                                    bestIndex = matchIndex;
                                    bestPos = pos;
                                }
                                else if(regionName.charAt(0) == currentRegion.charAt(0) &&
                                        bestPos == Integer.MAX_VALUE)
                                {
                                    // if no match yet, and they start with the same
                                    // char, then treat as the best match
                                    bestIndex = matchIndex;
                                    bestPos = Integer.MAX_VALUE-1;
                                }
                            }

                            // keep track of the default match if all else fails
                            if(bestIndex == 0 && bestPos == Integer.MAX_VALUE &&
                               defaultIndex == -1)
                            {
                                if(defaultRegion != null &&
                                   (  defaultRegion.equalsIgnoreCase(keyValue)
                                   || defaultRegion.equalsIgnoreCase(regionKey)))
                                {
                                    defaultIndex = matchIndex;
                                }
                            }
                        }

                        // fall back to the default match if nothing better was found
                        if(bestIndex == 0 && bestPos == Integer.MAX_VALUE &&
                           defaultIndex != -1)
                        {
                            bestIndex = defaultIndex;
                        }

                        Hashtable menuDef = (Hashtable) menuDefs.elementAt(bestIndex);
                        Hashtable lookupTable;
                        lookupTable = (Hashtable) menuDef.get(AddressKeys.LOOKUP);

                        selectedRegion = AddressKeysLookup.getRegion(lookupTable);
                        state       = (String) lookupTable.get("state");
                        country     = (String) lookupTable.get("country");
                        addressFlags = AddressKeysLookup.getFlags(lookupTable);
                    }
                }
                else {
                    // The location has no state or country, so the region comes from the command's
                    // properties; one menu definition means there is nothing to pick, so the
                    // picker is hidden.
                    selectedRegion = AddressKeysLookup.getRegion(getProperties());
                    if(menuDefs != null && menuDefs.size() == 1) {
                        singleMatch = true;
                    }

                    // If the properties give a region, or there are no menu definitions,
                    // singleMatch is also set and the picker is hidden.
                    if(selectedRegion == null && menuDefs != null) { // map sets without a region menu have none
                        selectedRegion = AddressKeysLookup.getDefaultRegion(menuDefs);
                    }
                    else {
                        singleMatch = true;
                    }

                    // Region details come from the matching menu definition, or from the
                    // properties when no definition names the region.
                    Hashtable singleDef = AddressKeysLookup.findMenuDef(selectedRegion, menuDefs);
                    if(singleDef == null) {
                        singleDef = getProperties();
                    }

                    state       = (String) singleDef.get("state");
                    country     = (String) singleDef.get("country");
                    addressFlags = AddressKeysLookup.getFlags(singleDef);
                }
            }
            else {
                // Same resolution as the branch above, used when no location source was given.
                selectedRegion = AddressKeysLookup.getRegion(getProperties());
                if(menuDefs != null && menuDefs.size() == 1) {
                    singleMatch = true;
                }

                if(selectedRegion == null && menuDefs != null) { // map sets without a region menu have none
                    selectedRegion = AddressKeysLookup.getDefaultRegion(menuDefs);
                }
                else {
                    singleMatch = true;
                }
                
                Hashtable singleDef = AddressKeysLookup.findMenuDef(selectedRegion, menuDefs);
                if(singleDef == null) {
                    singleDef = getProperties();
                }

                state       = (String) singleDef.get("state");
                country     = (String) singleDef.get("country");
                addressFlags = AddressKeysLookup.getFlags(singleDef);
            }
        }

        if(step == 3) {
            return buildLookupCommand();
        }

        // Step 4 follows the city form for regions that can search by postal code.
        if(step == 4) {
            if(postalField != null && postalField.hasText()) {
                return buildLookupCommand();
            }

            step = 2;
        }

        EditFieldScreen s = new EditFieldScreen();

        // The command itself is the select action, so confirming the form runs createCommand again
        // with the step that the field builders advanced.
        s.setSelectCommand(this);

        if(step == 0) {
            // The flags place the region picker before or after the address fields; it is left out
            // when singleMatch is set.
            boolean menuLast = AddressFlags.isRegionMenuLast(addressFlags);
            if(!singleMatch & !menuLast) {
                // set up region drop down picker
                addMenuField(s);
            }

            // set up City/State and address number/street fields
            if(AddressFlags.startsWithCity(addressFlags)) {
                addCityFields(s);
            }
            else {
                addStreetFields(s);
            }

            // add in the region selection menu, if necessary
            if(!singleMatch & menuLast) {
                addMenuField(s);
            }

            // Registered only when the first form is built; onScreenShown uses these events to
            // reset state when a form screen reappears.
            ScreenManager.addListener((ScreenListener) this);
        }
        else if(step == 1) {
            addCityFields(s);
        }
        else if(step == 2) {
            addStreetFields(s);
        }

        return s;
    }

    /**
     * Creates the city and/or postal fields the flags require, in city-first or postal-first
     * order, and advances step. When both fields appear, the second is titled as an alternative:
     * with city first the screen shows "City" and then the "or" postal title, and with postal
     * first the city gets the "or city" title.
     */
    private void addCityFields(EditFieldScreen s) {
        boolean requireCity   = AddressFlags.hasCity(addressFlags);
        boolean requirePostal = AddressFlags.hasPostalCode(addressFlags);
        boolean cityFirst     = AddressFlags.isCityBeforePostal(addressFlags);

        String cityTitle;
        String postalTitle;

        if(requireCity) {
            if(cityFirst || !requirePostal) {
                cityTitle = Strings.get("TXT_CITY");
            }
            else {
                cityTitle = Strings.get("TXT_OR_CITY");
            }
            cityField = EditField.create(cityTitle, 50);
            cityField.setAlignment((byte) 1);
        }

        if(requirePostal) {
            // ADDRESS_FORMAT 0 uses ZIP wording and any other value uses postal-code wording;
            // format 1 sets input mode 0 and every other format sets mode 1.
            if(PropertyStore.getInteger(ConfigKeys.ADDRESS_FORMAT).intValue() == 0) {
                postalTitle = cityFirst && requireCity
                    ? Strings.get("TXT_OR_ZIP")
                    : Strings.get("TXT_ZIP");
            }
            else {
                postalTitle = cityFirst && requireCity
                    ? Strings.get("TXT_OR_POSTAL_CODE")
                    : Strings.get("TXT_POSTAL_CODE");
            }
            postalField = EditField.create(postalTitle, 50);
            if(PropertyStore.getInteger(ConfigKeys.ADDRESS_FORMAT).intValue() == 1) {
                postalField.setInputMode((byte) 0);
            }
            else {
                postalField.setInputMode((byte) 1);
            }
        }

        if(cityFirst) {
            if(requireCity) {
                s.addItem(cityField);
            }
            if(requirePostal) {
                s.addItem(postalField);
            }
        }
        else {
            if(requirePostal) {
                s.addItem(postalField);
            }
            if(requireCity) {
                s.addItem(cityField);
            }
        }

        // default to last-selected value if available, system location otherwise
        if(cityField != null) {
            if(savedCityName != null) {
                cityField.setHint(savedCityName);
            }
            else if(locationInfo != null) {
                String current = locationInfo.getCity();
                if(current.length() > 0) {
                    cityField.setHint(current);
                }
            }
        }

        if(postalField != null) {
            if(savedPostalCode != null) {
                postalField.setHint(savedPostalCode);
            }
            else if(locationInfo != null) {
                String current = locationInfo.getPostalCode();
                if(current.length() > 0) {
                    postalField.setHint(current);
                }
            }
        }

        // From the first form the next step is 4 (postal search possible) or 2 (street form); when
        // this form was reached by refining, the next confirmation searches.
        if(step == 0) {
            step = AddressFlags.canSearchByPostalCode(addressFlags)
                ? 4 : 2; // street fields come next
        }
        else {
            step = 3; // go to results
        }

        s.setId("com.garmin.obn.client.findui.address.cityzip");
    }

    /**
     * Builds either separate number and street fields or one combined street-and-number field,
     * adds an optional city field if the flags allow one, sets hints and moves to step 3. Separate
     * fields are used only when the location gives no street and the flags do not ask for a
     * combined field; a known location street leads to the combined field with that street as its
     * hint.
     */
    private void addStreetFields(EditFieldScreen s) {
        boolean numberBeforeStreet;
        String  streetText = null;

        ScreenManager.refreshBackScreen();
        Display.repaint();

        // street of the current location, if any
        if(locationInfo != null) {
            streetText = locationInfo.getStreet();
            if(streetText.length() == 0) {
                streetText = null;
            }
        }

        if(streetText == null && !AddressFlags.hasCombinedStreetField(addressFlags)) {
            boolean optionalNumber;
            boolean useNumber;
            boolean useStreet;

            // Check to see if there is a user-entered UK postal code 
            // and set the fields accordingly
            if(postalField != null && postalField.hasText() &&
               ("ENGLAND".equals(selectedRegion) || 
                "NORTHERN IRELAND".equals(selectedRegion) ||
                "SCOTLAND".equals(selectedRegion) ||
                "WALES".equals(selectedRegion)))
            {
                String postStr = postalField.toString();
                int i;
                // Strip the spaces out of the string
                while((i = postStr.indexOf(' ')) >= 0) {
                    postStr = postStr.substring(0, i) + postStr.substring(i+1);
                }
                boolean usePost;
                char []chars = postStr.toCharArray();
                switch(chars.length) {
                case 5:
                    usePost = (isLetter(chars[0]) && 
                               Character.isDigit(chars[1]) &&
                               Character.isDigit(chars[2]) &&
                               isLetter(chars[3]) && isLetter(chars[4]));
                    break;
                case 6:
                    usePost = (isLetter(chars[0]) &&
                               (Character.isDigit(chars[1]) && 
                                Character.isDigit(chars[2]) ||
                                Character.isDigit(chars[1]) && 
                                isLetter(chars[2]) ||
                                isLetter(chars[1]) && 
                                Character.isDigit(chars[2])) &&
                               Character.isDigit(chars[3]) &&
                               isLetter(chars[4]) && isLetter(chars[5]));
                    break;
                case 7:
                    usePost = (isLetter(chars[0]) && isLetter(chars[1]) &&
                               Character.isDigit(chars[2]) &&
                               (isLetter(chars[3]) || 
                                Character.isDigit(chars[3])) &&
                               Character.isDigit(chars[4]) && 
                               isLetter(chars[5]) && isLetter(chars[6]));
                    break;
                default:
                    usePost = false;
                    break;
                }
                if(usePost) {
                    // full postcode entered: only ask for the number
                    useNumber = true;
                    optionalNumber = false;
                    useStreet = false;
                }
                else {
                    optionalNumber = AddressFlags.isNumberOptional(addressFlags);
                    useNumber = AddressFlags.hasNumber(addressFlags);
                    useStreet = true;
                }
            }
            else {
                optionalNumber = AddressFlags.isNumberOptional(addressFlags);
                useNumber = AddressFlags.hasNumber(addressFlags);
                useStreet = true;
            }

            // The title marks the number as optional when the flags say so.
            if(useNumber) {
                String title = Strings.get(optionalNumber 
                                                ? "TXT_NUMBER_OPTIONAL" 
                                                : "TXT_NUMBER");
                numberField = EditField.create(title, 50);
                numberField.setInputMode((byte) 1);
                numberField.setAlignment((byte) 0);
            }

            if(useStreet) {
                streetField = EditField.create(Strings.get("TXT_STREET"), 50);
                streetField.setAlignment((byte) 1);
            }

            numberBeforeStreet = AddressFlags.isNumberBeforeStreet(addressFlags);

            // The street is always a required item, while the number is added as optional or
            // required according to the flags.
            if(numberBeforeStreet) {
                if(useNumber) {
                    if(optionalNumber) {
                        s.addOptionalItem(numberField);
                    }
                    else {
                        s.addRequiredItem(numberField);
                    }
                }
                if(useStreet) {
                    s.addRequiredItem(streetField);
                }
            }
            else {
                if(useStreet) {
                    s.addRequiredItem(streetField);
                }
                if(useNumber) {
                    if(optionalNumber) {
                        s.addOptionalItem(numberField);
                    }
                    else {
                        s.addRequiredItem(numberField);
                    }
                }
            }
        }
        else {
            boolean numberFirst = AddressFlags.isNumberBeforeStreet(addressFlags);
            // The combined field's title follows the flags' number-before-street order.
            String title = Strings.get(numberFirst 
                                            ? "TXT_NUMBER_AND_STREET" 
                                            : "TXT_STREET_AND_NUMBER");
            streetField = EditField.create(title, 50);
            s.addRequiredItem(streetField);
        }

        if(AddressFlags.hasOptionalCity(addressFlags)) {
            // set up optional city so the user can force it to be shown
            optionalCityField =
                EditField.create(Strings.get("TXT_CITY_OPTIONAL"), 50);
            optionalCityField.setAlignment((byte) 1);
            s.addOptionalItem(optionalCityField);
        }

        // default to last-selected value if available, system location otherwise
        if(streetField != null) {
            if(savedStreet != null) {
                streetField.setHint(savedStreet);
            }
            else if(streetText != null) {
                // set to user's current location
                streetField.setHint(streetText);
            }
        }

        // The number field is only ever hinted from a saved value, never from the location.
        if(numberField != null && savedNumber != null) {
            numberField.setHint(savedNumber);
        }

        if(optionalCityField != null) {
            if(savedCity != null) {
                optionalCityField.setHint(savedCity);
            }
            else if(locationInfo != null) {
                String current = locationInfo.getCity();
                if(current.length() > 0) {
                    optionalCityField.setHint(current);
                }
            }
        }

        // Whichever form this is, the next confirmation performs the search.
        step = 3; // go to results
        s.setId("com.garmin.obn.client.findui.address.numberstreet");
    }

    /**
     * Builds the picker item on first use. Its MenuScreenCommand lists menuDefs through an
     * ItemListAdapter, preselects the current region's index and reports the user's choice to
     * onValueChanged through the selectionListener property.
     */
    private void addMenuField(EditFieldScreen s) {
        if(menuCommand == null) {
            int selectedIndex = AddressKeysLookup.indexOfRegion(selectedRegion, menuDefs);
            ItemListAdapter listAdapter = new ItemListAdapter(menuDefs, null);
            String title = listAdapter.getLabel(selectedIndex, null);
            BaseScreen cmd = new MenuScreenCommand();
            cmd.setStringProperty("selectedIndex", Integer.toString(selectedIndex));
            cmd.setProperty("menuListener", listAdapter);
            cmd.setProperty("selectionListener", this);
            menuCommand = new MenuItem(title, cmd, 1, 1);
        }
        s.addOptionalItem(menuCommand);
    }

    /**
     * A toggle menu item has changed selection
     */
    public final void onValueChanged(Object newData, int index) {
        // Process the selection, it has changed
        Hashtable m = (Hashtable) newData;
        // Applies a region picked in the menu. The region is saved so findDefaultRegion offers it
        // next time, and state and country are taken from the new entry even when it has no region
        // code. If the flags are unchanged only the menu screen closes; otherwise the form is
        // rebuilt for the new flags, keeping what was typed.
        Hashtable lookupTable = (Hashtable) m.get(AddressKeys.LOOKUP);
        String region = AddressKeysLookup.getRegion(lookupTable);
        if(region != null) {
            // remember the chosen region
            AddressKeysLookup.saveRegion(region);
            selectedRegion = region;
        }

        state = (String) lookupTable.get("state");
        country = (String) lookupTable.get("country");

        String title = ListScreen2.titleFrom(m);
        menuCommand.setTitle(title);
        BaseScreen menuCmd = (BaseScreen) menuCommand.getTarget();
        menuCmd.setStringProperty("selectedIndex", String.valueOf(index));

        int flags = AddressKeysLookup.getFlags(lookupTable);

        // Equal flags mean the same fields in the same order, so the open form can stay as it is.
        if(flags == addressFlags) {
            // flags haven't changed
            ScreenManager.popScreen();
            return;
        }

        // keep what has been entered so far

        String number = savedNumber;
        // Typed text takes precedence, and a field that is empty or absent keeps its earlier saved
        // value.
        if(numberField != null && numberField.hasText()) {
            number = numberField.toString();
        }

        String street = savedStreet;
        if(streetField != null && streetField.hasText()) {
            street = streetField.toString();
        }

        String city = savedCity;
        if(optionalCityField != null && optionalCityField.hasText()) {
            city = optionalCityField.toString();
        }

        String cityName = savedCityName;
        if(cityField != null && cityField.hasText()) {
            cityName = cityField.toString();
        }

        String postCode = savedPostalCode;
        if(postalField != null && postalField.hasText()) {
            postCode = postalField.toString();
        }

        // Two pops remove the menu screen and then the form, before runCommand pushes a newly
        // built form.
        ScreenManager.popScreen();                      // pop this screen
        ScreenManager.popScreen();                      // pop the edit field screen

        addressFlags = flags;
        numberField = null;
        streetField = null;
        cityField = null;
        postalField = null;
        optionalCityField = null;

        // save the fields, if they have been filled out
        savedNumber = number;
        savedStreet = street;
        savedCity = city;
        savedCityName = cityName;
        savedPostalCode = postCode;

        // rebuild the screen
        step = 0;
        // With step 0, createCommand builds the first form again under the new flags, and the
        // saved values reappear as hints.
        ScreenManager.getInstance().runCommand(this);
    }

    public final void onError(Throwable t) {
        // log the error
        Diagnostics.getInstance().log(t);
    }

    /**
     * content is a Vector whose first element is a Hashtable of status values, followed by the
     * result entries; the status entry is removed before the results are read. A missing status
     * counts as results. Every failure, including the exceptions thrown below, ends in onError,
     * which only logs it.
     */
    public final void onQueryResponse(Object content) {
        if(lookupCommand != null) {
            timingStats.addSample(lookupCommand.getElapsedTime());
        }

        try {
            // Query results
            Hashtable values;
            Vector resultSet  = (Vector) content;
            values            = (Hashtable) resultSet.elementAt(0);
            resultSet.removeElementAt(0);

            String  status = (String) values.get(Keys.STATUS);
            if(status == null) {
                status = Keys.STATUS_RESULTS;
            }

            if(status.equals(Keys.STATUS_RESULTS)) {
                if(resultSet.size() > 0) {
                    // possible results found
                    int size = resultSet.size();
                    if(size == 1)
                    {
                        // singleton list
                        // Show detail screen right away
                        Hashtable map = (Hashtable) resultSet.elementAt(0);
                        // Each result records where it was found, as configured in the
                        // constructor.
                        map.put("locationSource", locationSource);
                        showResult(new FavoriteData(map));
                    }
                    else {
                        // Show ListScreen2 for more than one item
                        // Create disambiguation list
                        Vector disambiguationVector = new Vector();
                        for(int i=0; i<size; i++) {
                            Hashtable map = (Hashtable) resultSet.elementAt(i);
                            map.put("locationSource", locationSource);
                            disambiguationVector.addElement(new FavoriteData(map));
                        }

                        results = disambiguationVector;

                        ListScreen2 screen;
                        // This object is the list's data source, so the DataSource methods below
                        // serve the rows from results.
                        screen = new ListScreen2(this,true,true, null);
                        screen.setId("com.garmin.obn.client.findui.address.results");
                        ScreenManager.push(screen);
                    }
                }
                else {
                    throw new Exception("results follow, but resultSet.size() == 0");
                }
            }
            else if(status.equals(Keys.STATUS_TOO_MANY)) {
                // too many sets, refine address

                // go back to the edit fields screen,
                // in the appropriate step
                if(AddressFlags.startsWithCity(addressFlags)) {
                    // Rerunning the command at step 2 builds the street form and at step 1 builds
                    // the city form; both then continue to step 3, so the refined address is
                    // searched next.
                    step = 2; // city/region found, back up to street/housenumber
                }
                else {
                    step = 1; // back up to city/region
                }

                // Show the edit fields screen for the appropriate step
                ScreenManager.getInstance().runCommand(this);
            }
            else if(status.equals("versionExpired")) {
                // This version of the client has expired
                throw new TransactionException(999);
            }
            else if(status.equals(Keys.STATUS_NO_RESULTS)) {
                // no results
                String title = Strings.get("TXT_NO_ADDRESS_FOUND");
                // From a form screen the left button returns to that form; from any other screen
                // it reruns this command, which now starts again at step 0.
                ItemStyle lbuttonAction = this;
                if(    "com.garmin.obn.client.findui.address.numberstreet".equals(ScreenManager.getCurrentScreen().getId())
                    || "com.garmin.obn.client.findui.address.cityzip".equals(ScreenManager.getCurrentScreen().getId()))
                {
                    lbuttonAction = BaseScreen.BACK_COMMAND;
                }
                else {
                    // Reset the address fields
                    step = 0;
                }

                ListScreen failScreen = new ListScreen(title,lbuttonAction);
                failScreen.setOkButtonVisible(false); // remove the OK button
                ScreenManager.getInstance().display(failScreen);
            }
            else {
                // unknown query result
                Exception e = new Exception("unknown query status [" + status + "]");
                onError(e);
            }
        }
        catch(Exception e) {
            onError(e);
        }
    }

    /**
     * Exceptions thrown while building or displaying the detail screen are swallowed, so a failure
     * shows nothing.
     */
    protected void showResult(FavoriteData favorite) {
        try {
            ScreenManager.getInstance().display(new LocationDetail(favorite));
        }
        catch(Exception e) {
            // Ignore any exceptions
        }
    }

    private static boolean isCityFirst() {
        // Formats 0 and 3 treat the region as a state, and every other format treats it as a
        // country.
        switch(PropertyStore.getInteger(ConfigKeys.ADDRESS_FORMAT).intValue()) {
        case 0:
        case 3:
            return true;
        default:
            return false;
        }
    }

    /**
     * Returns the region last picked in the menu; if none is saved, or reading it fails (the error
     * is printed and ignored), it returns the region of the current location.
     */
    private static String findDefaultRegion() {
        String defaultRegion = null;
        try {
            defaultRegion = AddressKeysLookup.getSavedRegion();
            if(defaultRegion != null) {
                return defaultRegion;
            }
        }
        catch(Exception ex) {
            // do not fail here
            ex.printStackTrace();
        }
        // No saved region.
        // Default to the current location so that something will be preselected.
        return LocationManager.getCurrentRegion();
    }

    /**
     * Test for upper or lower case letters only
     *
     * @param c   the character to test
     * @return a boolean if the character is a letter
     */
    private static boolean isLetter(char c) {
        // Unlike Character.isLetter, only cased letters count, so letters without case are
        // rejected in the postcode test.
        return (Character.isUpperCase(c) || Character.isLowerCase(c));
    }

    ////////////////////////////////////////////////////////////////
    //
    // Items in the disambiguation list
    //

    /**
     * Returns the result at the given index
     */
    public final Object getItem(int number) {
        return results.elementAt(number);
    }

    /**
     * Returns the value for the given number and format
     */
    public final Object getValue(ScrollList widget, int number, int col, int format) {
        // The list has no per-column values, so every cell returns null.
        return null;
    }

    /**
     * Returns the item label for the given number.
     */
    public final String getLabel(int number, ItemFormat fmt) {
        // Each row shows two lines: the result's name, then its address.
        FavoriteData favorite = (FavoriteData)results.elementAt(number);
        StringBuffer label = new StringBuffer(favorite.getName());
        label.append('\n');
        label.append(favorite.getAddress());
        return label.toString();
    }

    /* Returns the total number of items in this data source
     */
    public final int getCount() {
        return results.size();
    }

    /**
     * Shows the selected result.
     */
    public final BaseScreen getMenuScreen(Widget widget) {
        // Selecting a row opens the detail screen directly; returning null suppresses the default
        // menu screen.
        int number = ((ScrollList)widget).getSelectedRow();
        FavoriteData favorite = (FavoriteData)results.elementAt(number);
        showResult(favorite);
        return null; // don't want to use the default menu screen
    }

    public final void onScreenHidden(Screen screen) {
        // nothing to do
    }

    /**
     * Receives events for every screen and acts only on the form and results ids. When the street
     * form is shown, its fields and saved values are cleared; street-first regions restart at step
     * 0 by pushing this command, while city-first regions set step so the next run builds the
     * street form (4 or 2). The city form works the same way with the roles swapped, and
     * street-first regions go on to step 3.
     */
    public final void onScreenShown(Screen screen) {
        String screenId = screen.getId();
        if("com.garmin.obn.client.findui.address.numberstreet".equals(screenId)) {
            // clear out any previous data
            numberField = null;
            streetField = null;
            optionalCityField = null;
            savedNumber = null;
            savedStreet = null;
            savedCity = null;

            if(!AddressFlags.startsWithCity(addressFlags)){
                // Street then City fields
                step = 0;
                ScreenManager.push(this);
                pendingReset = false;
            }
            else {
                // City then Street fields
                if(AddressFlags.canSearchByPostalCode(addressFlags)) {
                    step = 4;
                }
                else {
                    step = 2;
                }
            }
        }
        else if("com.garmin.obn.client.findui.address.cityzip".equals(screenId)) {
            cityField = null;
            postalField = null;
            savedCityName = null;
            savedPostalCode = null;
            // clear out any previous data
            if(!AddressFlags.startsWithCity(addressFlags)){
                 // Street then City fields
                step = 3;
            }
            else {
                // City then Street fields
                step = 0;
                ScreenManager.push(this);
                pendingReset = false;
            }
        } else if("com.garmin.obn.client.findui.address.results".equals(screenId)) {
            results = null;
        }
    }
}
