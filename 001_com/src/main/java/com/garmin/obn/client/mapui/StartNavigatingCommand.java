package com.garmin.obn.client.mapui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.PropertyCommand;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.locationui.CurrentLocation;
import com.garmin.obn.client.pvt.LastPositionStore;
import com.garmin.obn.client.pvt.PvtException;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Logger;

import java.util.Hashtable;

import unnamed.MenuDataBuilder;
import unnamed.SettingKeys;
import unnamed.ServerRequests;
import unnamed.PreferenceKeys;
import unnamed.PhoneDevice;
import unnamed.Navigator;
import unnamed.PlaceRecord;
import unnamed.Resources;
import unnamed.ResponseTask;
import unnamed.FlagSet;
import unnamed.MpmPage;
import unnamed.RecordCodec;

/**
 * Start navigating command.
 * <p>
 * If any argument of type <code>PlaceRecord</code> is specified in the named
 * argument <code>locInfo</code>, it is used to provide the position and the
 * name of the destination point. Otherwise, the current location is used.
 * </p>
 * <p>
 * If the route preference asks for a route comparison, a progress bar is shown
 * while the routes are compared on the server.
 * </p>
 * <p>
 * Once navigation is started, the user is presented with a page depending on
 * the bandwidth usage setting.
 * </p>
 * <p>
 * If the turn list is selected, the Start Navigating command returns the new
 * TurnsScreen and no map page is created.
 * </p>
 * <p>
 * Otherwise, a map page is returned.
 * </p>
 * <p>
 * The page shown once navigation is started is remembered so that
 * ViewNavMapCommand can return it later.
 * </p>
 */
public class StartNavigatingCommand extends BaseCommand {
    private boolean navigating = false;

    /**
     * Create a "Start Navigating" command without any argument. The current
     * location is used if no destination is given.
     */
    public StartNavigatingCommand() {
        super(Resources.translate("TXT_START_NAVIGATING"), FlagSet.FLAG_NONE);
        // Declares the named arguments this command accepts and their value types.
        commandDefs.put("latitude", "integer");
        commandDefs.put("longitude", "integer");
        commandDefs.put("name", "string");
    }

    /**
     * Gives classes in this package access to the private createNavigationPage.
     */
    static ListScreen createNavigationPageOf(StartNavigatingCommand aCommand) {
        return aCommand.createNavigationPage();
    }

    public final ListScreen createScreen() {
        ListScreen screen = null;
        SubscriptionManager subMgr = SubscriptionManager.getInstance();

        // The subscription check comes first; a refused customer sees the notice and gets null
        // without any position check.
        if (!subMgr.isAllowed(2)) {
            // Navigation not enabled for this customer. Display warning.
            subMgr.showRestrictedActivity();
            return screen;
        }

        int posError = LastPositionStore.getInstance().getPositionError();
        PhoneDevice.getInstance();
        // A position error of zero goes straight on to navigation.
        if (posError == 0) {
            Integer choice = AppConfig.getInteger(PreferenceKeys.routePreferencePref);
            if (choice != null) {
                if (choice.intValue() == 3) {
                    // Compare two preferences.
                    PlaceRecord p = (PlaceRecord) getObject("locInfo");
                    if (p == null) {
                        p = CurrentLocation.getLocationInfo();
                    }
                    Hashtable req = new Hashtable();
                    req.put(RecordCodec.activityTypeKey, "routeCompare");
                    req.put("olat", CurrentLocation.getCurrentLatText());
                    req.put("olon", CurrentLocation.getCurrentLonText());
                    req.put("dlat", p.getLatitude());
                    req.put("dlon", p.getLongitude());
                    req
                            .put("routePreferences", AppConfig
                                    .getProperty(PreferenceKeys.avoidancesPref));
                    RouteChoiceHandler handler = new RouteChoiceHandler(this, null);
                    ResponseTask task = ServerRequests.submitRequest(req, handler);
                    ProgressBar bar = new ProgressBar(task, Resources
                            .translate("TXT_COMPARING_ROUTES"));
                    // Set after construction because the bar needs the task, and the task needs
                    // the handler.
                    handler.progressBar = bar;
                    screen = bar;
                } else {
                    // Navigation allowed, we have a fix,
                    // and no route comparison is requested.
                    screen = createNavigationPage();
                }
            } else {
                screen = createNavigationPage();
            }
        } else if (PvtException.isKnownCode(posError) && (posError != 101)) {
            String errorMsg = Resources.translate("TXT_CANNOT_NAVIGATE");
            errorMsg = new PvtException(errorMsg, posError).getMessage();
            screen = new ScrollableList(errorMsg, backCommand);
        } else {
            StringBuffer buf = new StringBuffer(Resources.translate("TXT_ACQUIRING_SATELLITES"));
            if (posError == 101) {
                buf.append('\n');
                buf.append(Resources.translate("TXT_NEED_CLEAR_VIEW_OF_SKY"));
            }

            // Unknown codes and 101 show the wait message until a fix is available.
            screen = new ScrollableList(buf.toString(), backCommand);
        }
        return screen;
    }

    public final boolean isSpecial() {
        return false;
    }

    private ListScreen createNavigationPage() {
        PlaceRecord p = (PlaceRecord) getObject("locInfo");
        // With no destination given, the current location is used.
        if (p == null) {
            p = CurrentLocation.getLocationInfo();
        }

        String dLat = p.getLatitude();
        String dLon = p.getLongitude();
        String dName = p.getDisplayName();
        String addr = p.getStreet();
        String type = p.getLocationSource();
        // Intersections get a generic label. An empty display name takes the first word of the
        // address line if that word is numeric ("1200 Main St" gives "1200", "Main St" gives the
        // generic label) and stays empty if the address line is empty. Otherwise the display name
        // also replaces the street.
        if (type.equals(PlaceRecord.KIND_INTERSECTION)) {
            dName = Resources.translate("TXT_DESTINATION");
        } else if (dName.equals("")) {
            dName = p.getAddress().getAddressLine();
            if (!dName.equals("")) {
                int idx = dName.indexOf(' ');
                if (idx >= 0) {
                    dName = dName.substring(0, dName.indexOf(' '));
                }
                try {
                    Integer.parseInt(dName);
                } catch (NumberFormatException e) {
                    dName = Resources.translate("TXT_DESTINATION");
                }
            }
        } else {
            addr = dName;
        }
        // Missing coordinates become 0; a non-numeric value throws NumberFormatException.
        int d_lat = (dLat != null ? Integer.parseInt(dLat) : 0);
        int d_lon = (dLon != null ? Integer.parseInt(dLon) : 0);

        int o_lat = CurrentLocation.getCurrentLat();
        int o_lon = CurrentLocation.getCurrentLon();

        Logger.getInstance().info("nav origin: " + o_lat + ", " + o_lon);
        Logger.getInstance().info("nav dest: " + d_lat + ", " + d_lon);

        Navigator.getInstance().startNavigation(d_lat, d_lon, dName, addr);

        ListScreen page;
        ListScreen menu;
        Integer bwUsage = AppConfig.getIntegerOrDefault(SettingKeys.bandwidthUsageKey, 0);
        // Bit 0 selects the turn list over the map: a value of 3 gives turns, 2 gives the map.
        if ((bwUsage.intValue() & 1) != 0) {
            page = new TurnsScreen(true);
            menu = ((TurnsScreen) page).getObservers().createScreen();
        } else {
            page = new MpmPage(o_lat, o_lon, d_lat, d_lon, p.getLabel());
            menu = ((MpmPage) page).createNavigationMenu().createScreen();
            PropertyCommand.addItems(page, MenuDataBuilder.buildMenu("menu.navigation_menu"));
        }

        // Remembered so that ViewNavMapCommand can return this page until navigation stops.
        ViewNavMapCommand.setCurrentPage(page);
        CurrentLocation.setLocationInfo(p);

        // Earlier screens are dropped, leaving the navigation menu as the only stacked bar.
        ScreenManager.clearStack();
        ScreenManager.stackBar(menu);
        return page;
    }
}
