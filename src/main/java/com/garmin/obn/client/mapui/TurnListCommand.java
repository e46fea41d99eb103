/*
 * Builds the turn list for Nav's current route, or a paged message panel when none can be shown.
 * The list appears only when the receiver state is 0, a route exists, Nav is not rerouting, Nav's
 * state is not 4 and suppressRouteMessage is off. Otherwise the panel shows the
 * route-not-available text, or "GPS ERROR" when PvtService has no instance. The static lastRoute
 * and suppressRouteMessage are shared across instances, and a route other than the last one listed
 * clears the flag.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.nav.Nav;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.syspage.MenuItem;

import unnamed.TileData;

/**
 * Shows the turn list of the current route.
 */
public class TurnListCommand extends Page {
    private TileData route;
    private Nav nav;
    private static TileData lastRoute = null;
    /**
     * Public so that other code can set it; createScreen resets it whenever the route object
     * changes.
     */
    public  static boolean  suppressRouteMessage = false;

    /**
     * Per instance: records that the message panel was shown while suppression was on.
     */
    private boolean messageShown = false;

    /**
     * Constructor.
     */
    public TurnListCommand() {
        super( Resources.translate( "TXT_VIEW_TURN_LIST_PAGE" ), MenuItem.FLAG_SECONDARY );
    }

    /**
     * {@inheritDoc}
     */
    public final ContainerPanel createScreen() {
    	ContainerPanel pageMenu = null;
    	
        nav = Nav.getInstance();
        route = nav.getRoute();

        PvtService pvt    = null;
        String     message = null;

        pvt = PvtService.getInstance();

        if (pvt == null) {
            message = "GPS ERROR";
        } else {
            Nav  nav   = Nav.getInstance();
            int  state = pvt.getState();

            // Every state other than 0 gets the route-not-available text, so only state 0 can lead
            // to the turn list.
            switch (state ) {
                case 0:
                    if ((nav.getRoute() == null) || nav.isRerouting()) {
                        message = Resources.translate("TXT_ROUTE_NOT_AVAILABLE");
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
                    message = Resources.translate( "TXT_ROUTE_NOT_AVAILABLE" );
                    break;
                default:
                    message = Resources.translate( "TXT_ROUTE_NOT_AVAILABLE" );
                    break;
            }
        }

        // Routes are compared by identity, so any new route object lifts the suppression, even one
        // with the same turns.
        if( route != lastRoute ) {
            suppressRouteMessage = false;
        }

        if( (message == null) && route != null && nav.getState() != 4 
        		&& !suppressRouteMessage ) {
            // Remembers the listed route so that a later call can tell whether it changed.
            lastRoute = route;
            messageShown = false;
            pageMenu = new TurnListMenu( route, nav );
        } else {

            // Only show the message page once when the previous screen calls for it
            if( suppressRouteMessage && ! messageShown ) {
                // With no earlier message, for example when suppression alone blocked the list,
                // the generic route text is used.
                if( message == null ) {
                    message = Resources.translate( "TXT_ROUTE_NOT_AVAILABLE" );
                }
                pageMenu = new PagedListPanel( message, 5, null, true );
                messageShown = true;
            } else {
                if( message == null ) {
                    message = Resources.translate( "TXT_ROUTE_NOT_AVAILABLE" );
                }
                pageMenu = new PagedListPanel( message, 5, null, true );
            }
        }
        
        return pageMenu;
    }
}
