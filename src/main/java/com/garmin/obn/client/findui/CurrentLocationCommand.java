/*
 * Builds the screen for the user's current position, and the PVT service's state decides which
 * screen that is. In state 0 it reads latitude and longitude from the shared PvtService instance.
 * It packs them into a Place along with a source marker and a translated name, then shows that
 * Place in a LocationDetailForm. Any other state gives a PagedListPanel that holds a translated
 * explanation and a back command.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationDetailForm;
import com.garmin.obn.client.pvt.PvtService;

import java.util.Hashtable;

import unnamed.Place;

public class CurrentLocationCommand extends Page {

	public final ContainerPanel createScreen() {
        ContainerPanel screen = null;
        PvtService service = PvtService.getInstance();
        int state = service.getState();
        // State 0 means a position fix is available
        if (state == 0) {
            // The coordinates go into the properties as decimal strings under dlat and dlon, so
            // Place receives text rather than int values.
            int dlat = service.getLatitude(); 
            int dlon = service.getLongitude();
            Hashtable props = new Hashtable();
            props.put("dlat", String.valueOf(dlat));
            props.put("dlon", String.valueOf(dlon));
            props.put("locationSource", unnamed.Place.CURRENT);
            props.put("name", Resources.translate("TXT_MY_CURRENT_LOCATION"));
            Place currentLocation = new Place(props);
            screen = new LocationDetailForm(currentLocation, "menu.location_detail_current");
        } else {
            //Build exception text to display
            StringBuffer buf = new StringBuffer();
            // Each listed state code maps to one translated message. Codes 105 and 107 show the
            // same text. Any unlisted code, for example 109, falls to the generic no-reception
            // message.
            switch (state) {
                case 100:
                    // For this state the problem text and its remedy are joined by a single space
                    // into one message.
                    buf.append(Resources.translate("TXT_GPS_ACCESS_DISABLED"));
                    buf.append(' ');
                    buf.append(Resources.translate("TXT_GPS_ACCESS_DISABLED_REMEDY"));
                    break;    
                case 101:
                    buf.append(Resources.translate("TXT_NEED_CLEAR_VIEW_OF_SKY"));
                    break; 
                case 102:
                    buf.append(Resources.translate("TXT_OUT_OF_NETWORK_COVERAGE"));
                    break;
                case 103:
                    buf.append(Resources.translate("TXT_NETWORK_ACCESS_DISABLED"));
                    break;
                case 104:
                    buf.append(Resources.translate("TXT_POWER_TOO_LOW"));
                    break;
                case 105:
                    buf.append(Resources.translate("TXT_NO_GPS_RECEIVER_FOUND"));
                    break;
                case 106:
                    buf.append(Resources.translate("TXT_GPS_CONNECTION_FAILED"));
                    break;
                case 107:
                    buf.append(Resources.translate("TXT_NO_GPS_RECEIVER_FOUND"));
                    break;
                case 108:
                    buf.append(Resources.translate("TXT_BT_DISABLED"));
                    break;
                default:
                    buf.append(Resources.translate("TXT_NO_GPS_RECEPTION"));
            }
            screen = new PagedListPanel(buf.toString(), Page.BACK_COMMAND);
        }        
        return screen;
      }

}
