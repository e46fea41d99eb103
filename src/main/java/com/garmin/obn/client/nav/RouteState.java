/*
 * Holds the current navigation state in package-private fields that other classes in the package
 * set directly. The public getters expose only three of these fields.
 */
package com.garmin.obn.client.nav;

import java.util.Vector;

/**
 * A navigation route.
 */
public final class RouteState {

    Maneuver leg;
    
    int distanceToNext;
    
    String nextRoadName;
    
    int speedLimit;
    int distanceToDest;
    int snappedBearing;

    /** The safety camera points as a list. */
    Vector cameraPoints;
    
    /** The maneuver data as a list. */
    Vector maneuvers;
    
    boolean suppressTurnSound;

    int snappedX;
    int snappedY;

    int segmentIndex;

    int maneuverIndex;

    int promptId;

    int duration;

    int segmentCount;

    int roadClass; 

    /**
     * Returns the duration field.
     */
    public final int getData() {
        return duration;                                       
    }

    /**
     * Returns the safety camera point list held in cameraPoints.
     */
    public final Vector getSegments() {
        return cameraPoints;                                           
    }

    public final Vector getManeuvers() {
        return maneuvers;                                          
    }
}
