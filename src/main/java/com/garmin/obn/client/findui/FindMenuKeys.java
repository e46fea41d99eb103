/*
 * Holds menu-key prefixes as public static strings that are not final. FindUtils.findMenuItems
 * picks one of the region keys by the current map-set value. It appends the query suffix and loads
 * menu items under the combined key.
 */
package com.garmin.obn.client.findui;

public final class FindMenuKeys {

	/**
	 * Chosen by FindUtils.findMenuItems for map set 8; map sets 5 and 7 have no key and yield null
	 * there.
	 */
	public static String argentinaStateSelection = "menu.argentinaStateSelection";
	public static String brazilStateSelection = "menu.brazilStateSelection";
	public static String southAfricanStateSelection = "menu.southAfricanStateSelection";
	public static String australianStateSelection = "menu.australianStateSelection";
	public static String middleEastCountrySelection = "menu.middleEastCountrySelection";
	public static String croatiaStateSelection = "menu.croatiaStateSelection";
	public static String southEastAsiaHongKongCountrySelection = "menu.southEastAsiaHongKongCountrySelection";
	public static String taiwanStateSelection = "menu.taiwanStateSelection";
	public static String euroCountrySelection = "menu.euroCountrySelection";
	public static String indonesiaProvinceSelection = "menu.indonesiaProvinceSelection";
	public static String foodHotelEtc = "menu.food_hotel_etc";
	public static String regionSelection = "menu.regionSelection";
	public static String stateSelection = "menu.stateSelection";
	public static String whereTo = "menu.where_to";
	public static String findMyLocations = "menu.find_my_locations";
	public static String nearby = "menu.nearby";
}
