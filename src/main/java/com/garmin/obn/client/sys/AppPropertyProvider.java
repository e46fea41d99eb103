package com.garmin.obn.client.sys;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * This class provides access to app properties. Values from the override
 * table take precedence over the properties returned by the MIDlet.
 * 
 */
public final class AppPropertyProvider {
	private MIDlet midlet;
	private Hashtable overrides;

	/**
	 * overrides must be non-null, since every lookup calls get on it.
	 */
	public AppPropertyProvider(final MIDlet midlet, final Hashtable overrides) {
		super();
		this.midlet = midlet;
		this.overrides = overrides;
	}

	/**
	 * Get a property, from the overrides if present, otherwise from the MIDlet.
	 * 
	 * @param propName The property to find.
	 */
	public final String getProperty(final String propName) {
		Object value = overrides.get(propName);
		// Non-string override entries are ignored and the lookup falls through to the MIDlet
		// attributes, which return null when absent.
		if (value instanceof String) {
			return (String) value;
		} 
		return midlet.getAppProperty(propName);
	}
}
