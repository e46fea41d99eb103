package com.garmin.obn.client.favoritesui;

/**
 * Used across the Portal specific menu items.
 */
public final class MenuKeys {
	
	public static String findMyLocationsMenu = "menu.find_my_locations";
	public static String whereToMenu = "menu.where_to";
	/**
	 * Fully qualified class name, used as the command of each portal category menu item.
	 */
	public static String portalCategoryCommandName = "com.garmin.obn.client.favoritesui.PortalCategoryQueryCommand";
	
}
