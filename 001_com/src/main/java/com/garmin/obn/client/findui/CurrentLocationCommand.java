/*
 * Builds the screen for the last stored position from LastPositionStore. Status 0 turns the stored
 * latitude and longitude into a place record named with the translated current-location text and
 * opens a location action menu for it. A status that PvtException recognises shows that
 * exception's full message. Any other status shows a translated no-GPS-reception message. Both
 * message screens go back through the shared back command.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.locationui.LocationActionMenu;
import com.garmin.obn.client.pvt.LastPositionStore;
import com.garmin.obn.client.pvt.Pvt;
import com.garmin.obn.client.pvt.PvtException;

import java.util.Hashtable;

import unnamed.PlaceRecord;
import unnamed.Resources;

public class CurrentLocationCommand extends BaseCommand {

    public final ListScreen createScreen() { ListScreen s = null;
        Pvt pvt = LastPositionStore.getInstance();
        int status = pvt.getStatus();
        int i = 0;
        int j = 0;
        // Only status 0 counts as a usable position; every other status leads to one of the two
        // message screens below.
        if (status == 0) {
            int lat, lon;
            lat = pvt.getLatitude2();
            lon = pvt.getLongitude2();

            Hashtable ht = new Hashtable();
            // Coordinates are stored as decimal text, so a latitude of 123 becomes "123" under the
            // key dlat.
            ht.put("dlat", String.valueOf(lat));
            ht.put("dlon", String.valueOf(lon));
            ht.put("locationSource",
                   PlaceRecord.KIND_CURRENT);
            String title =
                    Resources.translate("TXT_MY_CURRENT_LOCATION");
            ht.put("name", title);
            PlaceRecord oldLocation = new PlaceRecord(ht);
            // The menu id selects the current-location variant of the detail menu instead of the
            // default one.
            s = new LocationActionMenu(oldLocation, "menu.location_detail_current");
        } else if (PvtException.isKnownCode(status)) {
            // handle the special cases
            PvtException t = new PvtException(status);
            String msg = t.getFullMessage(true);
            s = new ScrollableList(msg, BaseCommand.backCommand);
        } else {
            String key;

            key = "TXT_NO_GPS_RECEPTION";
            String text = Resources.translate(key);
            s = new ScrollableList(text, backCommand);

        }
        return s;
    }

}
