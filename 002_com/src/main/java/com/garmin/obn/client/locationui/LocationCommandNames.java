/*
 * Holds the fully qualified class names of five command classes from two packages and two menu
 * resource keys. They are public static non-final fields, so any code can reassign them.
 */
package com.garmin.obn.client.locationui;

public final class LocationCommandNames {
	public static String detailCommandName = "com.garmin.obn.client.locationui.LocationDetailCommand";
	public static String persistCommandName = "com.garmin.obn.client.favoritesui.PersistLocationCommand";
	public static String removeCommandName = "com.garmin.obn.client.favoritesui.RemoveLocationCommand";
	public static String saveCommandName = "com.garmin.obn.client.favoritesui.SaveLocationCommand";
	public static String textMenuCommandName = "com.garmin.obn.client.locationui.TextPropertyMenuCommand";
	public static String detailMenuKey = "menu.location_detail";
	public static String saveMenuKey = "menu.location_save_to";
}
