package com.garmin.obn.client.nav;

import unnamed.TileData;

/**
 * Receives notifications about a route.
 */
public interface RouteListener {
    
    /**
     * Called when a route has been successfully loaded.
     * 
     * @param route the route object 
     */
    public void onRouteReceived(TileData route);

    /**
     * Update the device's current location and heading.
     * 
     * @param x
     * @param y
     * @param heading
     */
    public void onPosition(int x, int y, int heading);
    
    /**
     * Update the progress towards loading the route.
     * 
     * @param progress the progress so far
     */
    public void onProgress(int progress);
    
    /**
     * Notification of distance ahead on the current street.
     * 
     * @param distance the distance
     */
    public void onDistance(int distance);
    
    /**
     * Notification of time remaining until arrival at the next maneuver.
     * 
     * @param milliseconds the remaining time
     */
    public void onTime(int milliseconds);
    
    /**
     * Notification from the route request of some IO failure.
     * 
     * @param code see {@link StatusException}.
     */
    public void onError(int code);
    
    /**
     * Notification that a request has been canceled.
     *
     */
    public void onCancel();
    
    
    public void onComplete();
    
    public void onSegmentChanged(int segmentIndex);
    
    public void onReroute();
    
    
}
