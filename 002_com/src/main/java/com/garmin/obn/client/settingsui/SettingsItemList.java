/*
 * Defines the options on the main settings menu as parallel arrays of stored values and
 * string-table keys, and turns them into SettingsOption objects. getSettingItems builds the list
 * once and caches it, so the property values read during that first build decide its contents for
 * the rest of the run. Before building, removeAvoidance may shrink the static avoidance arrays,
 * which the avoidance option then references.
 */
package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.sys.PropertyStore;

import java.util.Vector;

import unnamed.ConfigKeys;
import unnamed.MapKeys;
import unnamed.NavKeys;
import unnamed.PrefKeys;
import unnamed.Strings;

public final class SettingsItemList {
   /**
    * Each value here and in avoidanceValues is a distinct power of two, so these options are
    * stored as bit masks combined with OR.
    */
   private static int[] poiValues = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048};
   private static String[] poiLabels = new String[]{"TXT_POI_ATTRACTIONS", "TXT_POI_AUTOSERVICES", "TXT_POI_BANK_ATM", "TXT_POI_COMMUNITY", "TXT_POI_ENTERTAINMENT", "TXT_POI_FOODNDRINK", "TXT_POI_FUEL", "TXT_POI_HOSPITAL", "TXT_POI_LODGING", "TXT_POI_RECREATION", "TXT_POI_SHOPPING", "TXT_POI_TRANSIT"};
   private static String[] cameraAlertLabels = new String[]{"TXT_CAMERA_ALERTS_OFF", "TXT_CAMERA_ALERTS_ON_NO_AUDIO", "TXT_CAMERA_ALERTS_ON_WITH_AUDIO"};
   private static int[] cameraAlertValues = new int[]{0, 1, 2};
   private static int[] avoidanceValues = new int[]{1, 4, 16, 32};
   private static String[] avoidanceLabels = new String[]{"TXT_AVOIDANCES_TRAFFIC", "TXT_AVOIDANCES_HIGHWAYS", "TXT_AVOIDANCES_TOLL_ROADS", "TXT_AVOIDANCES_FERRIES"};
   private static int[] colorModeValues = new int[]{0, 1, 2};
   private static String[] colorModeLabels = new String[]{"TXT_COLOR_MODE_DAY", "TXT_COLOR_MODE_NIGHT", "TXT_COLOR_MODE_AUTO"};
   private static int[] mapViewValues = new int[]{0, 1, 2};
   private static int[] trackUpValues = new int[]{0, 1};
   private static String[] mapViewLabels = new String[]{"TXT_MAP_VIEW_TRACK_UP", "TXT_MAP_VIEW_NORTH_UP", "TXT_MAP_VIEW_3D"};
   private static String[] trackUpLabels = new String[]{"TXT_MAP_VIEW_TRACK_UP", "TXT_MAP_VIEW_NORTH_UP"};
   private static int[] routePrefValues = new int[]{0, 1, 3};
   private static String[] routePrefLabels = new String[]{"TXT_ROUTE_PREFERENCE_FASTER_TIME", "TXT_ROUTE_PREFERENCE_SHORTER_DISTANCE", "TXT_ROUTE_PREFERENCE_PROMPT"};
   private static int[] bandwidthValues;
   private static String[] bandwidthLabels;
   private static Vector cachedItems;

   static {
      int[] vehicleValues = {0, 1};
      String[] vehicleLabels = {"TXT_VEHICLE_CAR", "TXT_VEHICLE_PEDESTRIAN"};
      bandwidthValues = new int[]{6, 5};
      bandwidthLabels = new String[]{"TXT_BANDWIDTH_HIGH", "TXT_BANDWIDTH_LOW"};
      int[] connectionMethodValues = {2, 4};
      String[] connectionMethodLabels = {"TXT_CONN_METHOD_BES", "TXT_CONN_METHOD_BIS"};
      cachedItems = null;
   }

   // Drops the given avoidance from the parallel value and label arrays.
   private static void removeAvoidance(String label) {
      // Returns early when the label is absent, leaving the arrays as they are, so a repeated call
      // for the same label changes nothing.
      boolean found = false;
      for(int i = 0; i < avoidanceLabels.length; ++i) {
         // Labels are compared by reference; callers pass the same string literals that fill the
         // array, and Java interns equal literals.
         if(avoidanceLabels[i] == label) {
            found = true;
            break;
         }
      }

      if(!found) {
         return;
      }

      int newLength = avoidanceValues.length - 1;
      int[] values = new int[newLength];
      String[] labels = new String[newLength];
      int source = 0;

      // Copies entries in order; on the matching entry target is stepped back so the next pass
      // refills that slot. Example: removing index 1 of four copies sources 0, 2 and 3 into slots
      // 0 to 2, giving values 1, 16, 32.
      for(int target = 0; target < newLength; ++target) {
         if(avoidanceLabels[source] == label) {
            --target;
            ++source;
         } else {
            values[target] = avoidanceValues[source];
            labels[target] = avoidanceLabels[source];
            ++source;
         }
      }

      avoidanceValues = values;
      avoidanceLabels = labels;
   }

   public static Vector getSettingItems() {
      if(cachedItems == null) {
         Vector items = new Vector();
         // Missing properties default to false, so both avoidances are dropped unless they are
         // enabled explicitly.
         boolean useTraffic = PropertyStore.getOrDefault("Use-Traffic", "false").equalsIgnoreCase("true");
         boolean useHighways = PropertyStore.getOrDefault("Use-Highways", "false").equalsIgnoreCase("true");
         if(!useTraffic) {
            removeAvoidance("TXT_AVOIDANCES_TRAFFIC");
         }

         if(!useHighways) {
            removeAvoidance("TXT_AVOIDANCES_HIGHWAYS");
         }

         // The avoidance arrays must already be trimmed here, because the option stores a
         // reference to the arrays as they are at this point.
         items.addElement(new SettingsOption(NavKeys.AVOIDANCES, "TXT_AVOIDANCES", avoidanceValues, avoidanceLabels, true, false, false));
         items.addElement(new SettingsOption(NavKeys.CAMERA_ALERTS, "TXT_CAMERA_ALERTS", cameraAlertValues, cameraAlertLabels, false, true, false));
         items.addElement(new SettingsOption("Show-POIs", "TXT_POI_SETTING", poiValues, poiLabels, true, false, false));
         items.addElement(new SettingsOption(NavKeys.ROUTE_PREFERENCE, "TXT_ROUTE_PREFERENCE", routePrefValues, routePrefLabels, false, false, false));
         // Only the exact value false limits the map view to the two flat choices; any other
         // value, or none, also offers the 3D choice.
         if("false".equals(PropertyStore.get("Enable-Threed-Option"))) {
            items.addElement(new SettingsOption(MapKeys.MAP_VIEW, "TXT_MAP_VIEW", trackUpValues, trackUpLabels, false, true, false));
         } else {
            items.addElement(new SettingsOption(MapKeys.MAP_VIEW, "TXT_MAP_VIEW", mapViewValues, mapViewLabels, false, true, false));
         }

         // The volume, locale, account and about options pass a command class name and no value
         // list; value-list options get EditKeys.EDIT_COMMAND in that place.
         items.addElement(new SettingsOption(PrefKeys.VOLUME, "TXT_VOLUME", "%", "com.garmin.obn.client.volumeui.VolumeCommand", true, false));
         items.addElement(new SettingsOption(ConfigKeys.COLOR_MODE, "TXT_COLOR_MODE", colorModeValues, colorModeLabels, false, true, false));
         items.addElement(new SettingsOption(EditKeys.LOCALE, "TXT_LOCALE", null, "com.garmin.obn.client.settingsui.LocaleSettingsMenuScreenCommand", false, true));
         String bandwidthOption = PropertyStore.get("Enable-Bandwidth-Options");
         if(bandwidthOption != null && bandwidthOption.equals("true")) {
            items.addElement(new SettingsOption(ConfigKeys.BANDWIDTH, "TXT_BANDWIDTH", bandwidthValues, bandwidthLabels, false, true, false));
         }

         // The translated title is used as both the key and the title key, and because the list is
         // cached it stays in the language active at the first build.
         String myAccountTitle = Strings.get("TXT_MY_ACCOUNT_TITLE");
         items.addElement(new SettingsOption(myAccountTitle, myAccountTitle, null, "com.garmin.obn.client.subscription.sensis.MyAccountCommand", false, true));
         String aboutTitle = Strings.get("TXT_ABOUT");
         items.addElement(new SettingsOption(aboutTitle, aboutTitle, null, "com.garmin.obn.client.settingsui.AboutCommand", false, true));
         cachedItems = items;
      }

      return cachedItems;
   }
}
