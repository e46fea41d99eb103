package com.garmin.obn.client.nav;

import java.util.Vector;

/**
 * A navigation route.
 */
public final class RouteState {

    RouteLeg leg;
    
    int routeLength;
    
    String routeName;
    
    int totalTime;
    int totalDistance;
    int routeFlags;

    /** The segment drawing data as a list. */
    Vector segments;
    
    /** The maneuver data as a list. */
    Vector maneuvers;
    
    boolean complete;

    int legCount;

    int segmentIndex;

    int maneuverIndex;

    int recordCount;

    int duration;

    int segmentCount;

    int maneuverCount; 

    public final int getDuration() {
        return duration;                                       
    }

    /**
     * Returns the stored Vector itself, not a copy, so changes made through it alter this route.
     */
    public final Vector getSegments() {
        return segments;                                           
    }

    /**
     * Same as getSegments: the live maneuver list is returned, not a copy.
     */
    public final Vector getManeuvers() {
        return maneuvers;                                          
    }
}
