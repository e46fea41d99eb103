package com.garmin.obn.client.mapui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.pvt.PvtService;

import unnamed.ItemStyle;
import unnamed.MapData;
import unnamed.MapRenderer;
import unnamed.Strings;

/**
 * List of turns along a route.
 */
public class TurnListCommand extends BaseScreen
{
	private MapData route;
	
	private static MapData lastRoute;
	
	private MapRenderer navigator;

	public static boolean routeErrorShown = false;
	
	private boolean errorShown = false;
	/**
	 * Public Constructor for TurnListCommand
	 *
	 * Calls the Command constructor.
	 */
	public TurnListCommand()
    {
		// Name of the command (user visible)
		super(Strings.getString("TXT_VIEW_TURN_LIST_PAGE"),
			ItemStyle.MAP);
	}

	public final Screen createScreen()
	{
	    navigator = MapRenderer.getInstance();
	    route = navigator.getRoute();
		// Check gps before proceeding
		PvtService pvtsvc;
		String errMsg = null;
		if ((pvtsvc = PvtService.getInstance()) == null)
		{
			errMsg = "GPS ERROR";
		}
		else
		{
            MapRenderer nav = MapRenderer.getInstance();
			int status = pvtsvc.getStatus();
			switch (status)
			{
			case 0:
                if (nav.getRoute() != null && !nav.isRouteLoaded())
                {
                    errMsg = null;
                } else
                {
                    errMsg = Strings.getString("TXT_ROUTE_NOT_AVAILABLE");
                }

				break;
			case 1:
			case 100:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
				errMsg = Strings.getString("TXT_ROUTE_NOT_AVAILABLE");
				break;
			default:
				errMsg = Strings.getString("TXT_ROUTE_NOT_AVAILABLE");
				break;
			}
		}
		if (	route != lastRoute)
		{ // if route has changed, we need to show the user the route not available message
		    // we will either show the turn list or the message to the user, but not both
	        routeErrorShown = false;
		}
		if (errMsg == null && (route != null) 
		        && (navigator.getState() != 4)
		        && ! routeErrorShown
		        )
		{
		    lastRoute = route;
	        errorShown = false;			
			return new TurnListScreen(route, navigator);
		}
        if (routeErrorShown && ! errorShown)
        {
            errMsg = Strings.getString("TXT_ROUTE_NOT_AVAILABLE");
            Screen listScreen = new ListScreen(errMsg, 
                    5, null, true);
            errorShown = true;
            return listScreen;
            
        }
        // if the current route is equal to the last route and the last route was error we need to show a route not available
        errMsg = Strings.getString("TXT_ROUTE_NOT_AVAILABLE");
        Screen listScreen = new ListScreen(errMsg, 
                5, null, true);

		return listScreen;
	}
}
