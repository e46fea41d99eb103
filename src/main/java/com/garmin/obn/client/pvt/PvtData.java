package com.garmin.obn.client.pvt;

/**
 * Data object containing PVT information.
 * 
 * @see Pvt
 */
public final class PvtData {
    
    /** Latitude, longitude */
    public int coordinates[] = new int[2];

    /** Accuracy values */
    public int accuracies[] = new int[2];

    /** Heading, 32768 units per 180 degrees */
    public int heading;

    /** String representation of coordinates */
    public String[] coordinateStrings = new String[2];

    /** Altitude */
    public long altitude;

    /** GPS time stamp */
    public long timestamp;
}
