/*
 * Builds, once, the list of unit settings for the units page: distance, temperature, time format
 * and decimal separator. Each entry pairs a property key and a label key with index-aligned arrays
 * of values and label keys, and the Vector is cached in a static field.
 */
package com.garmin.obn.client.settingsui;

import java.util.Vector;

import unnamed.SettingKeys;

/**
 * Used to get a set of menu items for the units settings page.
 */
public final class UnitsSettingsItems {
	private static int[] distUnitValues = {0, 1};
	private static String[] distUnitLabels =
		{"TXT_DIST_UNITS_STATUTE", "TXT_DIST_UNITS_METRIC"};
	/**
	 * Temperature has no value array of its own; its item reuses distUnitValues, so statute maps
	 * to 0 and metric to 1.
	 */
	private static String[] tempUnitLabels =
		{"TXT_TEMP_UNITS_STATUTE", "TXT_TEMP_UNITS_METRIC"};
	private static String[] timeFormatLabels = {
		"TXT_TIME_FORMAT_12HR",
		"TXT_TIME_FORMAT_24HR",
		"TXT_TIME_FORMAT_024HR"
		};
	private static int[] timeFormatValues = {
		0,
		1,
		2};
	/**
	 * The values run opposite to the labels, so comma pairs with 1 and point with 0.
	 */
	private static int[] decimalSeparatorValues = {
		1,
		0};
	private static String[] decimalSeparatorLabels = {
		"TXT_DECIMAL_SEPARATOR_COMMA", 
		"TXT_DECIMAL_SEPARATOR_POINT"};
	private static Vector cachedItems = null;
	/**
	 * The first call builds the items, and every later call returns the same Vector.
	 */
	public static Vector getUnitsItems() {
		if (cachedItems == null) {
			Vector items = new Vector();
			items.addElement(new AppPropertyDef(
					SettingKeys.distanceUnits, 
					"TXT_DIST_UNITS", distUnitValues, distUnitLabels, false, true, false));
			items.addElement(new AppPropertyDef(
					SettingKeys.temperatureUnits, 
					"TXT_TEMP_UNITS", distUnitValues, tempUnitLabels, false, true, false));
			items.addElement(new AppPropertyDef(
					SettingKeys.timeFormat, 
					"TXT_TIME_FORMAT", timeFormatValues, timeFormatLabels, false, 
					true, false));
			items.addElement(new AppPropertyDef(
					SettingKeys.decimalSeparator, 
					"TXT_DECIMAL_SEPARATOR", decimalSeparatorValues, decimalSeparatorLabels, 
					false, true, false));
			cachedItems = items;
		}
		return cachedItems;
	}
}
