/*
 * A secondary menu page that shows first-use text the first time it is opened, storing a
 * preference marker so that each later opening instead tries to call 1234 and yields no screen.
 */
package com.garmin.obn.client.navapp.sensis;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.device.DeviceManager;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.rms.Preferences;
import com.garmin.obn.client.syspage.MenuItem;

/**
 * A class for handling 1234 call request
 */
public class Call1234Command extends Page {

    /**
     * Constructor
     */
    public Call1234Command() {
        super(Resources.translate("TXT_CALL"), MenuItem.FLAG_SECONDARY);
    }

    /**
     * @see com.garmin.obn.client.menu.Page#createScreen()
     */
    public final ContainerPanel createScreen() {
        ContainerPanel panel = null;
        // A null read means the marker was never written, so this is the first use.
        String str = Preferences.readString("Call1234FirstTime");
        if (str == null) {
            Preferences.writeString("Call1234FirstTime", "1234");
            panel = new PagedListPanel(Resources.translate("TXT_CALL_1234_FIRST_USE"), 10, null, true);
        } else {
            try {
                boolean callResult = DeviceManager.getInstance().makePhoneCall("1234");
            } catch (Exception e) {
            }
        }
        // Null on the call path, whether or not the call attempt threw.
        return panel;
    }

}
