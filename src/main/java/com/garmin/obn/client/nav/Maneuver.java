package com.garmin.obn.client.nav;

import unnamed.FrameRecord;

/**
 * A single maneuver parsed from a route file.
 */
public final class Maneuver {
    
    /** The name from the primary name index. */
    private String roadName;
    
    /** The maneuver direction code. */
    private int maneuver;
    
    /** The name from the secondary name index. */
    private String exitSignText;
    
    /** The toward name. */
    private String towardName;
    
    /** The exit number. */
    private int exitNumber;

    /** The turn flags of this maneuver; the low five bits select the turn. */
    private int lengthMeters;
   
    /** The name of the next road. */
    private String nextRoad;

    /** Destination name for this maneuver */
    private String destination;

    /** The FrameRecord that originated this maneuver. */
    private FrameRecord source;

    /**
     * Index 0xffff means no name and yields null; every other index must lie inside names, or the
     * constructor throws ArrayIndexOutOfBoundsException. Unlike loadSounds, -1 is not treated as
     * absent here.
     */
    Maneuver(FrameRecord fr, String[] names) {
        roadName       = fr.getPrimaryNameIndex() == 0xffff ? null : names[fr.getPrimaryNameIndex()];
        exitSignText   = fr.getSecondaryNameIndex() == 0xffff ? null : names[fr.getSecondaryNameIndex()];
        towardName     = fr.getTowardNameIndex() == 0xffff ? null : names[fr.getTowardNameIndex()];
        nextRoad       = fr.getNextRoadIndex() == 0xffff ? null : names[fr.getNextRoadIndex()];
        destination    = fr.getDestinationIndex() == 0xffff ? null : names[fr.getDestinationIndex()];
        maneuver       = fr.getManeuverType();
        exitNumber     = fr.getExitNumber();
        lengthMeters   = fr.getFlags();
        // The record is kept so callers can read fields not copied into this leg.
        source = fr;
    }
    
    public final FrameRecord getSource() {
        return source;
    }
    
    public final String getRoadName() {
        return roadName;
    }
    
    public final int getManeuver() {
        return maneuver;
    }
    
    public final String getTowardName(){
        return towardName;
    }
    
    public final int getExitNumber() {
        return exitNumber;
    }
    
    public final String getExitSignText() {
        return exitSignText;
    }
    
    public final int getLength() {
        return lengthMeters;
    }
    
    public final String getNextRoad()
    {
        return nextRoad;
    }
    
    public final String getDestination() {
        return destination;
    }
}
