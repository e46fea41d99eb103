package com.garmin.obn.client.mapui;

/**
 * A collection of map rendering-related static data.
 */
public final class MapResources {
    /**
     * Name of the command that returns a non-navigating map.
     */
    public static String viewMapClassName = "com.garmin.obn.client.mapui.ViewMapCommand";

    /**
     * All turn arrows icon, dark, small.
     */
    public static String allTurnArrowsIcon = "/all_turn_arrows.png";

    /**
     * All turn arrows icon, gray, small.
     */
    public static String allTurnArrowsGrayIcon = "/all_turn_arrows_gray.png";

    /**
     * All turn arrows icon, dark, large.
     */
    public static String largeTurnArrowsIcon = "/large_turn_arrows.png";

    /**
     * All turn arrows icon, gray, large.
     */
    public static String largeTurnArrowsGrayIcon = "/large_turn_arrows_gray.png";

    /**
     * Turn icon: current position, small, gray.
     */
    public static String bulletGrayIcon = "/bullet_gray.png";

    /**
     * Turn icon: current position, small, green.
     */
    public static String bulletGreenIcon = "/bullet_green.png";

    /**
     * Turn icon: current position, large, gray.
     */
    public static String largeBulletGrayIcon = "/large_bullet_gray.png";

    /**
     * Turn icon: current position, large, green.
     */
    public static String largeBulletGreenIcon = "/large_bullet_green.png";

    /**
     * Turn icon: current position, medium, gray.
     */
    public static String mediumBulletGrayIcon = "/medium_bullet_gray.png";

    /**
     * Turn icon: current position, medium, green.
     */
    public static String mediumBulletGreenIcon = "/medium_bullet_green.png";

    /**
     * Finish flag turn icon.
     */
    public static String finishFlagIcon = "/Finish_flag_24x24.png";

    /**
     * Width of small icon slot including surrounding white space (in pixels).
     */
    public static int turnSlotWidth = 60;

    /**
     * Height of small icon slot including surrounding white space (in pixels).
     */
    public static int turnSlotHeight = 60;
    
    /**
     * Width of large icon slot including surrounding white space (in pixels).
     */
    public static int largeSlotWidth = 90;

    /**
     * Height of large icon slot including surrounding white space (in pixels).
     */
    public static int largeSlotHeight = 80;
    
    /** Key in global state to hold a reference to the last used turn. */ 
    public static String lastUsedTurnKey = "Last-Used-Turn";
}
