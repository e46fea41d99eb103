package com.garmin.obn.client.sys;

/**
 * Notified of changes to one property name, as registered through SystemProperties.addListener.
 */
public interface PropertyListener {
	/**
	 * Called by SystemProperties when an entry in an SystemProperties changes.
	 * 
	 * @param e The PropertyEvent.
	 * @see SystemProperties
	 */
    void onPropertyChanged(PropertyChange change);
}
