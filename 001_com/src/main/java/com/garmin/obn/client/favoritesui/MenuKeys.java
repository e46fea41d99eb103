package com.garmin.obn.client.favoritesui;

/** Keeps keys needed to fetch objects for use on other classes. */
public final class MenuKeys {

  /**
   * whereToMenu is the tag popped back to after a reset or a successful account setup.
   */
  public static String
            findMyLocationsMenu       = "menu.find_my_locations",
            whereToMenu                = "menu.where_to",
            locationQueryCommandClass          = "com.garmin.obn.client.findui.LocationQueryCommand";

}
