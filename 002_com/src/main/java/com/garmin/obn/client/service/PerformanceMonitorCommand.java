/*
 * Builds a "System Info" text screen with a back command. It shows JVM memory figures, the active
 * thread count and each available device identifier. All values are read once, when createScreen
 * runs, so the screen shows a snapshot.
 */
package com.garmin.obn.client.service;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.TextLabel;

import unnamed.DeviceIds;

/**
 * Shows memory use, active threads and the device
 * identifiers in one place.
 *
 */
public class PerformanceMonitorCommand extends BaseScreen {
    
    public final Screen createScreen() {
        
        DeviceIds identifiers = DeviceIds.getInstance();
        
        StringBuffer sb = new StringBuffer();
        
        long totalMem = Runtime.getRuntime().totalMemory();
        long freeMem = Runtime.getRuntime().freeMemory();
        // Used memory is derived as total minus free, in bytes. For example, a total of 4,000,000
        // and free of 1,500,000 give 2,500,000.
        long usedMem = totalMem - freeMem;
        
        sb.append("Total memory: ").append(totalMem).append("\n");
        sb.append("Free  memory: ").append(freeMem).append("\n");
        sb.append("Used  memory: ").append(usedMem).append("\n");
        
        // Thread.activeCount returns an estimate of the live threads in the current thread group.
        int threadCount = Thread.activeCount();
        sb.append("\nActive Threads: ").append(threadCount).append("\n");
        
        // An extra blank line separates the runtime figures from the identifiers.
        sb.append("\n");
        
        String imei = identifiers.getImei();
        // Null or empty identifiers are skipped. Unlike DeviceInfoCommand, IMEI and ESN come from
        // separate getters and get separate lines.
        if (imei != null && imei.length() > 0) {
            sb.append("IMEI: ").append(imei).append('\n');
        }
        
        String esn = identifiers.getEsn();
        if (esn != null && esn.length() > 0) {
            sb.append("ESN: ").append(esn).append('\n');
        }
        
        String imsi = identifiers.getImsi();
        if (imsi != null && imsi.length() > 0) {
            sb.append("IMSI: ").append(imsi).append('\n');
        }
        
        String onBattery = identifiers.getPin();
        if (onBattery != null && onBattery.length() > 0) {
            sb.append("PIN: ").append(onBattery).append('\n');
        }
        
        ListScreen res = new ListScreen( sb.toString(), 
                BaseScreen.BACK_COMMAND);
        res.setHeader(new TextLabel("System Info"));
        return res;
    }
}
