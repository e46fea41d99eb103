/*
 * Builds, once, the list of setting definitions for the main settings page. Each definition pairs
 * a property key and a label key with either index-aligned arrays of allowed values and label
 * keys, or the class name of a command to open. System properties decide which optional entries
 * appear: the traffic and highway avoidances are dropped from the static arrays unless enabled,
 * the 3D map view is left out only when its option reads "false", and bandwidth appears only when
 * enabled. The built Vector is kept in a static field and returned on every later call.
 */
package com.garmin.obn.client.settingsui;

import java.util.Vector;

import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.nav.PreferenceKeys;
import com.garmin.obn.client.snd.SoundKeys;
import com.garmin.obn.client.sys.SystemProperties;

import unnamed.MapClassLoader;
import unnamed.SettingKeys;

/**
 * Used to get a set of menu items for the main settings page.
 */
public final class MainSettingsItems {
	/**
	 * One bit per POI category, 1 through 2048, so a selection can be held as a sum of the chosen
	 * masks; mask i is labelled by poiCategoryLabels[i].
	 */
	private static int[] poiCategoryMasks = {
		1,
		2,
		4,
		8,
		16,
		32,
		64,
		128,
		256,
		512,
		1024,
		2048,
	};
	
	private static String[] poiCategoryLabels = {
		"TXT_POI_ATTRACTIONS",
		"TXT_POI_AUTOSERVICES",
		"TXT_POI_BANK_ATM",
		"TXT_POI_COMMUNITY",
		"TXT_POI_ENTERTAINMENT",
		"TXT_POI_FOODNDRINK",
		"TXT_POI_FUEL",
		"TXT_POI_HOSPITAL",
		"TXT_POI_LODGING",
		"TXT_POI_RECREATION",
		"TXT_POI_SHOPPING",
		"TXT_POI_TRANSIT",
	};
	
	private static String[] cameraAlertLabels =
		{"TXT_CAMERA_ALERTS_OFF",
		 "TXT_CAMERA_ALERTS_ON_NO_AUDIO",
		 "TXT_CAMERA_ALERTS_ON_WITH_AUDIO"};
	
	/**
	 * Paired by index with cameraAlertLabels, so 0 is off, 1 is on without audio and 2 is on with
	 * audio.
	 */
	private static int[] cameraAlertValues =
		{0,
		 1,
		 2};
	

	/**
	 * Bit values paired by index with avoidanceLabels; removeAvoidance replaces both arrays with
	 * shorter copies.
	 */
	private static int[] avoidanceValues = 
		{1, 4,
		16, 32};
	private static String[] avoidanceLabels =
		{"TXT_AVOIDANCES_TRAFFIC", "TXT_AVOIDANCES_HIGHWAYS",
		"TXT_AVOIDANCES_TOLL_ROADS", "TXT_AVOIDANCES_FERRIES"};
	
	// color modes
	private static int[] colorModeValues = {
		0,
		1,
		2
	};
	private static String[] colorModeLabels = {// language specific
		"TXT_COLOR_MODE_DAY", "TXT_COLOR_MODE_NIGHT",
		"TXT_COLOR_MODE_AUTO"
	};
	
	/**
	 * The 3D set offers three map views and the other set two; each value array pairs by index
	 * with the label array of the same suffix.
	 */
	private static int[] mapViewValues3d =
		new int[] {0, 1,
		2};
	private static int[] mapViewValuesNo3d =
		new int[] {0, 1};
	// map orientation modes
	private static String[] mapViewLabels3d = {
		"TXT_MAP_VIEW_TRACK_UP", "TXT_MAP_VIEW_NORTH_UP",
		"TXT_MAP_VIEW_3D"};
	private static String[] mapViewLabelsNo3d = {
		"TXT_MAP_VIEW_TRACK_UP", "TXT_MAP_VIEW_NORTH_UP"};
		
	/**
	 * Value 2 is skipped, so index 2 holds 3, which pairs with the prompt label.
	 */
	private static int[] routePreferenceValues = {
		0,
		1,
		3
	};
	private static String[] routePreferenceLabels =
		{"TXT_ROUTE_PREFERENCE_FASTER_TIME",
		 "TXT_ROUTE_PREFERENCE_SHORTER_DISTANCE",					
		 "TXT_ROUTE_PREFERENCE_PROMPT"};
	private static int[] vehicleValues = {
		0,
		1};
	private static String[] vehicleLabels =
		{"TXT_VEHICLE_CAR",
		 "TXT_VEHICLE_PEDESTRIAN"};
	
	// bandwidth usage modes
	private static int[] bandwidthValues = {
		6,
		5};
	private static String[] bandwidthLabels = {// language specific
		"TXT_BANDWIDTH_HIGH", "TXT_BANDWIDTH_LOW"};
	private static int[] connValues = {2, 4}; // 2: BES, 4: BIS
	private static String[] connLabels = {
		"TXT_CONN_METHOD_BES",
		"TXT_CONN_METHOD_BIS"
	};
	/**
	 * Removes the entry whose label is the same String reference as label from both avoidance
	 * arrays and keeps the index pairing. For example, removing "TXT_AVOIDANCES_TRAFFIC" from {1,
	 * 4, 16, 32} leaves values {4, 16, 32} with their three labels.
	 */
	private static void removeAvoidance(String label) {
		// search and check the label availability
		boolean labelFound = false;
		for (int i=0; i<avoidanceLabels.length; i++) 
			if (avoidanceLabels[i] == label) {
				labelFound = true;
				break;
			}
		// Without this return the copy below would still shrink the arrays and drop the last
		// entry.
		if (!labelFound) return;
		int[] avoidanceValuesNew = new int[avoidanceValues.length-1];
		String[] avoidanceLabelsNew = new String[avoidanceValuesNew.length];
		// When j reaches the matching label, j moves past it and i-- cancels the loop's i++, so
		// the next source entry fills the same slot.
		for (int i=0, j=0; i<avoidanceValuesNew.length; i++) {
			if (avoidanceLabels[j] == label) {
				j++;
				i--;
				continue;
			}
			avoidanceValuesNew[i] = avoidanceValues[j];
			avoidanceLabelsNew[i] = avoidanceLabels[j++];
		}
		// The static arrays are replaced, so the removal lasts for the life of the class.
		avoidanceValues = avoidanceValuesNew;
		avoidanceLabels = avoidanceLabelsNew;
	}
	private static Vector cachedItems = null;
	/**
	 * Only the first call reads the system properties and trims the avoidance arrays. Later calls
	 * return the same Vector, so later property changes are not reflected in it.
	 */
	public static Vector getSettingsItems() {
		if (cachedItems == null) {
			Vector items = new Vector();
			// Traffic and highway avoidances count as supported only when their property reads
			// "true" in any letter case; a missing property defaults to "false".
			boolean isTrafficSupported = SystemProperties
					.getValueOrDefault("Use-Traffic", "false")
					.equalsIgnoreCase("true");
			boolean isHighwaysSupported = SystemProperties
					.getValueOrDefault("Use-Highways", "false")
					.equalsIgnoreCase("true");
			if (!isTrafficSupported) 
				removeAvoidance("TXT_AVOIDANCES_TRAFFIC");
			if (!isHighwaysSupported)
				removeAvoidance("TXT_AVOIDANCES_HIGHWAYS");
			// Avoidances
			items.addElement(new AppPropertyDef(
					PreferenceKeys.avoidancesKey,
					"TXT_AVOIDANCES", avoidanceValues, avoidanceLabels, true, false, false));
			// Camera Alerts
			items.addElement(new AppPropertyDef(
					PreferenceKeys.cameraAlertsKey,
					"TXT_CAMERA_ALERTS", cameraAlertValues, cameraAlertLabels, false, true, false));
			// POI Categories
			items.addElement(new AppPropertyDef(
					"Show-POIs",
					"TXT_POI_SETTING", poiCategoryMasks, poiCategoryLabels, true, false, false));
			// Route Preference
			items.addElement(new AppPropertyDef(
					PreferenceKeys.routePreferenceKey,
					"TXT_ROUTE_PREFERENCE", routePreferenceValues, routePreferenceLabels, false, false, false));
			// MapView
			if ("false".equals(SystemProperties.getValue(
					"Enable-Threed-Option"))) {
				// The map view without 3D is used only when the property is exactly "false"; a
				// missing property or any other value keeps the 3D option.
				items.addElement(new AppPropertyDef(
						MapClassLoader.mapViewName,
						"TXT_MAP_VIEW", mapViewValuesNo3d, mapViewLabelsNo3d, false, true, false));
			} else {
				items.addElement(new AppPropertyDef(
						MapClassLoader.mapViewName,
						"TXT_MAP_VIEW", mapViewValues3d, mapViewLabels3d, false, true, false));
			}
			// Volume
			items.addElement(new AppPropertyDef(
					SoundKeys.volumeKey, "TXT_VOLUME", "%", "com.garmin.obn.client.volumeui.VolumeCommand", true, false));
			// Color Mode, Day, Night, Auto
			items.addElement(new AppPropertyDef(
					SettingKeys.colorMode, 
					"TXT_COLOR_MODE", colorModeValues, colorModeLabels, false, true, false));
			// locale selection
			items.addElement(new AppPropertyDef(
					AppPropertyKeys.localeKey, "TXT_LOCALE", null,
					"com.garmin.obn.client.settingsui.LocaleSettingsMenuScreenCommand",
					false, true));
			// bandwidth usage
			String bandwidthSupported =
				SystemProperties.getValue("Enable-Bandwidth-Options");
			// Unlike the avoidance checks, this compare is case-sensitive, and a missing property
			// leaves the bandwidth item out.
			if (bandwidthSupported != null 
					&& bandwidthSupported.equals("true")) {
				items.addElement(new AppPropertyDef(SettingKeys.bandwidthUsage, 
					"TXT_BANDWIDTH", bandwidthValues, bandwidthLabels, false, true, false));
			}
			// Set Go Home Location
			items.addElement(new AppPropertyDef(
					"Set Home Location", "Set Home Location", null, "com.garmin.obn.client.findui.SetGoHomeCommand", false, true));
			// My Account (Subscription info)
			String settingText = Resources.translate("TXT_MY_ACCOUNT_TITLE");
			// For My Account, About and Help the translated text serves as both key and label, and
			// it is translated only once, when the list is first built.
			items.addElement(new AppPropertyDef(
					settingText, settingText, null, "com.garmin.obn.client.subscription.sensis.MyAccountCommand", false, true));
			// About
			settingText = Resources.translate("TXT_ABOUT");
			items.addElement(new AppPropertyDef(
					settingText, settingText, null, "com.garmin.obn.client.settingsui.AboutCommand", false, true));
			// Help
			settingText = Resources.translate("TXT_HELP");
			items.addElement(new AppPropertyDef(
					settingText, settingText, null, "com.garmin.obn.client.settingsui.SensisHelpCommand", false, true));
			cachedItems = items;
		}
		return cachedItems;
	}
}
