package com.garmin.obn.client.pvt;

/**
 * An object that wishes to consume positioning information typically adopts this inteface and implements the abstract
 * methods.
 * 
 */
public interface PvtListener {
    /**
     * Update the listener's state with respect to a {@link Pvt} object.
     * 
     * @param pvt
     *            a {@link Pvt} object that contains updated data
     */
    void onPvtUpdated(Pvt pvt);

    /**
     * Updated the status of the listener's PVT object
     * 
     * @param status
     *            the new status
     */
    void onStatusChanged(int status);
}
