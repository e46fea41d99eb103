/*
 * Assembles a System Info text screen: runtime memory figures and the active thread count first,
 * then whichever DeviceManager identifiers are available, shown in a paged list with a back
 * command.
 */
package com.garmin.obn.client.service;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.device.DeviceManager;

public class PerformanceMonitorCommand extends Page {
    /**
     * Creates the system info screen.
     * 
     * @return a {@link PagedListPanel}
     */
    public final ContainerPanel createScreen() {
        DeviceManager deviceManager = DeviceManager.getInstance();
        StringBuffer buffer = new StringBuffer();
        // JVM indicators
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        // Used memory is derived as total minus free, e.g. total 2,000,000 and free 500,000 give
        // 1,500,000; the two figures come from separate calls, so they may be sampled at slightly
        // different moments.
        long used = total - free;
        buffer.append("Total memory: ").append(total).append("\n");
        buffer.append("Free  memory: ").append(free).append("\n");
        buffer.append("Used  memory: ").append(used).append("\n");
        // The extra newlines leave a blank line around the thread count, separating the runtime
        // block from the identifier block.
        buffer.append("\nActive Threads: ").append(Thread.activeCount())
                .append("\n\n");
        // Setting indicators
        String deviceId = deviceManager.getDeviceId();
        // Identifier lines are skipped when the value is null or empty, so only reported values
        // appear.
        if (deviceId != null && deviceId.length() > 0) {
            buffer.append("IMEI: ").append(deviceId).append('\n');
        }
        String deviceVersion = deviceManager.getDeviceVersion();
        if (deviceVersion != null && deviceVersion.length() > 0) {
            buffer.append("ESN: ").append(deviceVersion).append('\n');
        }
        String networkOperator = deviceManager.getNetworkOperator();
        if (networkOperator != null && networkOperator.length() > 0) {
            buffer.append("IMSI: ").append(networkOperator).append('\n');
        }
        String deviceLocale = deviceManager.getDeviceLocale();
        if (deviceLocale != null && deviceLocale.length() > 0) {
            buffer.append("PIN: ").append(deviceLocale).append('\n');
        }
        PagedListPanel countPanel = new PagedListPanel(buffer.toString(),
                BACK_COMMAND);
        countPanel.setOverlay(new LabelItem("System Info"));
        return countPanel;
    }
}
