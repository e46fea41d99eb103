package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.sys.AppConfig;

import java.util.Vector;

import unnamed.UserSettings;

/**
 * Provides static methods and constants used to handle application
 * properties such as settings, that may be changed by the user.
 *
 * <code>AppPropertyStore</code> interacts with
 * <code>AppPropertyDef</code> instances, where each
 * <code>AppPropertyDef</code> instance is associated with a single
 * key to a settings property.
 *
 */
public final class AppPropertyStore{

  /**
   * Command class assigned to every definition made by AppPropertyDef's flag-set constructor.
   */
  public static String editCommandClass =
    "com.garmin.obn.client.settingsui.EditAppPropertyCommand";
  
  /**
   * Argument key under which EditAppPropertyCommand expects the AppPropertyDef to edit.
   */
  public static String settableKey = "settableAppPropertyDef";
  public static String delayedSettingsKey = "delayedSettings";
  public static String localeKey = "Locale";

/**
 * Writes the current values of all settings to the user settings store.
 */
  public static void saveSettings() {
    // get all the settings
    StringBuffer settings = new StringBuffer();
    Vector settingsItems = SettingsMenuItems.createItems();
    Vector unitItems = UnitSettingsItems.createItems();
    // One array holds the settings items first, then the unit items.
    Object[] allItems = new Object[settingsItems.size() + unitItems.size()];
    settingsItems.copyInto(allItems);
    Object[] unitArray = new Object[unitItems.size()];
    unitItems.copyInto(unitArray);
    System.arraycopy(unitArray, 0, allItems, settingsItems.size(), unitItems.size());

    AppPropertyDef adef;
    String key;
    String value;
    for(int i=0; i<allItems.length; i++){
      // Every item in both lists must be an AppPropertyDef, or the cast throws.
      adef = (AppPropertyDef)allItems[i];
      key = adef.getKey();
      value = AppConfig.getProperty(key);

      // The format is key:value pairs separated by spaces, e.g. "a:1 b:2". A missing property
      // appends the text null.
      settings.append(key).append(':').append(value).append(' ');
    }

    if(settings.length() > 0){
      // A write that throws ArrayIndexOutOfBoundsException is retried as an update of the existing
      // record.
      try{
        UserSettings.writeString(UserSettings.storeName, 
                settings.toString().trim());
      } catch (ArrayIndexOutOfBoundsException e){
        UserSettings.updateString(UserSettings.storeName, 
                settings.toString().trim());
      }
    }
  }
}
