/*
 * Builds the screen for the current-location command from the position service's state. When the
 * status is 0 it wraps the reported coordinates in a FavoriteData marked as the current source and
 * opens a location detail screen with the current-location menu. For any other status it shows a
 * message list whose text is chosen from the status code.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.locationui.LocationDetail;
import com.garmin.obn.client.pvt.PvtService;

import java.util.Hashtable;

import unnamed.FavoriteData;
import unnamed.Strings;

/**
 * Screen command for initiating creation of Current Location detail screen
 */
public class CurrentLocationCommand extends BaseScreen {

  public final Screen createScreen() {
    // result is assigned in both branches below, so the method never returns null.
    Screen result = null;

    PvtService pvt = PvtService.getInstance();
    int status = pvt.getStatus();

    // status 0: a position is available
    if (status == 0) {
      int lat = pvt.getLatitude();
      int lon = pvt.getLongitude();
      Hashtable item = new Hashtable();

      // The integer coordinates are stored as decimal strings, e.g. a latitude of 1234567 becomes
      // "1234567".
      item.put("dlat", String.valueOf(lat));
      item.put("dlon", String.valueOf(lon));
      item.put("locationSource", FavoriteData.SOURCE_CURRENT);
      item.put("name", Strings.getString("TXT_MY_CURRENT_LOCATION"));

      FavoriteData data = new FavoriteData(item);
      result = new LocationDetail(data, "menu.location_detail_current");

    } else {
      StringBuffer buf = new StringBuffer();

      // map the position status code to a message
      switch (status) {
        // Any nonzero code not listed below falls to this generic message; placing default first
        // does not change which case matches.
        default:
          buf.append(Strings
              .getString("TXT_NO_GPS_RECEPTION"));
          break;

        case 101:
          buf.append(Strings.getString("TXT_NEED_CLEAR_VIEW_OF_SKY"));
          break;

        case 102:
          buf.append(Strings.getString("TXT_OUT_OF_NETWORK_COVERAGE"));
          break;

        case 103:
          buf.append(Strings.getString("TXT_NETWORK_ACCESS_DISABLED"));
          break;

        case 104:
          buf.append(Strings.getString("TXT_POWER_TOO_LOW"));
          break;

        case 108:
          buf.append(Strings.getString("TXT_BT_DISABLED"));
          break;

        // Codes 105 and 107 fall through to the same message.
        case 105:
        case 107:
          buf.append(Strings.getString("TXT_NO_GPS_RECEIVER_FOUND"));
          break;

        case 106:
          buf.append(Strings.getString("TXT_GPS_CONNECTION_FAILED"));
          break;

        // Code 100 is the only case that joins two strings, separated by a single space, into one
        // message.
        case 100:
          buf.append(Strings.getString("TXT_GPS_ACCESS_DISABLED"));
          buf.append(' ');
          buf.append(Strings.getString("TXT_GPS_ACCESS_DISABLED_REMEDY"));
          break;
      }

      // The message list offers only the back command.
      result = new ListScreen(buf.toString(), BACK_COMMAND);
    }

    return result;
  }

}
