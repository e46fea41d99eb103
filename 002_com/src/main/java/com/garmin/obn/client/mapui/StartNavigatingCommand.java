/*
 * Starts navigation once a position fix is available, choosing among route comparison, direct
 * routing and status screens. createPage reads the fix status: 0 leads either to a routeCompare
 * server request, when nav mode is 3, or to createRouteToLocation; 100 to 108 other than 101 give
 * a cannot-navigate message; any other value gives an acquiring-satellites screen.
 * createRouteToLocation resolves the destination, derives a display name, passes the destination
 * to MapRenderer, builds the MapScreen, saves it in ViewNavMapCommand and clears the screen stack.
 * createNavigation lets package classes run that same routing path.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.LookupCommand;
import com.garmin.obn.client.ui.MenuUtil;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.locationui.LocationManager;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.subscription.SubscriptionCommand;
import com.garmin.obn.client.sys.EventLog;
import com.garmin.obn.client.sys.PropertyStore;

import java.util.Hashtable;

import unnamed.AddressKeys;
import unnamed.ApiRequest;
import unnamed.DeviceIds;
import unnamed.FavoriteData;
import unnamed.ItemStyle;
import unnamed.Keys;
import unnamed.MapRenderer;
import unnamed.MapScreen;
import unnamed.PropertyKeys;
import unnamed.ServerApi;
import unnamed.Strings;

/**
 * Initiates navigation. The location resulting in the detail page is
 * used as the destination.
 */
public class StartNavigatingCommand extends SubscriptionCommand
{
	private boolean navigating = false;

	/**
	 * Public Constructor for StartNavigatingCommand
	 *
	 * Calls the Command constructor.
	 */
	public StartNavigatingCommand()
    {
		// Name of the command (user visible)
		super(1, ItemStyle.MENU, 
				Strings.getString("TXT_START_NAVIGATING"));

		// Add required parameters
		attributes.put("latitude", "integer");
		attributes.put("longitude", "integer");
		attributes.put("name", "string");
	}

	/**
	 * {@inheritDoc}
	 */
	protected final Screen createPage()
	{
		// Check GPS before proceeding
		Screen result = null;
		// Status is read once, so every branch below sees the same value.
		int fixStatus = PvtService.getInstance().getStatus();

		DeviceIds.touch();
		
		// --------------------------------------
	    // (1) Knowns fix, proceed with navigation
	    // --------------------------------------
	    if (fixStatus == 0)
	    {
	        // Null-checked because the property may be unset; no value, or any mode other than 3,
	        // takes the direct routing path.
	        Integer mode = PropertyStore.getIntProperty(PropertyKeys.NAV_MODE); 

            // Check the nav mode before continuing
            if (mode != null && mode.intValue() == 3)
            {
                // Go autoplot
                FavoriteData toData = (FavoriteData) getProperty("locInfo");
                // Falls back to the last known location when no locInfo property was set.
                if (toData == null)
                {
                    toData = LocationManager.getLastLocation();
                }
                Hashtable params = new Hashtable();
                params.put(Keys.REQUEST_TYPE, "routeCompare");
                // Origin is the current position as text; destination is the chosen location's
                // latitude and longitude strings.
                params.put("olat", LocationManager.getLatitudeText());
                params.put("olon", LocationManager.getLongitudeText());
                params.put("dlat", toData.getLatitude());
                params.put("dlon", toData.getLongitude());
                // Hashtable.put throws NullPointerException on a null value, so every parameter
                // here, including the stored route preferences, must be present.
                params.put("routePreferences", PropertyStore.getProperty(PropertyKeys.ROUTE_PREFERENCES));
                
                // Construct the route compare lookup command
                RouteCompareListener listener = new RouteCompareListener(this, null);
                ApiRequest request = ServerApi.createRequest(params, listener); 
                LookupCommand command = new LookupCommand(request, Strings.getString("TXT_COMPARING_ROUTES"));
                // Set after construction because the listener is needed to build the request,
                // which the command in turn wraps.
                listener.lookupCommand = command;
                result = command;
                
            } else
            {   
                // Continue with normal navigation
                result = createRouteToLocation();
            }
	    }
        
	    // --------------------------------------------------------
        // (2) Does the fix status contain an error we can display?
        //     Tell the user the reason her GPS has stopped working.
        // --------------------------------------------------------
	    else if (fixStatus >= 100 && fixStatus <= 108 
	        && fixStatus != 101)
	    {
	        // Message is the cannot-navigate text, a space, then the reason for this status.
	        StringBuffer buffer = new StringBuffer(Strings.getString("TXT_CANNOT_NAVIGATE"));
	        buffer.append(' ');
	        
	        // Each admitted status maps to its own reason text; 105 and 107 both use the
	        // no-GPS-receiver text.
	        switch(fixStatus)
	        {
	            case 100:
	                buffer.append(Strings.getString("TXT_GPS_ACCESS_DISABLED"));
	                break;
	                
	            case 101:
	                buffer.append(Strings.getString("TXT_NEED_CLEAR_VIEW_OF_SKY"));
	                break;
	                
	            case 102:
	                buffer.append(Strings.getString("TXT_OUT_OF_NETWORK_COVERAGE"));
	                break;
	                
	            case 103:
	                buffer.append(Strings.getString("TXT_NETWORK_ACCESS_DISABLED"));
	                break;
	                
	            case 104:
	                buffer.append(Strings.getString("TXT_POWER_TOO_LOW"));
	                break;
	                
	            case 105:
	                buffer.append(Strings.getString("TXT_NO_GPS_RECEIVER_FOUND"));
	                break;
	                
	            case 106:
	                buffer.append(Strings.getString("TXT_GPS_CONNECTION_FAILED"));
	                break;
	                
	            case 107:
	                buffer.append(Strings.getString("TXT_NO_GPS_RECEIVER_FOUND"));
	                break;
	                
	            case 108:
	                buffer.append(Strings.getString("TXT_BT_DISABLED"));
	                break;
	                
	            default:
	                buffer.append(Strings.getString("TXT_INTERNAL_ERROR"));
	        }
	        // Shown with only a back command, so no navigation starts from this path.
	        result = new ListScreen(buffer.toString(), BaseScreen.BACK_COMMAND);
	    }
	    
        // Build the string to display for the acquiring page.  Append the reason
        // (if known) why we're in this state.
        else
        {
        	StringBuffer buffer = new StringBuffer(Strings.getString("TXT_ACQUIRING_SATELLITES"));
            // Any status outside 0 and the error range lands here; only 101 adds the
            // clear-view-of-sky note on a new line.
            if (fixStatus == 101)
            {
                buffer.append('\n');
                buffer.append(Strings.getString("TXT_NEED_CLEAR_VIEW_OF_SKY"));
            }
            result = new ListScreen(buffer.toString(), BaseScreen.BACK_COMMAND);
        }
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean isCacheable()
	{
	    return false;
	}

	/**
	 * Launches navigation to the location information
	 *
	 * @return the next screen to display
	 */
	private Screen createRouteToLocation()
	{
		// Same fallback as the compare path: the locInfo property, else the last location.
		FavoriteData locData = (FavoriteData) getProperty("locInfo");
		if (locData == null)
		{
		    locData = LocationManager.getLastLocation();
		}
		String locStr = locData.getLatitude();
		String lonStr = locData.getLongitude();
		String name = locData.getName();
		String desc = locData.getDescription();
		String type = locData.getType();

		// Destination-type locations get the generic destination text; an empty name takes the
		// first word of the location's own name and keeps it only if it parses as an integer, e.g.
		// "1200 Main St" gives "1200" and "Main St" gives the destination text, while an empty
		// location name leaves it empty; a non-empty name is kept and also becomes the
		// description.
		if (type.equals(FavoriteData.TYPE_DESTINATION))
		{
			name = Strings.getString("TXT_DESTINATION");
		}
		else if (name.equals(""))
		{
			name = locData.getLocation().getName();
			if (!name.equals(""))
			{
				int space = name.indexOf(' ');
				if (space >= 0)
				{
					name = name.substring(0, name.indexOf(' '));
				}
				try
				{
					Integer.parseInt(name);
				}
				catch (NumberFormatException e)
				{
					name = Strings.getString("TXT_DESTINATION");
				}
			}
		}
		else
		{
			desc = name;
		}

		// Convert lat/lon to integers
		int loc_lat = 0, loc_lon = 0;
		// A null string leaves that coordinate at 0; a non-numeric one makes parseInt throw
		// NumberFormatException.
		if (locStr != null)
		{
			loc_lat = Integer.parseInt(locStr);
		}
		if (lonStr != null)
		{
			loc_lon = Integer.parseInt(lonStr);
		}

		// Origin is LocationManager's current position; origin and destination are both written to
		// the event log.
		int fromLat = LocationManager.getLatitude();
		int fromLon = LocationManager.getLongitude();
		EventLog.getInstance().log("nav origin: " + fromLat + ", " + fromLon);
		EventLog.getInstance().log("nav dest: " + loc_lat + ", " + loc_lon);

		// The renderer gets the destination with the final name and description, and a new
		// MapScreen runs from origin to destination with the location's icon.
		MapRenderer.getInstance().setDestination(loc_lat, loc_lon, name, desc);
		MapScreen mapScreen = new MapScreen(fromLat, fromLon, loc_lat, loc_lon, locData.getIconId());
		MenuUtil.addMenu(mapScreen, AddressKeys.getString("menu.navigation_menu"));
		
		// Save reference for display later
		ViewNavMapCommand.setPage(mapScreen);
		// The chosen location becomes the last location, which later runs fall back to when
		// locInfo is absent.
		LocationManager.setLastLocation(locData);
		// Stack is cleared before the manager's last screen is displayed; the new map screen is
		// still returned to the caller.
		ScreenManager.clearStack();
		ScreenManager.displayScreen(ScreenManager.getInstance().getLastScreen());

		return mapScreen;
	}
	
	// Method Accessors
	static Screen createNavigation(StartNavigatingCommand command)     { return command.createRouteToLocation();         }
    
}
