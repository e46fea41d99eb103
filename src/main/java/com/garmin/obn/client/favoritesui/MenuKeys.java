package com.garmin.obn.client.favoritesui;

/**
 * Keys of the menus used by the favorites commands.
 */
public final class MenuKeys {

    //Menus
    public static String findMyLocationsMenu = "menu.find_my_locations";
    /**
     * These keys are used as page names in popToPage and are compared with page titles, so they
     * must match the menu definitions.
     */
    public static String whereToMenu = "menu.where_to";
}
