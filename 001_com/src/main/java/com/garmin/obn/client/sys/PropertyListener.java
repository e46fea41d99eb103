package com.garmin.obn.client.sys;

/**
 * Notified of changes to one property name, as registered through AppConfig.addListener.
 */
public interface PropertyListener {
	/**
	 * Called by AppConfig when an entry in an AppConfig changes.
	 * 
	 * @param e The PropertyEvent.
	 * @see AppConfig
	 */
    void onChange(PropertyEvent e);
}
