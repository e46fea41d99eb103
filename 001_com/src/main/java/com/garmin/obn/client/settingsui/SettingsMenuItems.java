/*
 * Builds the list of settings menu entries. Each entry is an AppPropertyDef that pairs a setting
 * key and title with either parallel value and label arrays or the name of a command class.
 * createItems reads several AppConfig flags to decide which entries appear, and for avoidances it
 * trims the shared static arrays before handing them over. getItems builds the list on its first
 * call and returns the same Vector after that, so the flags and translations read on that first
 * call fix the menu for the rest of the run.
 */
package com.garmin.obn.client.settingsui;

import java.util.Vector;

import com.garmin.obn.client.sys.AppConfig;

import unnamed.MpmClasses;
import unnamed.PreferenceKeys;
import unnamed.Resources;
import unnamed.SettingKeys;
import unnamed.VolumeKeys;

public final class SettingsMenuItems {
    /**
     * Each POI flag is a distinct power of two, so several categories can be combined in one int;
     * entry n pairs with poiLabels[n].
     */
    private static int[] poiFlags = new int[] {
        1,
        2,
        4,
        8,
        16,
        32,
        64,
        128,
        256,
        512,
        1024,
        2048
    };
    private static String[] poiLabels = new String[] {
        "TXT_POI_ATTRACTIONS",
        "TXT_POI_AUTOSERVICES",
        "TXT_POI_BANK_ATM",
        "TXT_POI_COMMUNITY",
        "TXT_POI_ENTERTAINMENT",
        "TXT_POI_FOODNDRINK",
        "TXT_POI_FUEL",
        "TXT_POI_HOSPITAL",
        "TXT_POI_LODGING",
        "TXT_POI_RECREATION",
        "TXT_POI_SHOPPING",
        "TXT_POI_TRANSIT"
    };
    private static String[] cameraAlertLabels = new String[] {
            "TXT_CAMERA_ALERTS_OFF",
            "TXT_CAMERA_ALERTS_ON_NO_AUDIO",
            "TXT_CAMERA_ALERTS_ON_WITH_AUDIO",
    };
    private static int[] cameraAlertValues = new int[] {0, 1, 2};
    /**
     * These are also distinct bits, paired by index with avoidanceLabels. removeAvoidance
     * reassigns both arrays, so their length can drop from four to as few as two.
     */
    private static int[] avoidanceValues = new int[] {
        1,
        4,
        16,
        32};
    private static String[] avoidanceLabels = new String[] {
        "TXT_AVOIDANCES_TRAFFIC", // see "Use-Traffic" & "Use-Highways"
        "TXT_AVOIDANCES_HIGHWAYS",// see "Use-Traffic" & "Use-Highways"
        "TXT_AVOIDANCES_TOLL_ROADS",
        "TXT_AVOIDANCES_FERRIES"
    };
    
    private static int[] colorModeValues = new int[] {
        0,
        1,
        2
    };
    private static String[] colorModeLabels = {
        "TXT_COLOR_MODE_DAY",
        "TXT_COLOR_MODE_NIGHT",
        "TXT_COLOR_MODE_AUTO",
    };
    /**
     * Values and labels are paired by index; the 2D arrays are the first two entries of the full
     * ones and drop only the 3D choice.
     */
    private static int[] mapViewValues = new int[] {
        0, 1,     2
    };
    private static int[] mapView2DValues = new int[] {
        0, 1
    };
    /**
     * Route preference values skip 2: value 3 goes with the prompt label, the third entry.
     */
    private static int[] routePreferenceValues = new int[] {
          0, 1, 3
    };
    private static String[] mapViewLabels = new String[] {
        "TXT_MAP_VIEW_TRACK_UP", "TXT_MAP_VIEW_NORTH_UP", "TXT_MAP_VIEW_3D"
    };
    private static String[] mapView2DLabels = new String[] {
        "TXT_MAP_VIEW_TRACK_UP", "TXT_MAP_VIEW_NORTH_UP"
    };
    private static String[] routePreferenceLabels = new String[] {
        "TXT_ROUTE_PREFERENCE_FASTER_TIME", "TXT_ROUTE_PREFERENCE_SHORTER_DISTANCE", "TXT_ROUTE_PREFERENCE_PROMPT"
    };    
    private static int vehicleValues[] = new int[] {
      0, 1
    };
    private static String vehicleLabels[] = new String[] {
      "TXT_VEHICLE_CAR", "TXT_VEHICLE_PEDESTRIAN"
    };

    private static int[] bandwidthValues = {
            6,
            5
        };
    private static String[] bandwidthLabels = {
          "TXT_BANDWIDTH_HIGH", "TXT_BANDWIDTH_LOW"
    };
    private static int[] connMethodValues = {
            2, 4
        };
    private static String[] connMethodLabels = {
        "TXT_CONN_METHOD_BES", "TXT_CONN_METHOD_BIS"
    };
    
    /**
     * Holds the list built by the first getItems call and stays null until then.
     */
    private static Vector cachedItems = null;
   
    public static Vector createItems() {        
        Vector items = new Vector();

        // Any case of "true" enables the option, e.g. "TRUE"; a missing property falls back to
        // "false".
        String trafficProp = AppConfig.getPropertyOrDefault("Use-Traffic", "false");
        boolean useTraffic = trafficProp.equalsIgnoreCase("true");
        String highwayProp = AppConfig.getPropertyOrDefault("Use-Highways", "false");
        boolean useHighways = highwayProp.equalsIgnoreCase("true");
        
        // These removals must run before the avoidances entry is built, because that entry takes
        // whatever avoidance arrays exist at that moment.
        if (!useTraffic) removeAvoidance("TXT_AVOIDANCES_TRAFFIC");
        if (!useHighways) removeAvoidance("TXT_AVOIDANCES_HIGHWAYS");

        items.addElement(new AppPropertyDef(
                PreferenceKeys.avoidancesPref, 
                "TXT_AVOIDANCES",
                avoidanceValues,
                avoidanceLabels,
                true,
                false, false));

        items.addElement(new AppPropertyDef(
                PreferenceKeys.cameraAlertsPref, 
                "TXT_CAMERA_ALERTS",
                cameraAlertValues,
                cameraAlertLabels,
                false,
                true, false));
        
        items.addElement(new AppPropertyDef(
                "Show-POIs",
                "TXT_POI",
                poiFlags,
                poiLabels, 
                true,
                false, false));
                
        items.addElement(new AppPropertyDef(
                PreferenceKeys.routePreferencePref, 
                "TXT_ROUTE_PREFERENCE",
                routePreferenceValues,
                routePreferenceLabels,
                false,
                false, false));
                
        // Only the exact text "false" selects the 2D list; a missing property makes the equals
        // test fail and gives the 3D list.
        if ("false".equals(AppConfig.getProperty("Enable-Threed-Option"))) {
            items.addElement(new AppPropertyDef(
                    MpmClasses.viewName, 
                    "TXT_MAP_VIEW",
                    mapView2DValues,
                    mapView2DLabels,
                    false,
                    true, false));
          }
          else {
              items.addElement(new AppPropertyDef(
                      MpmClasses.viewName, 
                      "TXT_MAP_VIEW",
                      mapViewValues,
                      mapViewLabels,
                      false,
                      true, false));
          }

        // Instead of value and label arrays, this entry passes "%" and the name of a command class
        // to the other constructor.
        items.addElement(new AppPropertyDef(
                VolumeKeys.volumeKey, 
                "TXT_VOLUME",
                "%",
                "com.garmin.obn.client.volumeui.VolumeCommand",
                true,
                false));                     

        items.addElement(new AppPropertyDef(
                SettingKeys.colorModeKey,
                "TXT_COLOR_MODE",
                colorModeValues,
                colorModeLabels,
                false,
                true, false));

        items.addElement(new AppPropertyDef(
                AppPropertyStore.localeKey,
                "TXT_LOCALE",
                null,
                "com.garmin.obn.client.settingsui.LocaleSettingsMenuScreenCommand",
                false,
                true));

        // Only show if enabled in config.
        String wifiEnabled = AppConfig.getProperty("Enable-Bandwidth-Options");
        // Unlike the traffic flags, this test is case-sensitive, so "TRUE" leaves the bandwidth
        // entry out.
        if (wifiEnabled != null && wifiEnabled.equals("true")) {
            items.addElement(new AppPropertyDef(
                    SettingKeys.bandwidthUsageKey,
                    "TXT_BANDWIDTH",
                    bandwidthValues,
                    bandwidthLabels,
                    false,
                    true, false)); 
        }
                              
        // The translated title serves as both key and label; it is translated only once, because
        // the cached list is not rebuilt when the language changes.
        String myaccountTitle = Resources.translate("TXT_MY_ACCOUNT_TITLE");
        items.addElement(new AppPropertyDef(
                myaccountTitle,
                myaccountTitle,
                null,
                "com.garmin.obn.client.subscription.sensis.MyAccountCommand",
                false,
                true));
        
        String about_title = Resources.translate("TXT_ABOUT");
        items.addElement(new AppPropertyDef(
                about_title,
                about_title,
                null,
                "com.garmin.obn.client.settingsui.AboutCommand",
                false,
                true));

        return items;
    }

    /**
     * Removes an avoidance from the menu of avoidance items
     * @param avoidance avoidance value to remove
     */
    private static void removeAvoidance(String avoidance) {
        // Does this avoidance exist in 'avoidanceLabels'?
        boolean exists = false;
        // Labels are matched by reference with ==, so the argument must be the same literal that
        // appears in avoidanceLabels; equal text built at run time would not match and the call
        // would do nothing.
        for (int i = 0; i < avoidanceLabels.length; i++) {
            if (avoidanceLabels[i] == avoidance) {
                exists = true;
                break;
            }
        }
        
        // If we can't find this avoidance, don't bother...
        if (!exists) {
            return;
        }

        // Create new avoidance arrays
        int l = avoidanceValues.length - 1;
        int[] new_avoidanceValues = new int[l];
        String[] new_avoidanceLabels = new String[l];
        int old_i = 0;
        for (int i = 0; i < l; i++, old_i++) {
            if (avoidanceLabels[old_i] == avoidance) {
                // Skip this old_i, stay on i.
                i--;
                continue;
            }
            
            // Add into new arrays
            new_avoidanceValues[i] = avoidanceValues[old_i];
            new_avoidanceLabels[i] = avoidanceLabels[old_i];
        }
        
        // Set arrays
        avoidanceValues = new_avoidanceValues;
        avoidanceLabels = new_avoidanceLabels;
    }

    /**
     * @return - non-null vector of AppPropertyDef objects that represent the menu
     * items, created once and then cached.
     */
    public static Vector getItems() {
        // The first call builds and stores the list; later calls return the same Vector, so any
        // change to it is seen by every caller.
        if (cachedItems == null) {
            cachedItems = createItems();
        }
        return cachedItems;
    }
}
