/*
 * Builds a text screen headed "Device Info" with a back command, listing whichever of the
 * IMEI/ESN, IMSI and PIN values DeviceIds returns.
 */
package com.garmin.obn.client.service;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.TextLabel;

import unnamed.DeviceIds;

/**
 * Shows device identification info: IMEI/ESN, IMSI and PIN.
 *
 */
public class DeviceInfoCommand extends BaseScreen {
    public final Screen createScreen() {
        
        StringBuffer sb = new StringBuffer();
        
        DeviceIds identifiers = DeviceIds.getInstance();

        String imei = identifiers.getImei();
        // Each identifier gets a line only when it is non-null and non-empty, so with none
        // available the screen body is empty.
        if (imei != null && imei.length() > 0) {
            sb.append("IMEI/ESN: ").append(imei).append('\n');
        }
        
        String imsi = identifiers.getImsi();
        if (imsi != null && imsi.length() > 0) {
            sb.append("IMSI: ").append(imsi).append('\n');
        }
        
        String onBattery = identifiers.getPin();
        if (onBattery != null && onBattery.length() > 0) {
            sb.append("PIN: ").append(onBattery).append('\n');
        }
        
        // The values are read once, when the screen is built, and the text is fixed at that point.
        ListScreen res = new ListScreen( sb.toString(), 
                BaseScreen.BACK_COMMAND);
        res.setHeader(new TextLabel("Device Info"));
        return res;
    }
}
