package com.garmin.obn.client.pvt;

/**
 * A class for keeping all the keys used by pvt package
 */
public final class PvtStorageKeys {

    /**
     * Storage key for last known position.
     */
    public static String storageKey = "LastKnownPosition";

}
