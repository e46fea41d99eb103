package com.garmin.obn.client.pvt;

import unnamed.ResultListener;

/**
 * The <code>Pvt</code> object is a repository for general information about the object's location. This information
 * includes principally the position but also whether or not the data is valid and the source of the data.
 * 
 */
public interface Pvt extends ResultListener {

    /**
     * Get the fix status of this transaction.
     * 
     * @return a status value
     */
    int getStatus();

    /**
     * Indicate whether the last value returned represents valid, locatable coordinates or not.
     * 
     * @return a boolean value indicating the validity of the {@link #getLatitude2()} and {@link #getLongitude2()} values
     */
    boolean isValid();

    /**
     * Get the latitude coordinate value.
     * 
     * @return an integer that represents the latitude value
     */
    int getLatitude2();

    /**
     * Get the longitude coordinate value.
     * 
     * @return an integer that represents the longitude value
     */
    int getLongitude2();

    /**
     * Get the quality of this fix.
     * 
     * @return an integer value describing the quality of the fix
     */
    int getQuality();

    /**
     * Add a listener to be notified upon changes to this object's underlying information.
     * 
     * @param pl
     *            a {@link PvtListener}
     */
    void addListener(PvtListener pl);

    /**
     * Remove a <code>PvtListener</code> object from this object's list of listeners.
     * 
     * 
     * @param pl
     *            a {@link PvtListener}
     */
    void removeListener(PvtListener pl);

    /**
     * Retrieve the type of provider.
     * 
     * @return an integer representing the provider
     */
    int getProvider();

    /**
     * Get a string describing the details of the underlying source.
     * 
     * @return a string
     */
    String getDescription();
}
