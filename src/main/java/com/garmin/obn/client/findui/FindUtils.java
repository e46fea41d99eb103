package com.garmin.obn.client.findui;

import com.garmin.obn.client.locationui.LocationCommands;
import com.garmin.obn.client.locationui.LocationManager;
import com.garmin.obn.client.sys.SystemProperties;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.MenuItemLoader;
import unnamed.SettingKeys;

/**
 * Utility functions for looking up region-dependent stuff.
 */
public final class FindUtils {

	private FindUtils() {
	}

	/**
	 * Load the menu items for the region-selection key of the current map set.
	 */
	public static final Vector findMenuItems(String query) {
		String prefix;
		// Map sets 5, 7 and any value above 12 have no selection key, and the method returns null
		// for them.
		switch (SystemProperties.getIntegerValue(SettingKeys.mapSet)) {
			case 0	: prefix = FindMenuKeys.stateSelection;	break;
			case 1	: prefix = FindMenuKeys.euroCountrySelection;	break;
			case 2	: prefix = FindMenuKeys.middleEastCountrySelection;	break;
			case 3	: prefix = FindMenuKeys.australianStateSelection;	break;
			case 4	: prefix = FindMenuKeys.southAfricanStateSelection;	break;
			case 6	: prefix = FindMenuKeys.brazilStateSelection;	break;
			case 8	: prefix = FindMenuKeys.argentinaStateSelection;	break;
			case 9	: prefix = FindMenuKeys.indonesiaProvinceSelection;	break;
			case 10	: prefix = FindMenuKeys.croatiaStateSelection;	break;
			case 11	: prefix = FindMenuKeys.southEastAsiaHongKongCountrySelection;	break;
			case 12	: prefix = FindMenuKeys.taiwanStateSelection;	break;
			default: prefix = null;
		}
		// A null query is treated as empty, so the bare prefix is loaded.
		return prefix == null ? null : MenuItemLoader.buildMenuItems(prefix.concat(query != null ? query : ""));
	}

	/**
	 * Get the region key of the current country, falling back to the
	 * first candidate when it is unknown or not among the candidates.
	 */
	public static String resolveCountry(final Vector candidates) {
		// The lookup order is the cached or stored country, then the current location name, then
		// the first candidate. Exceptions from the first source are printed and then ignored.
		String regionKey = null;
		try {
			regionKey = getCurrentCountry();
		} catch (Exception excp) {
			excp.printStackTrace();
		}
		if (regionKey == null) {
			regionKey = LocationManager.getLocationName();
		}
		if (regionKey == null || findEntry(regionKey, candidates) == null) {
			// The candidates must be non-empty here, or elementAt throws.
			regionKey = getRegionKey((Hashtable) ((Hashtable) candidates.elementAt(0)).get("commandArguments"));
		}
		return regionKey;
	}

	/**
	 * Returns the matching "commandArguments" table, not the candidate itself. Null arguments give
	 * null.
	 */
	public static Hashtable findEntry(String arg, Vector candidates) {
		if (arg == null || candidates == null) {
			return null;
		}
		for (int i = 0, len = candidates.size(); i < len; ++i) {
			Hashtable candidate = (Hashtable) candidates.elementAt(i);
			Hashtable cmdArgs = (Hashtable) candidate.get("commandArguments");
			String key = getRegionKey(cmdArgs);
			if (arg.equals(key)) {
				return cmdArgs;
			}
		}
		return null;
	}

	/**
	 * Unlike findEntry, this does not accept a null candidates vector.
	 */
	public static int indexOfEntry(String arg, final Vector candidates) {
		if (arg == null) {
			return -1;
		}
		for (int i = 0, len = candidates.size(); i < len; ++i) {
			Hashtable candidate = (Hashtable) candidates.elementAt(i);
			Hashtable cmdArgs = (Hashtable) candidate.get("commandArguments");
			String key = getRegionKey(cmdArgs);
			if (arg.equals(key)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A missing, empty or non-numeric code falls back to format 1.
	 */
	public static int parseAddrFormat(final Hashtable cmdArgs) {
		final String formatCode = (String) cmdArgs.get("addrFormatCode");
		if (formatCode != null && formatCode.length() != 0) {
			try {
				return Integer.parseInt(formatCode);
			} catch (NumberFormatException e) {
				// ignore
			}
		}
		return 1; // default address format
	}

	/**
	 * Returns the first of the country, state or region code entries
	 * found in the command arguments, or null if none is present.
	 */
	public static final String getRegionKey(final Hashtable cmdArgs) {
		// Precedence is country, then state, then regionCode. A table with both country and state
		// yields the country.
		String keyValue;
		
		keyValue = (String) cmdArgs.get("country");
		if (keyValue != null) return keyValue;

		keyValue = (String) cmdArgs.get("state");
		if (keyValue != null) return keyValue;
		
		keyValue = (String) cmdArgs.get("regionCode");
		if (keyValue != null) return keyValue;

		return null;
	}

	public static String getCurrentCountry() {
		// A null stored value is looked up again on every call until one is found.
		if (currentCountry == null) {
			currentCountry = LocationCommands.getLastSelectedState();
		}
		return currentCountry;
	}

	/**
	 * Sets the cache and also stores the value, so it survives for later getCurrentCountry loads.
	 */
	public static void setCurrentCountry(String state) {
		currentCountry = state;
		LocationCommands.setLastSelectedState(currentCountry);
	}
	
	/**
	 * The most recent selection of country/state, initially loaded
	 * from the last selected state that was stored.
	 */
	private static String currentCountry = null;
}
