package com.garmin.obn.client.settingsui;

/**
 * Application-specific keys for settings and properties.
 * 
 */
public final class AppPropertyKeys {

    /** Class name of the property editor command. */
    public static String editorClassName = "com.garmin.obn.client.settingsui.EditAppPropertyCommand";

    /**
     * Key of the settings definition object.
     */
    public static String settableDefKey = "settableAppPropertyDef";

    /**
     * Key of a set of delayed setting changes, stored as Hashtable. An editor
     * that finds this Hashtable uses its values for display.
     */
    public static String delayedSettingsKey = "delayedSettings";
    
    /**
     * The locale key. 
     */
    public static String localeKey = "Locale";
}
