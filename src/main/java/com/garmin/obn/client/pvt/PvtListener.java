package com.garmin.obn.client.pvt;

/**
 * A class that implements this interface can register to get PVT updates from
 * the <code>Pvt</code> object.
 * 
 * @see PvtService
 * @see PvtService#addListener(PvtListener)
 * @see PvtService#removeListener(PvtListener)
 */
public interface PvtListener {

    /** this is called when state changed */
    void onStateChanged(int state);

    /** this is called with updated PVT data */
    void paint(PvtService pvt);
}
