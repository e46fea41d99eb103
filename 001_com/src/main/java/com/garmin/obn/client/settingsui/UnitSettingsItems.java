/*
 * Builds the unit and format settings entries, each an AppPropertyDef that pairs a setting key and
 * title with value and label arrays matched by index. getItems caches the built Vector after its
 * first call, so later calls return the same object.
 */
package com.garmin.obn.client.settingsui;

import java.util.Vector;

import unnamed.SettingKeys;

public final class UnitSettingsItems {
    
    private static int[] distUnitValues = new int[] {
      0, 1
    };

    private static String[] distUnitLabels = {
       "TXT_DIST_UNITS_STATUTE", "TXT_DIST_UNITS_METRIC"
    };

    private static String[] tempUnitLabels = {
        "TXT_TEMP_UNITS_STATUTE", "TXT_TEMP_UNITS_METRIC"
     };


    private static int[] timeFormatValues = new int[] {
        0, 1, 2
    };

    private static String[] timeFormatLabels = {
          "TXT_TIME_FORMAT_12HR", 
          "TXT_TIME_FORMAT_24HR",
          "TXT_TIME_FORMAT_024HR"
    };

    /**
     * Values are listed as 1, 0, so the comma label stands for 1 and the point label for 0.
     */
    private static int[] decimalSeparatorValues = new int[] {
        1, 0
    };

    private static String[] decimalSeparatorLabels = {
          "TXT_DECIMAL_SEPARATOR_COMMA", "TXT_DECIMAL_SEPARATOR_POINT"
    };    

    private static Vector cachedItems = null;
    
    /**
     * Each call builds a fresh Vector with four entries in a fixed order; only getItems keeps one.
     */
    public static Vector createItems() {        
        Vector items = new Vector();
        
        items.addElement(new AppPropertyDef(
                SettingKeys.distanceUnitsKey, 
                "TXT_DIST_UNITS",
                distUnitValues,
                distUnitLabels,
                false,
                true, false));
        
        // Temperature reuses the distance values 0 and 1, paired with its own labels.
        items.addElement(new AppPropertyDef(
                SettingKeys.temperatureUnitsKey, 
                "TXT_TEMP_UNITS",
                distUnitValues,
                tempUnitLabels,
                false,
                true, false));

        items.addElement(new AppPropertyDef(
                SettingKeys.timeFormatKey,
                "TXT_TIME_FORMAT",
                timeFormatValues, 
                timeFormatLabels, 
                false,
                true, false));

        items.addElement(new AppPropertyDef(
                SettingKeys.decimalSeparatorKey,
                "TXT_DECIMAL_SEPARATOR",
                decimalSeparatorValues, 
                decimalSeparatorLabels, 
                false,
                true, false));

        return items;
    }

    /**
     * @return - non-null vector of AppPropertyDef objects that represent the menu
     * items, created once and then cached.
     */
    public static Vector getItems() {
        if (cachedItems == null) {
            cachedItems = createItems();
        }
        return cachedItems;
    }
}
