package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ConstrainedInputScreen;
import com.garmin.obn.client.ui.EditField;
import com.garmin.obn.client.ui.IntTriple;
import com.garmin.obn.client.ui.ItemSource;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuDrawing;
import com.garmin.obn.client.ui.MenuItem;
import com.garmin.obn.client.ui.MenuScreen;
import com.garmin.obn.client.ui.MenuScreenCommand;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.ScreenListener;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.ui.Widget;
import com.garmin.obn.client.locationui.CurrentLocation;
import com.garmin.obn.client.locationui.LocationActionMenu;
import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.SysModule;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.FlagSet;
import unnamed.MenuDataBuilder;
import unnamed.PlaceRecord;
import unnamed.PostalAddress;
import unnamed.PvtFlags;
import unnamed.RecordCodec;
import unnamed.Resources;
import unnamed.ResponseTask;
import unnamed.ResultListener;
import unnamed.ServerErrorException;
import unnamed.ServerRequests;
import unnamed.SettingKeys;

/** Search for addresses. Several bits of UI are created to get the
 *  user's input, and the appropriate network transaction is created
 *  and executed.
 *
 * <p>The results are in one of 4 states when they are received:
 *
 *<ul>
 * <li> exactly one result
 * <li> several results, shown in a list
 * <li> the server asks for more information; the input UI is shown
 *       again and the search is run again.
 * <li> no results
 *</ul>
 */
public class AddressQueryCommand extends BaseCommand
            implements ResultListener,
                       ScreenListener, ItemSource  {

    /**
     * Static, so the progress estimate for each lookup comes from the average and maximum
     * durations of earlier address lookups made by any instance.
     */
    private final static TimingStats timingStats = new TimingStats();

    private final String locationSource;

    private final PostalAddress address;

    public AddressQueryCommand() {
        this(PlaceRecord.KIND_POI, null);
    }

    protected AddressQueryCommand(String locationSource,
                               PostalAddress address) {
        super(Resources.translate("TXT_OK"), FlagSet.FLAG_NONE);
        this.locationSource = locationSource;
        this.address = address;
    }


    /** current stage in the process of gathering the address
     *  information.
     *  0 - first screen, with the region menu if the region is not known
     *  1 - city/zip screen
     *  2 - number/street screen
     *  3 - done with data input, doing query
     *  4 - query if a postal code was entered, else number/street
     */
    private int stage = 0;

    /** true if the region came from the command properties
     */
    private boolean regionKnown;

    /** available regions
     */
    private Vector regions;

    /** results of the last query
     */
    private Vector results;

    private String region;
    private String numberValue;
    private String streetValue;
    private String optionalCityValue;
    private String cityValue;
    private String postalValue;

    /** The state name to use for query purposes.
     */
    private String state;

    /** The country-name to use for query purposes.
     */
    private String country;

    /** set by #createScreen for use in determining
     *  the address format.
     */
    private int formatCode;

    private boolean pendingClear;

    private MenuItem menuItem;

    private EditField numberField;
    private EditField streetField;
    private EditField optionalCityField;
    private EditField cityField;
    private EditField postalField;

    private ProgressBar progressBar;

    /** Starts the address query with the entered values, or with
     *  the given address outside the address screens, and returns
     *  the progress screen.
     */
    private ListScreen buildLookupScreen() {
        boolean reasonable;
        String strNumber, strAddress, strLocality, strAdminArea, strPostalCode, strCountry;

        reasonable = PvtFlags.isBit200Clear(formatCode);

        // The current bar's title shows whether the lookup starts from one of the two input
        // screens. Anywhere else, the values come from address, so address must be non-null there.
        String cur = ScreenManager.getCurrentBar().getTitle();
        if ("com.garmin.obn.client.findui.address.cityzip".equals(cur) ||
            "com.garmin.obn.client.findui.address.numberstreet".equals(cur)) {

            strNumber = numberField == null
                ? null
                : numberField.toString();

            strAddress =
                streetField == null ? null : streetField.toString();

            // A field counts only when isReadOnly() returns true. The city field wins over the
            // optional city field.
            if (cityField != null && cityField.isReadOnly() ) {
                strLocality = cityField.toString();
            } else if (optionalCityField != null && optionalCityField.isReadOnly()) {
                strLocality = optionalCityField.toString();
                // the optional city is never sent as a strict match
                reasonable = false;
            } else {
                strLocality = null;
            }
            strPostalCode = postalField == null ? null : postalField.toString();

        } else {

            // Without a house number, this branch always ends in searchAddressNear.
            strNumber = null;
            strAddress = address.getStreetLine();
            strLocality = address.getCity();
            strPostalCode = address.getZip();
        }

        // Fills state or country from the region only when region resolution set neither.
        // usesStateField decides which one. Once set, the value stays for later lookups by this
        // command.
        if (state == null && country == null) {
            if (usesStateField()) {
                this.state = this.region;
            } else {
                this.country = this.region;
            }
        }

        strAdminArea = state;
        strCountry = country;

        // Only a null number selects the street-only searchAddressNear request. Otherwise the
        // number goes to search.
        ResponseTask task =
         (strNumber == null)
              ? ServerRequests.searchAddressNear(
                    this,
                    strAddress,
                    strAdminArea,
                    strLocality,
                    strPostalCode,
                    strCountry,
                    reasonable)
              : ServerRequests.search(
                    this,
                    strNumber,
                    strAddress,
                    strAdminArea,
                    strLocality,
                    strPostalCode,
                    strCountry,
                    reasonable);

        String title = Resources.translate("TXT_LOOKING_UP_ADDRESS");
        // Kept in a field so onResult2 can add the finished value to timingStats.
        progressBar = new ProgressBar(
            task, timingStats.getAverageTime(),
            timingStats.getMaxTime(), title);

        return progressBar;

    }

    /** Returns a screen used to get information from the user
     *  about the location he/she is searching for, or the
     *  progress screen once the input is done.
     *
     * @see #buildLookupScreen
     */
    public final ListScreen createScreen() {

        // Region resolution runs only while region is null. Later calls go straight to the stage
        // logic.
        if (region == null) {
            if (regions == null) {
                // Loaded on first use for the "menuDefSuffix" property and reused afterwards.
                regions = RegionUtil.searchRegions(getProperty("menuDefSuffix"));
            }

            if (address != null) {
                String r;
                String addressKey;
                if (usesStateField()) {
                    r = address.getState();
                    addressKey = "state";
                } else {
                    r = address.getCountryName();
                    addressKey = "country";
                }
                // updates country or state if address value present
                if (r != null && r.length() > 0) {
                    // found value
                    r = r.toLowerCase();
                    int idx = 0;
                    // i_aLate is the smallest offset at which r was found in a region code or name
                    // so far, and idx is the index of that region. For example, r found at offset
                    // 0 in one code beats offset 3 in another name.
                    int i_aLate = Integer.MAX_VALUE;
                    // Index of the first region matching the default region, or -1 if none
                    // matched.
                    int j = -1;
                    boolean found = false;
                    String def = resolveDefaultRegion();
                    // search surrogate key and names
                    for (int i = 0, n = regions.size(); i < n; i++) {
                        Hashtable vals = (Hashtable)regions.elementAt(i);
                        Hashtable args = (Hashtable)vals.get(MenuDataBuilder.argumentsKey);
                        String key = (String)args.get(addressKey);
                        String regionCode = (String)args.get("regionCode");
                        String name = (String)vals.get(MenuDataBuilder.textIdStringKey);
                        name = Resources.translate(name);
                        // exact match by key, regionCode or name
                        if (r.equalsIgnoreCase(key) ||
                            r.equalsIgnoreCase(regionCode) ||
                            r.equalsIgnoreCase(name)) {
                            region = RegionUtil.getRegionCode(args);
                            state = (String)args.get("state");
                            country = (String)args.get("country");
                            formatCode = RegionUtil.getAddrFormatCode(args);
                            found = true;
                            break; // found
                        }
                        String lowerCode = regionCode != null ? regionCode.toLowerCase() : null;
                        String lowerName = name != null ? name.toLowerCase() : null;
                        if (lowerCode != null && lowerCode.length() > 0) {
                            // match by regionCode
                            int aIdx = lowerCode.indexOf(r);
                            if (aIdx > -1) {
                                if (aIdx < i_aLate) {
                                    idx = i;
                                    i_aLate = aIdx;
                                }
                            }
                        }
                        if (lowerName != null && lowerName.length() > 0) {
                            // match by name
                            int bIdx = i != idx || i_aLate == Integer.MAX_VALUE ? lowerName.indexOf(r) : -1;
                            if (bIdx > -1) {
                                if (bIdx < i_aLate) {
                                    idx = i;
                                    i_aLate = bIdx;
                                }
                            }
                        }
                        // look for closest default estimate
                        if (idx == 0 && i_aLate == Integer.MAX_VALUE && j == -1) {
                            if (def != null && (
                                def.equalsIgnoreCase(key) ||
                                def.equalsIgnoreCase(lowerCode))) {
                                j = i;
                            }
                        }

                    }
                    if (!found) {
                        // if no good match is known then use default
                        if (idx == 0 && i_aLate == Integer.MAX_VALUE && j != -1) {
                            idx = j;
                        }
                        Hashtable vals = (Hashtable)regions.elementAt(idx);
                        Hashtable args = (Hashtable)vals.get(MenuDataBuilder.argumentsKey);
                        region = RegionUtil.getRegionCode(args);
                        state = (String)args.get("state");
                        country = (String)args.get("country");
                        formatCode = RegionUtil.getAddrFormatCode(args);
                    }
                } else {
                    // Without a state or country in the address, the region comes from the command
                    // properties. Only then, or with no region menu, is regionKnown true, which hides the menu.
                    region = RegionUtil.getRegionCode(getProperties());
                    if (region == null && regions != null) { // map sets without a region menu have none
                        region = RegionUtil.resolveStateArgument(regions);
                    } else {
                        regionKnown = true;
                    }

                    Hashtable args =
                        RegionUtil.findArgumentsByValue(region, regions);
                    if (args == null) {
                        args = getProperties();
                    }
                    state = (String)args.get("state");
                    country = (String)args.get("country");
                    formatCode = RegionUtil.getAddrFormatCode(args);
                }
            } else {
                region = RegionUtil.getRegionCode(getProperties());
                if (region == null && regions != null) { // map sets without a region menu have none
                    region = RegionUtil.resolveStateArgument(regions);
                } else {
                    regionKnown = true;
                }

                Hashtable args = RegionUtil.findArgumentsByValue(region, regions);
                if (args == null) {
                    args = getProperties();
                }
                state = (String)args.get("state");
                country = (String)args.get("country");
                formatCode = RegionUtil.getAddrFormatCode(args);
            }
        }

        // Stage 3 means input is complete, so every later call starts the lookup.
        if (stage == 3) {
            return buildLookupScreen();
        }

        if (stage == 4) {
            // skip directly to the query if a postal code was entered
            if (postalField != null && postalField.isReadOnly()) {
                return buildLookupScreen();
            }
            stage = 2; // for next time
        }

        ConstrainedInputScreen in = new ConstrainedInputScreen();
        in.setDoneCommand(this);

        if (stage == 0) {
            // present the standard address screen
            boolean s = PvtFlags.isBit1000Set(formatCode);
            // Without a known region, bit 1000 decides whether the region menu goes before or
            // after the address fields.
            if (((!regionKnown) & (!s))) {
                // region is not known, prompt with a menu, before
                // address input
                addSuggestionMenu(in);
            }

            // Bit 8 set puts city/zip first and street/number second. Otherwise street/number
            // comes first.
            if (PvtFlags.isBit8Set(formatCode)) {
                // present the postal address input
                addCityAndPostal(in);
            } else {
                // present the street address input
                addStreetAndNumber(in);
            }

            if ((!regionKnown) & (s)) {
                // region is not known, prompt with a menu, after
                // address input
                addSuggestionMenu(in);
            }

            // Registered only on the first screen. onExit removes it when the user backs out of
            // whichever screen came first.
            ScreenManager.addListener((ScreenListener)this);
        } else if (stage == 1) {
            addCityAndPostal(in);
        } else if (stage == 2) {
            addStreetAndNumber(in);
        }

        return in;
    }

    private void addCityAndPostal(ConstrainedInputScreen in) {
        // create the edit fields, add them to the screen.
        // set the current values of the edit field.
        boolean city = PvtFlags.isBit100Clear(formatCode);
        boolean postal = PvtFlags.isBit80Clear(formatCode);
        boolean predict = PvtFlags.isBit1Set(formatCode);

        if (city) {
            // The "or" label goes on whichever of the two fields comes second when both are shown.
            String cityStr = (!predict && postal) ? Resources
                    .translate("TXT_OR_CITY") : Resources
                    .translate("TXT_CITY");
            int w = ScreenManager.getScreenWidth();
            int h = MenuDrawing.getScreenHeight();
            cityField = EditField.create(cityStr, 50);
            cityField.setInputMode((byte) 1);
        }

        if (postal) {
            String t;
            // Map setting 0 uses ZIP labels and any other value uses postal-code labels. Setting 1
            // gives the postal field case mode 0, and others give mode 1.
            if (AppConfig.getInteger(SettingKeys.mapSetKey).intValue() == 0) {
                t = (predict && city) ? Resources
                        .translate("TXT_OR_ZIP") : Resources
                        .translate("TXT_ZIP");
            } else {
                t = (predict && city) ? Resources
                        .translate("TXT_OR_POSTAL_CODE") : Resources
                        .translate("TXT_POSTAL_CODE");
            }
            int w = ScreenManager.getScreenWidth();
            int h = MenuDrawing.getScreenHeight();
            postalField = EditField.create(t, 50);
            if (AppConfig.getInteger(SettingKeys.mapSetKey).intValue() == 1) {
                postalField.setCaseMode((byte) 0);
            } else {
                postalField.setCaseMode((byte) 1);
            }
        }

        if (predict) {
            // city before postal code
            if (city) {
                in.addField(cityField);
            }
            if (postal) {
                in.addField(postalField);
            }
        } else {
            if (postal) {
                in.addField(postalField);
            }
            if (city) {
                in.addField(cityField);
            }
        }

        // A saved value wins over the given address. An empty city from the address leaves the
        // field as it is.
        if (cityField != null) {
            if (this.cityValue != null) {
                cityField.setText(cityValue);
            } else if (address != null) {
                // if we have an address, set the text of the city field with it
                String t = address.getCity();
                if (t.length() > 0) {
                    cityField.setText(t);
                }
            }
        }

        if (postalField != null) {
            if (this.postalValue != null) {
                postalField.setText(postalValue);
            } else if (address != null) {
                // if we have an address, set the text of the zip field with it
                String t = address.getZip();
                if (t.length() > 0) {
                    postalField.setText(t);
                }
            }
        }

        // From the first screen, the next stage is 4 when bit 10 is set, which allows skipping the
        // street screen after a postal code. Otherwise it is 2. When this screen comes later, the
        // lookup follows.
        if (stage == 0) {
            stage = PvtFlags.isBit10Set(formatCode) ? 4 : 2;
        } else {
            stage = 3;
        }

        in.setTitle("com.garmin.obn.client.findui.address.cityzip");
    }

    private void addStreetAndNumber(ConstrainedInputScreen in) {
        String curStreet;

        int w = ScreenManager.getScreenWidth();
        int h = MenuDrawing.getScreenHeight();

        // A non-empty street line from the given address switches to a single combined street
        // field.
        curStreet = null;
        if (address != null) {
            String t = address.getStreetLine();
            if (t.length() != 0) {
                curStreet = t;
            }
        }

        // Separate number and street fields are used only when no street line is given and bit 800
        // is clear.
        if (curStreet == null &&
                !PvtFlags.isBit800Set(formatCode)) {
            // there isn't a given street address, ask for
            // the street and the number separately
            boolean street;
            boolean number;
            boolean numberReq;

            // When a postal code was entered for one of these four regions, a complete postcode
            // needs only the house number.
            if (postalField != null && postalField.isReadOnly()) {
                // special case for UK postcodes
                String region = this.region;
                if ("ENGLAND".equals(region) ||
                    "NORTHERN IRELAND".equals(region) ||
                    "SCOTLAND".equals(region) ||
                    "WALES".equals(region)) {
                    String p = postalField.toString();
                    // replace spaces with nothing ...
                    for (int i; (i = p.indexOf(' ')) >= 0;) {
                        p = p.substring(0, i) + p.substring(i + 1);
                    }
                    char[] chars = p.toCharArray();
                    boolean validPostcode = false;
                    // determine if this is a good postal code
                    switch (chars.length) {
                    case 5:
                        validPostcode = isAlpha(chars[0]) &&
                            Character.isDigit(chars[1]) &&
                            Character.isDigit(chars[2]) &&
                            isAlpha(chars[3]) &&
                            isAlpha(chars[4]);
                        break;
                    case 6:
                        validPostcode = (
                            isAlpha(chars[0]) &&
                            Character.isDigit(chars[3]) &&
                            isAlpha(chars[4]) &&
                            isAlpha(chars[5])) &&
                            ((Character.isDigit(chars[1]) &&
                            Character.isDigit(chars[2])) ||
                            (Character.isDigit(chars[1]) &&
                            isAlpha(chars[2])) ||
                            (isAlpha(chars[1]) &&
                            Character.isDigit(chars[2])));
                        break;
                    case 7:
                        validPostcode = isAlpha(chars[0])
                            && isAlpha(chars[1])
                            && Character.isDigit(chars[2])
                            && (isAlpha(chars[3]) ||
                                Character.isDigit(chars[3]))
                            && Character.isDigit(chars[4])
                            && isAlpha(chars[5])
                            && isAlpha(chars[6]);
                        break;
                    default:
                        validPostcode = false;
                        break;
                    }
                    if (validPostcode) {
                        // a full postcode only needs the number
                        number = true;
                        street = false;
                        numberReq = false;
                    } else {
                        // When numberReq (bit 20 set) is true, the number field is labelled and
                        // added as optional. Bit 40 clear shows the number field at all.
                        numberReq = PvtFlags.isBit20Set(formatCode);
                        number = PvtFlags.isBit40Clear(formatCode);
                        street = true;
                    }
                } else {
                    numberReq = PvtFlags.isBit20Set(formatCode);
                    number = PvtFlags.isBit40Clear(formatCode);
                    street = true;
                }
            } else {
                numberReq = PvtFlags.isBit20Set(formatCode);
                number = PvtFlags.isBit40Clear(formatCode);
                street = true;
            }

            if (number) {
                // show the number field.
                String f = numberReq
                    ? Resources.translate("TXT_NUMBER_OPTIONAL")
                    : Resources.translate("TXT_NUMBER");
                String s = f;
                numberField = EditField.create(s, 50);
                numberField.setCaseMode((byte) 1);
                numberField.setInputMode((byte) 0);
            }

            if (street) {
                streetField = EditField.create(Resources.translate("TXT_STREET"), 50);
                streetField.setInputMode((byte) 1);
            }

            // Bit 2 clear puts the number before the street, and set puts the street first. The
            // same bit picks the combined label's word order.
            if (PvtFlags.isBit2Clear(formatCode)) {
                if (number) {
                    if (numberReq) {
                        in.addOptionalField(numberField);
                    } else {
                        in.addRequiredField(numberField);
                    }
                }

                if (street) {
                    in.addRequiredField(streetField);
                }
            } else {
                if (street) {
                    in.addRequiredField(streetField);
                }
                if (number) {
                    if (numberReq) {
                        in.addOptionalField(numberField);
                    } else {
                        in.addRequiredField(numberField);
                    }
                }
            }
        } else {
            // a single field for street and number
            String s;
            if (PvtFlags.isBit2Clear(formatCode)) {
                s = Resources.translate("TXT_NUMBER_AND_STREET");
            } else {
                s = Resources.translate("TXT_STREET_AND_NUMBER");
            }

            streetField = EditField.create(s, 50);
            in.addRequiredField(streetField);
        }

        // The optional city, when read-only at lookup, is sent as the locality with strict
        // matching turned off.
        if (PvtFlags.isBit400Set(formatCode)) {
            String t = Resources.translate("TXT_CITY_OPTIONAL");
            optionalCityField = EditField.create(t, 50);
            optionalCityField.setInputMode((byte) 1);
            in.addOptionalField(optionalCityField);
        }

        // A saved street value wins over the street line from the given address.
        if (streetField != null) {
            if (this.streetValue != null) {
                streetField.setText(streetValue);
            } else if (curStreet != null) {
                streetField.setText(curStreet);
            }
        }
        if (numberField != null && this.numberValue != null) {
            numberField.setText(numberValue);
        }
        if (optionalCityField != null) {
            if (this.optionalCityValue != null) {
                optionalCityField.setText(optionalCityValue);
            } else if (address != null) {
                // if we have an address, set the text
                // of the city field with it
                String city = address.getCity();
                if (city.length() > 0) {
                    optionalCityField.setText(city);
                }
            }
        }

        // Street/number is always the last input screen, so the next createScreen starts the
        // lookup.
        stage = 3;
        in.setTitle("com.garmin.obn.client.findui.address.numberstreet");
    }

    /** Add a region menu-item to the screen.
     * The current region is selected in that menu.
     *
     *  @see #addCityAndPostal
     *  @see #addStreetAndNumber
     */
    private void addSuggestionMenu(ConstrainedInputScreen in) {
        // Built only once. The handler and the selected index reflect the region at first display,
        // and later screens reuse the same item.
        if (menuItem == null) {
            int s = RegionUtil.indexOfArgumentValue(region, regions);

            AddressSelectHandler h =
                new AddressSelectHandler(this, regions);

            String title = h.getItemText(null, s, null);
            BaseCommand cmd = new MenuScreenCommand();
            cmd.setProperty("selectedIndex", Integer.toString(s));
            // we don't recreate the menu once it's been shown.
            cmd.setObject("menuListener", h);

            menuItem = new MenuItem(title, cmd, 1, 1);
        }

        in.addOptionalItem(menuItem);
    }

    // Implementation of ResultListener
    public final void onError(Throwable t) {
        SysModule.getNavApp().reportError(t);
    }

    public final void onResult2(Object output) {
        // A timing sample is recorded only when this command started a progress bar.
        if (progressBar != null) {
            timingStats.addSample(progressBar.finishAndGetValue());
        }

        try {
            Vector resultSet = (Vector)output;
            // The first element is the status record and is removed so that only results remain.
            // An empty vector throws here, and the catch below reports it through onError.
            Hashtable record = (Hashtable)resultSet.elementAt(0);
            resultSet.removeElementAt(0);

            String queryStatus =
                (String)record.get(RecordCodec.queryStatusKey);

            // A missing status is treated as results following.
            if (queryStatus == null) {
                queryStatus = RecordCodec.resultsFollowKey;
            }

            if (queryStatus.equals(RecordCodec.resultsFollowKey)) {
                // if there are no records, we have a problem.
                if (resultSet.size() <= 0) {
                    throw new Exception("results follow, but resultSet.size() == 0");
                }
                // handle the results
                onFindAddressResults(resultSet);
            } else if (queryStatus.equals(RecordCodec.needMoreInfoKey)) {
                // The server wants to see us again with more data
                if (PvtFlags.isBit8Set(formatCode)) {
                    stage = 2;
                } else {
                    stage = 1;
                }
                // Navigate to the screen were this address query originated
                BaseCommand cmd = this;
                ScreenManager.getNavigator().navigateTo(cmd);
            } else if (queryStatus.equals("versionExpired")) {
                // our version has expired.
                throw new ServerErrorException(999);
            } else if (queryStatus.equals(RecordCodec.noResultsKey)) {
                ListScreen sc = onNoResults();
                ScreenManager.getNavigator().show(sc);
            } else {
                // what was the queryStatus ?
                onError(new Exception("unknown query status [" +
                            queryStatus + "]"));
            }
        } catch (Exception e) {
            onError(e);
        }
    }

    /** Builds the screen shown when the server can't find a
     *  location. Outside the address screens the search
     *  starts over from the first stage.
     */
    private ListScreen onNoResults() {
        String msg = Resources.translate("TXT_NO_ADDRESS_FOUND");
        String cur = ScreenManager.getCurrentBar().getTitle();
        FlagSet returnTo;
        // From an input screen, the message returns through backCommand. Elsewhere it returns to
        // this command restarted at stage 0.
        if ("com.garmin.obn.client.findui.address.numberstreet".equals(cur)||
            "com.garmin.obn.client.findui.address.cityzip".equals(cur)) {
            returnTo = backCommand;
        } else {
            this.stage = 0;
            returnTo = this;
        }
        ScrollableList list = new ScrollableList(msg, returnTo);
        list.setEnabled(false);
        return list;
    }

    /** If the user's query returns a single location that matches
     *  the search, show its details.
     *
     */
    protected void showLocation(PlaceRecord r) {
        try {
            ListScreen sc = new LocationActionMenu(r);
            ScreenManager.getNavigator().show(sc);
        } catch (Exception e) {
        }
    }

    /** Shows a single result directly, several results in a list.
     */
    private void onFindAddressResults(Vector results) {
        // Callers pass at least one record. Every record is tagged with locationSource before it
        // becomes a PlaceRecord.
        int size = results.size();
        if (size == 1) {
            // special case
            Hashtable ht = (Hashtable)results.elementAt(0);
            ht.put("locationSource", locationSource);
            showLocation(new PlaceRecord(ht));
        } else {
            Vector rv = new Vector();
            for (int i = 0; i < size; i++) {
                Hashtable ht = (Hashtable)results.elementAt(i);
                ht.put("locationSource", locationSource);
                rv.addElement(new PlaceRecord(ht));
            }
            // Kept for the ItemSource methods until the results screen exits.
            this.results = rv;
            MenuScreen sc = new MenuScreen(this, true, true, null);
            sc.setTitle("com.garmin.obn.client.findui.address.results");
            ScreenManager.pushBar(sc);
        }
    }

    // implementation of ScreenListener
    public final void onEnter(ListScreen screen) {
    }

    public final void onExit(ListScreen screen) {
        String tt = screen.getTitle();
        // Leaving the street screen discards its fields and saved values. With bit 8 set, the
        // stage goes back to what the city/zip screen set on the way forward. Otherwise the search
        // restarts and the listener is removed.
        if ("com.garmin.obn.client.findui.address.numberstreet".equals(tt)) {
            numberField = null;
            streetField = null;
            optionalCityField = null;

            numberValue = null;
            streetValue = null;
            optionalCityValue = null;

            if (PvtFlags.isBit8Set(formatCode)) {
                // back to city/zip from street/number
                stage = PvtFlags.isBit10Set(formatCode) ? 4 : 2;
            } else {
                // back to start
                stage = 0;
                ScreenManager.removeListener(this);
                pendingClear = false;
            }
        } else if ("com.garmin.obn.client.findui.address.cityzip".equals(tt)) {
            cityField = null;
            postalField = null;

            cityValue = null;
            postalValue = null;

            // With bit 8 set, the city/zip screen was first, so the search restarts. Otherwise the
            // street screen was already done and the stage returns to 3.
            if (PvtFlags.isBit8Set(formatCode)) {
                // back to start from city/zip
                stage = 0;
                ScreenManager.removeListener(this);
                pendingClear = false;
            } else {
                // back to street/number from city/zip
                stage = 3;
            }
        } else if ("com.garmin.obn.client.findui.address.results".equals(tt)) {
            this.results = null;
        }
    }

    /**
     * Map settings 0 and 3 use state names as the region, and all others use country names.
     */
    private static boolean usesStateField() {
        int map = AppConfig.getInteger(SettingKeys.mapSetKey);
        switch (map) {
            case 0:
            case 3:
                return true;
            default:
                return false;
        }
    }

    /** The last state is resolved in this order:
     *  <ol>
     *      <li> saved state
     *      <li> current location
     *  </ol>
     *
     */
    private static String resolveDefaultRegion() {
        // Any exception while loading the saved state is printed, and the current location name is
        // used instead.
        String last = null;
        try {
            last = RegionUtil.loadLastState();
            if (last != null) {
                return last;
            }
        } catch (Exception e) {
            final Exception t = e;
            t.printStackTrace();
        }
        return CurrentLocation.getResultName();
    }

    /**
     * True only for upper- or lower-case letters, so digits and spaces fail.
     */
    private static boolean isAlpha(char a) {
        return Character.isUpperCase(a) ||
                Character.isLowerCase(a);
    }

    // implementation of ItemSource

    public final Object getItemData(ScrollList list, int i) {
        return null;
    }

    public final String getItemText(ScrollList list,
                                    int index,
                                    IntTriple layout) {
        // Each result row has two lines: the street, then the address label.
        PlaceRecord r = (PlaceRecord)this.results.elementAt(index);
        StringBuffer sb = new StringBuffer(r.getStreet());
        sb.append('\n')
          .append(r.getAddressLabel());
        return sb.toString();
    }

    /**
     * Returns the number of results.
     */
    public final int getItemType(ScrollList list) {
        return results.size();

    }

    /**
     * Shows the selected result's details.
     */
    public final BaseCommand resolve(Widget w) {
        ScrollList l = (ScrollList)w;
        int i = l.getSelectedIndex();
        PlaceRecord r = (PlaceRecord)this.results.elementAt(i);
        showLocation(r);
        return null;
    }

}
