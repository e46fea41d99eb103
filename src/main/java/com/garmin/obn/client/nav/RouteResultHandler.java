package com.garmin.obn.client.nav;

import unnamed.ResultCallback;
import unnamed.TileData;

/**
 * This class maintains the state when returning results from route search
 */
public final class RouteResultHandler implements ResultCallback {

    public RouteResultHandler() {
    }

    public final void onError(Throwable t) {
    }

    public final void onSuccess(Object o) {
        // Results of any other type are ignored.
        if (o instanceof TileData) {
            // Setup the navigation to navigate to the retrieved location
            Nav nav = Nav.getInstance();
            // The stored destination becomes the end of the new route.
            nav.setRoute((TileData)o, nav.getDestination()[0], nav.getDestination()[1]);
            nav.onTrafficProbe();
        }
    }
}
