/*
 * Chooses the panel for starting navigation from the state reported by PvtService. In state 0, a
 * route preference of 3 first sends a routeCompare query, and its RouteChoiceCallback can return
 * through startNavigationFor; any other preference goes straight to startNavigation. States 100 to
 * 108, except 101, give a cannot-navigate message, and every other state gives the
 * acquiring-satellites wait text. startNavigation takes the destination from locInfo or the
 * current location, hands it to Nav, builds the navigation map with its menu pages and resets the
 * page stack to the main menu.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageLoader;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.device.DeviceManager;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationManager;
import com.garmin.obn.client.nav.Nav;
import com.garmin.obn.client.nav.PreferenceKeys;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.subscription.SubscriptionCommand;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Hashtable;
import java.util.Vector;

import com.garmin.obn.client.sys.Logger;
import unnamed.MapNavigationPage;
import unnamed.MenuItemLoader;
import unnamed.Place;
import unnamed.RecordCodec;
import unnamed.ServerRequestTask;
import unnamed.ServerRequests;

/**
 * Starts navigating to the selected location.
 */
public class StartNavigatingCommand extends SubscriptionCommand {
    private boolean navigationStarted = false;

    /**
     * Construct the menu item.
     */
    public StartNavigatingCommand() {
    	// Registers the latitude, longitude and name properties with their value types, integer
    	// for the coordinates and string for the name.
    	super( 1, MenuItem.FLAG_EMPTY, Resources.translate( "TXT_START_NAVIGATING" ) );
        properties.put("latitude", "integer");
        properties.put("longitude", "integer");
        properties.put("name", "string");
    }
    
    /**
     * {@inheritDoc}
     */
    protected final ContainerPanel createSubscribedCommand() {
    	// Holds the panel chosen for the current receiver state.
    	ContainerPanel panel = null;
        PvtService pvt = PvtService.getInstance();
        int state = pvt.getState();
        DeviceManager.getInstance();

        if (state == 0) {
            Integer routePref = SystemProperties.getIntegerValue(PreferenceKeys.routePreferenceKey);

            // A missing preference falls through to direct navigation, the same as any value other
            // than 3.
            if (routePref != null) {
            	if (routePref.intValue() == 3) {
                    // With no locInfo, the current location is used, as in startNavigation.
                    Place destination = (Place) getObject("locInfo");
                    if (destination == null) {
                        destination = LocationManager.getCurrentLocation();
                    }
                    Hashtable query = new Hashtable();
                    query.put(RecordCodec.activityTypeKey, "routeCompare");
                    // The origin is the current position as text, and the destination uses the
                    // Place's lat/lon strings.
                    query.put("olat", LocationManager.getLatitudeText());
                    query.put("olon", LocationManager.getLongitudeText());
                    query.put("dlat", destination.getLat());
                    query.put("dlon", destination.getLon());
                    query.put("routePreferences", SystemProperties.getValue(PreferenceKeys.avoidancesKey));
                    // The callback keeps this command so it can later start navigation on it
                    // through startNavigationFor.
                    RouteChoiceCallback callback = new RouteChoiceCallback(this, null);
                    ServerRequestTask task = ServerRequests.createQueryRequest(query, callback);
                    ProgressPage progress = new ProgressPage(task, Resources.translate("TXT_COMPARING_ROUTES"));
                    // The callback keeps the progress page it will act on when the reply arrives.
                    // That page is returned as this command's panel rather than shown here.
                    callback.progressPage = progress;
                    panel = progress;
	            } else {
	            	panel = startNavigation();
	            }
        	} else {
        		panel = startNavigation();
        	}
        } else if ((100 <= state) && (state <= 108) && (state != 101)) {
            // For example, state 104 builds the translated TXT_CANNOT_NAVIGATE text, then a space,
            // then the TXT_POWER_TOO_LOW text.
            StringBuffer reason = new StringBuffer(Resources.translate("TXT_CANNOT_NAVIGATE"));
            reason.append(' ');

            switch (state) {
            case 100:
                reason.append(Resources.translate("TXT_GPS_ACCESS_DISABLED"));
                break;

            case 101:
                reason.append(Resources.translate("TXT_NEED_CLEAR_VIEW_OF_SKY"));
                break;

            case 102:
                reason.append(Resources.translate("TXT_OUT_OF_NETWORK_COVERAGE"));
                break;

            case 103:
                reason.append(Resources.translate("TXT_NETWORK_ACCESS_DISABLED"));
                break;

            case 104:
                reason.append(Resources.translate("TXT_POWER_TOO_LOW"));
                break;

            case 105:
                reason.append(Resources.translate("TXT_NO_GPS_RECEIVER_FOUND"));
                break;
                
            case 106:
                reason.append(Resources.translate("TXT_GPS_CONNECTION_FAILED"));
                break;

            // States 105 and 107 produce the same no-receiver message.
            case 107:
                reason.append(Resources.translate("TXT_NO_GPS_RECEIVER_FOUND"));
                break;

            case 108:
                reason.append(Resources.translate("TXT_BT_DISABLED"));
                break;

            default:
                reason.append(Resources.translate("TXT_INTERNAL_ERROR"));
                break;
            }
            
            // The error message panel offers only the back command, so no navigation starts from
            // this state.
            panel = new PagedListPanel(reason.toString(), Page.BACK_COMMAND);
        } else {
        	StringBuffer waitReason = new StringBuffer(Resources.translate("TXT_ACQUIRING_SATELLITES"));

            // State 101 adds the clear-sky hint on a new line below the acquiring text.
            if (state == 101) {
                waitReason.append('\n').append(Resources.translate("TXT_NEED_CLEAR_VIEW_OF_SKY"));
            }

            // Every state outside 0 and the error range shows the wait message until a
            // position fix is available.
            panel = new PagedListPanel(waitReason.toString(), Page.BACK_COMMAND);
        }

        // Every branch assigns a panel, so a non-null panel is returned unless a call above
        // throws.
        return panel;
    }

    /**
     * The menu item is not closeable from the popup menu.
     *
     * @return Returns whether the page is closeable
     */
    public final boolean isCloseable() {
        return false;
    }

    /** 
     * Creates the navigation map, sets the destination and shows the map.
     */
    private ContainerPanel startNavigation() {
        Place dest;
        
        // Without a locInfo object, the current location becomes the destination.
        if ((dest = (Place) getObject("locInfo")) == null) {
        	dest = LocationManager.getCurrentLocation();
        }
        
        String dlat = dest.getLat();
        String dlon = dest.getLon();
        String destName = dest.getDisplayName();
        String tempName = dest.getAddress();
        String locSource = dest.getLocationSource();

        // Intersections always get the generic destination label. An empty display name falls back
        // to the first word of the house number, kept only if it parses as an integer: "12 B"
        // gives "12", while "12B" gives the generic label. An empty house number leaves the name
        // empty.
        if (locSource.equals(Place.INTERSECTION)) {
            destName = Resources.translate("TXT_DESTINATION");
        } else if (destName.equals("")) {
            destName = dest.getAddressInfo().getHouseNumber();

            if (!destName.equals("")) {
                int space = destName.indexOf(' ');

                if (space >= 0) {
                    destName = destName.substring(0, destName.indexOf(' '));
                }

                try {
                    Integer.parseInt(destName);
                } catch (NumberFormatException nfe) {
                    destName = Resources.translate("TXT_DESTINATION");
                }
            }
        } else {
            // When a display name is present, it replaces the address as the second name passed to
            // Nav.
            tempName = destName;
        }

        // A null coordinate string leaves 0. A non-numeric one throws NumberFormatException out of
        // this method.
        int latitude = 0;
        int longitude = 0;
        
        if (dlat != null) {
            latitude = Integer.parseInt(dlat);
        }

        if (dlon != null) {
            longitude = Integer.parseInt(dlon);
        }

        int latNav = LocationManager.getLatitude();
        int lonNav = LocationManager.getLongitude();

        Logger.getInstance().info("nav origin: " + latNav + ", " + lonNav);
        Logger.getInstance().info("nav dest: " + latitude + ", " + longitude);
        // The map runs from the current position to the destination and is titled with the Place's
        // title, not with destName.
        MapNavigationPage mapNav = new MapNavigationPage(latNav, lonNav, latitude, longitude, dest.getTitle());
        // The route is asked for once the map it is shown on is built: the reply's listeners use it.
        Nav.getInstance().setDestination(latitude, longitude, destName, tempName);

        // Loads the navigation menu definitions and attaches them as pages of the new map.
        Vector items = MenuItemLoader.buildMenuItems( "menu.navigation_menu" );
        PageLoader.addPages( mapNav, items );
        // Stored so that ViewNavMapCommand can show this same map later; StopNavigatingCommand
        // clears it.
        ViewNavMapCommand.setNavigationMap(mapNav);
        LocationManager.setCurrentLocation(dest);
        
        // Empties the stack and stacks the main menu, so the main menu is the one stacked page
        // beneath the returned map.
        PageManager.clearStack();
        PageManager.stackPage(PageManager.getNavApp().createMainMenu());
        
        return mapNav;
    }

    /**
     * Lets the route choice callback start navigation on the given command.
     */
    static ContainerPanel startNavigationFor(StartNavigatingCommand command) {
        // Runs the same path as a direct start, so both a comparison reply and a direct start end
        // in the same navigation setup.
        return command.startNavigation();
    }
}
