/*
 * Translation keys for the navigating and scrolling map titles.
 */
package com.garmin.obn.client.mapui;

public final class MapModeTitles {
    public static String navigatingTitle = "TXT_NAVIGATING";
    public static String scrollingTitle = "TXT_SCROLLING";
}
