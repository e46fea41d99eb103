/*
 * Builds a read-only Device Info screen from DeviceManager values, one labelled line per value,
 * and shows it in a paged list that returns through the back command.
 */
package com.garmin.obn.client.service;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.device.DeviceManager;

public class DeviceInfoCommand extends Page {

    /**
     * {@inheritDoc}
     */
    public final ContainerPanel createScreen() {
        StringBuffer buffer = new StringBuffer();
        // Setting indicators
        DeviceManager deviceManager = DeviceManager.getInstance();
        String deviceId = deviceManager.getDeviceId();
        // Each value is appended only when it is non-null and non-empty, so a device that reports
        // nothing gives a blank panel instead of bare labels.
        if (deviceId != null && deviceId.length() > 0) {
            buffer.append("IMEI/ESN: ").append(deviceId).append('\n');
        }
        String networkOperator = deviceManager.getNetworkOperator();
        if (networkOperator != null && networkOperator.length() > 0) {
            buffer.append("IMSI: ").append(networkOperator).append('\n');
        }
        String deviceLocale = deviceManager.getDeviceLocale();
        if (deviceLocale != null && deviceLocale.length() > 0) {
            buffer.append("PIN: ").append(deviceLocale).append('\n');
        }
        // The whole buffer becomes the panel text in one string, with BACK_COMMAND as its return
        // item.
        PagedListPanel countPanel = new PagedListPanel(buffer.toString(),
                BACK_COMMAND);
        countPanel.setOverlay(new LabelItem("Device Info"));
        return countPanel;
    }

}
