/*
 * Walks the user through an intersection search as a small state machine kept in step. Each
 * createScreen call acts on the current step: 0 asks for the first street, 1 sends an address
 * search for it, 2 asks for the second street and 3 sends the intersection request. Because the
 * command sets itself as the done command of its input screens, finishing a screen hands control
 * back to it. Server replies arrive in onResult2, which moves to the next step, shows a pick list,
 * asks for city or zip, or reports no results. onExit matches the titles given to each screen to
 * rewind step and drop collected input when the user backs out.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ConstrainedInputScreen;
import com.garmin.obn.client.ui.EditField;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuDrawing;
import com.garmin.obn.client.ui.MenuItem;
import com.garmin.obn.client.ui.MenuScreen;
import com.garmin.obn.client.ui.MenuScreenCommand;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.ScreenListener;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.locationui.LocationActionMenu;
import com.garmin.obn.client.locationui.LocationCommandNames;
import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.SysModule;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.FlagSet;
import unnamed.Loadable;
import unnamed.PlaceRecord;
import unnamed.PostalAddress;
import unnamed.PvtFlags;
import unnamed.RecordCodec;
import unnamed.Resources;
import unnamed.ResultListener;
import unnamed.ServerRequests;
import unnamed.SettingKeys;

public class IntersectionsCommand extends BaseCommand implements ResultListener, ScreenListener {

    /**
     * Current stage, 0 to 3; createScreen returns null for any other value.
     */
    private int step = 0;

    private Vector menuDefs;
    private String menuKey;
    /**
     * True when the region came from the properties or no region menu was found; while false, the
     * first-street screen carries a state selection item from addStateMenu.
     */
    private boolean hasSavedMenu;

    private String streetName;

    private String cityName;

    private String zipCode;

    private String stateCode;

    private String countryCode;

    /**
     * Address format code from RegionUtil; its PvtFlags bits decide where the state item goes and
     * which of the city and zip fields are asked for, and in what order.
     */
    private int lookupType;

    private EditField street1Field;

    private EditField street2Field;

    private EditField cityField;

    private EditField zipField;

    private MenuItem stateMenu;

    /**
     * Kept so onResult2 can close the progress screen before acting on the reply.
     */
    private ProgressBar queryCommand;

    public IntersectionsCommand() {
        super(Resources.translate("TXT_OK"), FlagSet.FLAG_NONE);
    }

    public ListScreen createScreen() {
        // Region data is resolved only on the first call. Later calls keep menuKey, unless
        // resolution yielded null and a region menu exists.
        if (menuKey == null && !hasSavedMenu) {
            // The suffix comes from this command's own "menuDefSuffix" property.
            menuDefs = RegionUtil.searchRegions((String) getProperty("menuDefSuffix"));
            menuKey = RegionUtil.getRegionCode(getProperties());
            if (menuKey == null && menuDefs != null) { // map sets without a region menu have none
                menuKey = RegionUtil.resolveStateArgument(menuDefs);
            } else {
                // Reached both when the region code was given in the properties and when
                // searchRegions found no menu; either way no state item is added later.
                hasSavedMenu = true;
            }

            // When the region is not in the menu, state and country come from the properties.
            Hashtable stateArgs = RegionUtil.findArgumentsByValue(menuKey, menuDefs);
            if (stateArgs == null) {
                stateArgs = getProperties();
            }
            // These values are provisional; step 1 overwrites one of them with menuKey, depending
            // on the map set.
            stateCode = (String)stateArgs.get("state");
            countryCode = (String)stateArgs.get("country");
            // obtain the address format for current state/country.
            lookupType = RegionUtil.getAddrFormatCode(stateArgs);
        }
        if (step == 0) {

            // make sure we hear about screen removals
            ScreenManager.addListener(this);

            // prompt user for first street name component
            String address = Resources.translate("TXT_STREET1");
            ScreenManager.getScreenWidth();
            MenuDrawing.getScreenHeight();
            street1Field = EditField.create(address, 50);
            street1Field.setInputType((byte) 1);

            // create the input screen
            ConstrainedInputScreen screen = new ConstrainedInputScreen();

            // When this bit is set, the state item goes after the street field, otherwise before
            // it; only one of the two addStateMenu calls can run.
            boolean cityFirst = PvtFlags.isBit1000Set(lookupType);
            if (!hasSavedMenu && !cityFirst) {
                addStateMenu(screen);
            }

            screen.resolve(street1Field);

            if (!hasSavedMenu && cityFirst) {
                addStateMenu(screen);
            }

            // Finishing this screen runs this command again, and step 1 (set below) then sends the
            // street search.
            screen.setDoneCommand(this);
            // onExit matches this title to end the flow.
            screen.setTitle("inputStreet1");
            step = 1;
            return screen;
        } else if (step == 1) {
            // These fields exist only after the city/zip screen from onResult2 has been shown;
            // their text joins the retried search.
            if (cityField != null) {
                cityName = cityField.toString();
            }
            if (zipField != null) {
                zipCode = zipField.toString();
            }

            // try to make sure we use the correct country vs. state
            int mapSet = AppConfig.getInteger(SettingKeys.mapSetKey).intValue();
            // Example: map set 0 or 3 stores menuKey as stateCode, while map set 1 stores it as
            // countryCode, replacing the value read from stateArgs.
            boolean useCountry = mapSet != 0 && mapSet != 3;
            if (useCountry) {
                countryCode = menuKey;
            } else {
                stateCode = menuKey;
            }

            String street1 = street1Field.toString();
            // The reply comes back to onResult2 while step is still 1.
            Loadable loadable = ServerRequests.searchAddressSorted(this, street1, stateCode, cityName, zipCode, countryCode, true);
            queryCommand = new ProgressBar(loadable);
            return queryCommand;
        } else if (step == 2) {
            // create the input screen
            ConstrainedInputScreen screen = new ConstrainedInputScreen();

            // The field is reused when this step is reached again, so typed text survives; onExit
            // nulls it when the inputStreet2 screen is left, which forces a fresh field.
            if (street2Field == null) {
                // prompt user for 2nd street name component
                String address = Resources.translate("TXT_STREET2");
                ScreenManager.getScreenWidth();
                MenuDrawing.getScreenHeight();
                street2Field = EditField.create(address, 50);
                street2Field.setInputType((byte) 1);
            }

            screen.resolve(street2Field);
            // Set before returning, so the done command triggers the intersection request.
            step = 3;
            screen.setDoneCommand(this);
            screen.setTitle("inputStreet2");
            return screen;
        } else if (step == 3) {
            // build the intersection request from the collected input
            Hashtable props = new Hashtable();

            props.put(RecordCodec.activityTypeKey, RecordCodec.intersectionCmd);
            // streetName is the street of the matched first address stored by applyLocation, not
            // the raw text typed at step 0.
            props.put(RecordCodec.streetName1Key, streetName);
            props.put(RecordCodec.streetName2Key, street2Field.toString());

            // Optional parts are sent only when non-empty; null and "" values are left out of the
            // request.
            if (stateCode != null && !stateCode.equals("")) {
                props.put(RecordCodec.stateKey, stateCode);
            }

            if (cityName != null && !cityName.equals("")) {
                props.put(RecordCodec.cityKey, cityName);
            }

            if (zipCode != null && !zipCode.equals("")) {
                props.put(RecordCodec.zipKey, zipCode);
            }

            if (countryCode != null && !countryCode.equals("")) {
                props.put(RecordCodec.countryKey, countryCode);
            }

            // Caps the server reply at 25 records.
            props.put(RecordCodec.maxRecordNumKey, "25");

            props.put(RecordCodec.languageKey, ServerRequests.getClientId());

            // The reply returns to onResult2 with step 3.
            Loadable loadable = ServerRequests.submitRequest(props, this);
            queryCommand = new ProgressBar(loadable);

            return queryCommand;
        }

        return null;
    }

    /**
     * Builds the state selection item once and reuses it afterwards. Its index is menuKey's
     * position in menuDefs, and its listener gets this command and the menu definitions.
     */
    private void addStateMenu(ConstrainedInputScreen screen) {
        if (stateMenu == null){
            int idx = RegionUtil.indexOfArgumentValue(menuKey, menuDefs);
            IntersectionSelectHandler listener = new IntersectionSelectHandler(this, menuDefs);
            String label = listener.buildLabel(null, idx, null);

            MenuScreenCommand cmd = new MenuScreenCommand();
            // Passed as text so the menu it opens knows the current region's index.
            cmd.setProperty("selectedIndex", Integer.toString(idx));

            cmd.setObject("menuListener", listener);
            stateMenu = new MenuItem(label, cmd,
                    1, 1);
        }
        screen.addItem(stateMenu);
    }

    public void onError(Throwable e) {
        SysModule.getNavApp().showError(e);
    }

    /**
     * Handles replies to both requests; step tells which request the reply answers.
     */
    public void onResult2(Object response) {
        queryCommand.finishAndGetValue();
        Vector respVector = (Vector) response;
        Hashtable headers = (Hashtable) respVector.elementAt(0);
        // The first element is a header table; removing it leaves only location records in
        // respVector.
        respVector.removeElementAt(0);
        String status = (String) headers.get(RecordCodec.queryStatusKey);
        // if not found, assume everything OK
        if (status == null) {
            status = RecordCodec.resultsFollowKey;
        }

        // if results follow, then there are 1 or more records
        if (status.equals(RecordCodec.resultsFollowKey)) {
            // results announced but none delivered; shouldn't happen.
            if (respVector.size() == 0) {
                throw new IllegalStateException("results follow, but locations.size() is 0");
            } else if (step == 1) {
                // if > 1, this is a result state (list of addresses)
                if (respVector.size() != 1) {
                    // Several matches go to a pick list; its title lets onExit restore step 1 if
                    // the user backs out.
                    showResults(respVector, "resultStreet1", false);
                    return;
                }
                // else use the 1 address in the vector
                Hashtable location = (Hashtable) respVector.elementAt(0);
                // Built without the coordinate flag, since only the address is needed to go on.
                PlaceRecord locInfo = new PlaceRecord(location);

                // apply this location and continue with this command
                ScreenManager.getNavigator().navigate(applyLocation(locInfo.getAddress()));
            } else if (step == 3) {
                // if > 1, this is a result state (list of addresses)
                if (respVector.size() != 1) {
                    showResults(respVector, "resultStreet2", true);
                    return;
                }
                // else show the 1 address in the vector
                Hashtable location = (Hashtable) respVector.elementAt(0);
                // Intersection results are built with the coordinate flag and marked with the
                // intersection source.
                PlaceRecord locInfo = new PlaceRecord(location, true);
                locInfo.setLocationSource(PlaceRecord.KIND_INTERSECTION);
                LocationActionMenu locationActionMenu = new LocationActionMenu(locInfo,
                        LocationCommandNames.locationDetailMenuKey);
                // A single intersection goes straight to the location action menu.
                ScreenManager.pushBar(locationActionMenu);
            }
            return;
        }
        // results might need more info, to reduce the list.
        else if (status.equals(RecordCodec.needMoreInfoKey)) {
            // ask for more info by asking for the city or zip
            IntersectionsCommand cmd = this;

            // Step stays 1, so finishing this screen reruns the street search, with city and zip
            // read from the fields at the start of step 1.
            ConstrainedInputScreen screen = new ConstrainedInputScreen();

            screen.setTitle("inputCityZip");

            screen.setDoneCommand(cmd);
            // These three bits of lookupType decide which fields appear, their order and their
            // labels.
            boolean showZip = PvtFlags.isBit80Clear(lookupType);
            boolean cityFirst = PvtFlags.isBit1Set(lookupType);
            boolean cityOnly = PvtFlags.isBit100Clear(lookupType);

            if (cityOnly) {
                // Example: with zip shown and city not first, the city field comes second and gets
                // the "or city" label; otherwise it gets the plain city label.
                String address = !cityFirst && showZip ? Resources.translate("TXT_OR_CITY") : Resources
                        .translate("TXT_CITY");
                ScreenManager.getScreenWidth();
                MenuDrawing.getScreenHeight();
                cmd.cityField = EditField.create(address, 50);
            }
            if (showZip) {
                String address;
                // offer zip if needed
                boolean usePostal = !(AppConfig.getInteger(SettingKeys.mapSetKey).intValue() == 0);
                if (!usePostal) {
                    address = cityFirst && cityOnly ? Resources.translate("TXT_OR_ZIP") : Resources
                            .translate("TXT_ZIP");
                } else {
                    address = cityFirst && cityOnly ? Resources.translate("TXT_OR_POSTAL_CODE") : Resources
                            .translate("TXT_POSTAL_CODE");
                }
                ScreenManager.getScreenWidth();
                MenuDrawing.getScreenHeight();
                cmd.zipField = EditField.create(address, 50);
            }

            // add the fields in the order of the address format
            if (cityFirst) {
                // The fields are stored on the command so step 1 can read their text.
                if (cmd.cityField != null) {
                    screen.addField(cmd.cityField);
                }
                if (cmd.zipField != null) {
                    screen.addField(cmd.zipField);
                }
            } else {
                if (cmd.zipField != null) {
                    screen.addField(cmd.zipField);
                }
                if (cmd.cityField != null) {
                    screen.addField(cmd.cityField);
                }
            }
            ScreenManager.pushBar(screen);

            return;
        } else if (status.equals(RecordCodec.noResultsKey)) {
            // There are no matched names
            ScrollableList noResultsScreen = new ScrollableList("No results found", BaseCommand.backCommand);
            noResultsScreen.setAcceptsInput(true);
            ScreenManager.pushBar(noResultsScreen);
            return;
        } else {
            // Unknown status values go through the same error path as request failures.
            onError(new Exception("unknown query status [" + status + "]"));
        }
    }

    /**
     * Records the chosen first-street address and advances to step 2; returns this so the
     * navigator runs the command again for the second-street input.
     */
    private FlagSet applyLocation(PostalAddress addr) {
        streetName = addr.getStreet();
        cityName = addr.getCity();
        zipCode = addr.getZip();
        step = 2;
        return this;
    }

    /**
     * @param results
     *            Vector of Hashtables representing the list of addresses
     */
    private void showResults(Vector results, String cmdNext, boolean latlon) {
        // convert results into PlaceRecords:

        int count = results.size();
        // Each raw Hashtable becomes a PlaceRecord; with latlon true, as for step 3, each is also
        // marked with the intersection source.
        Vector places = new Vector(count);
        for (int i = 0; i < count; i++) {
            Hashtable location = (Hashtable) results.elementAt(i);
            PlaceRecord tmpInfo = new PlaceRecord(location, latlon);
            if (latlon) {
                tmpInfo.setLocationSource(PlaceRecord.KIND_INTERSECTION);
            }
            places.addElement(tmpInfo);
        }

        ResultListModel model = new ResultListModel(this, places, latlon);
        MenuScreen screen = new MenuScreen(model, true, true, null);
        // cmdNext is the title onExit uses to rewind.
        screen.setTitle(cmdNext);
        ScreenManager.pushBar(screen);
    }

    public void onEnter(ListScreen screen) {
        // ignore
    }

    /**
     * Screens without a title, or with a title not handled here, leave the state unchanged.
     */
    public void onExit(ListScreen screen) {
        String title = screen.getTitle();
        if (title == null || title.length() == 0) {
            return;
        }

        // Leaving the intersection pick list returns to step 3, so the next done on the
        // second-street screen sends the intersection request again.
        if (title.equals("resultStreet2")) {
            step = 3;
        } else if (title.equals("resultStreet1") || title.equals("inputStreet2") || title.equals("inputCityZip")) {
            // we might be coming in here after failing to do a city/zip lookup,
            // and
            // then backing up one screen
            step = 1;

            // Only the fields of the screen being left are discarded.
            if (title.equals("inputCityZip")) {
                cityField = null;
                zipField = null;
            } else if (title.equals("inputStreet2")) {
                street2Field = null;
            }

            // just in case we came in here from a failed stab at providing
            // city/zip...
            streetName = null;
            cityName = null;
            zipCode = null;
        } else if (title.equals("inputStreet1")) {
            // Leaving the first screen ends the flow, so the listener added at step 0 is removed.
            ScreenManager.removeListener(this);
        }
    }

}
