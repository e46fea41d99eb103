/*
 * Holds shared strings: configuration key names that NavApp looks up, plus a banner image path.
 */
package com.garmin.obn.client.navapp;

public final class NavAppKeys {
	
	public static String initialMenuId = "Initial-Menu-Id";	
	public static String bannerPath = "/banner.png";
	public static String updateAvailableUrl = "Update-Available-URL";
	
}
