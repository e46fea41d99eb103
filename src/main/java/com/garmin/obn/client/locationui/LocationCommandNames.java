package com.garmin.obn.client.locationui;

/**
 * <p>Defines fully-qualified class names of command classes and menu ids used
 * by the location user interface.</p>
 *
 */
public final class LocationCommandNames {
    /** Class name of the location detail command. */
    public static String locationDetailCommand = "com.garmin.obn.client.locationui.LocationDetailCommand";
    /** Class name of the persist location command. */
    public static String persistLocationCommand =
            "com.garmin.obn.client.favoritesui.PersistLocationCommand";
    /** Class name of the remove location command. */
    public static String removeLocationCommand =
            "com.garmin.obn.client.favoritesui.RemoveLocationCommand";
    /** Class name of the save location command. */
    public static String saveLocationCommand =
            "com.garmin.obn.client.favoritesui.SaveLocationCommand";
    /** Class name of the text property menu command. */
    public static String textPropertyMenuCommand =
            "com.garmin.obn.client.locationui.TextPropertyMenuCommand";

    /** Menu id of the location detail menu. */
    public static String locationDetailMenu = "menu.location_detail";
    /** Menu id of the location "save to" menu. */
    public static String locationSaveToMenu = "menu.location_save_to";
}
