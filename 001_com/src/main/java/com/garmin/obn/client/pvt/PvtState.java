package com.garmin.obn.client.pvt;

/**
 * This structure describes the state of a <code>Pvt</code> object.
 * 
 */
public final class PvtState {
    /** latitude, longitude (the index of the latitude is 0, the longitude is 1) */
    public int[] coords = new int[2];
    /** valid with respect to {@link #coords} */
    public boolean valid = false;
    /** quality */
    public int quality;
    /** String representation of raw coordinates {@code Latitude, Longitude} */
    public String[] rawCoords = new String[2];
}
