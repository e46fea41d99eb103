/*
 * Holds the property keys and fixed resource names that the menu code reads; the fields are static
 * and not final, so any code can reassign them, and getPerformanceOptions reads one key as an
 * integer with 0 as its default.
 */
package com.garmin.obn.client.menu;

import com.garmin.obn.client.sys.SystemProperties;

public final class CdpSettings {
	public static String pageIdMain = "Page-Id-Main";
	public static String pageIdWarning = "Page-Id-Warning";
	public static String editFieldClass = "Cdp-Edit-Field-Class";
	/**
	 * PageDrawing.getMenuWidth parses this key's value as the menu width, not as a font height.
	 */
	public static String menuFontMaxHeightKey = "Cdp-Menu-Font-Max-Height";
	public static String menuItemCountKey = "Cdp-Menu-Item-Count";
	public static String menuMarginFactorKey = "Cdp-Menu-Margin-Factor";
	private static String performanceOptionsKey = "Cdp-Performance-Options";
	
	/**
	 * Looks the value up again on every call through SystemProperties, passing 0 as the default,
	 * so nothing is cached here.
	 */
	public static int getPerformanceOptions() {
		int options = SystemProperties.getIntegerOrDefault(performanceOptionsKey, 0);
		return options;
	}
	
    public static String textPageCommandClass = "com.garmin.obn.client.menu.TextPageCommand";
    public static String logoPath = "/garmin.png";
    public static String pageTitleClassKey = "pageTitleClass";
    public static String pageTitleTextKey = "pageTitleText";
}
