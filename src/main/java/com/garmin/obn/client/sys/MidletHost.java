package com.garmin.obn.client.sys;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * The running MIDlet as the modules see it: set on Platform by MIDPSystemManager.
 */
public interface MidletHost {

	/**
	 * Asks the device to handle the URL (browser, dialler).
	 */
	boolean platformRequest(String url) throws ConnectionNotFoundException;

	/**
	 * Stops all modules and ends the MIDlet.
	 */
	void shutdown();
}
