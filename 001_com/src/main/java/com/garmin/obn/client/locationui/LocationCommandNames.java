/*
 * Holds fully qualified class names of location and favorites commands, plus two menu keys, as
 * shared static strings.
 */
package com.garmin.obn.client.locationui;

public final class LocationCommandNames {
    /**
     * The fields are static but not final, so an assignment anywhere changes the value that every
     * reader sees.
     */
    public static String locationDetailCommandName = "com.garmin.obn.client.locationui.LocationDetailCommand";


    // encapsulgted favorites functionality
    public static String persistLocationCommandName = "com.garmin.obn.client.favoritesui.PersistLocationCommand";
    public static String removeLocationCommandName = "com.garmin.obn.client.favoritesui.RemoveLocationCommand";
    public static String saveLocationCommandName = "com.garmin.obn.client.favoritesui.SaveLocationCommand";

    public static String textPropertyMenuCommandName = "com.garmin.obn.client.locationui.TextPropertyMenuCommand";
    public static String setLocationCommandName = "com.garmin.obn.client.locationui.SetLocationCommand";

    public static String locationDetailMenuKey = "menu.location_detail";
    public static String locationSaveToMenuKey = "menu.location_save_to";
}
