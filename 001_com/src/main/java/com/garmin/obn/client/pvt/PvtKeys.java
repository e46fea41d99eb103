package com.garmin.obn.client.pvt;

/**
 * This class simply holds keys that connote various settings used by objects in this package.
 * 
 */
public final class PvtKeys {
    
    /** The preferred implementation */
    public static String preferredImplKey = "Preferred-Pvt-Implementation";
    /** The name of the store holding the last known position. */
    public static String lastKnownPositionKey = "LastKnownPosition";
}
