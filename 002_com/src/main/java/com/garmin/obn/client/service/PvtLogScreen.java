/*
 * A text list screen that subscribes to PvtService while it is shown and rewrites its title with
 * the latest fix on each update. onShow registers it as a listener and onHide removes it, so
 * updates arrive only between those calls. Each update clears the log buffer and appends time,
 * position, altitude, accuracy, heading and speed lines. It then sets that text as the title and
 * refreshes.
 */
package com.garmin.obn.client.service;

import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.pvt.PvtData;
import com.garmin.obn.client.pvt.PvtException;
import com.garmin.obn.client.pvt.PvtListener;
import com.garmin.obn.client.pvt.PvtService;

import java.util.Calendar;

import unnamed.ItemStyle;

/**
 * This class listens for Pvt State updates, and logs
 * to a UI widget for display.
 *
 */
public final class PvtLogScreen extends ListScreen implements PvtListener {

    public PvtLogScreen(String displayString, ItemStyle navStyle) {
        super(displayString, navStyle);
    }

    /**
     * Reused across callbacks and cleared by updateLayout at the start of each one, so it never
     * carries text from one update into the next.
     */
    private StringBuffer log = new StringBuffer();
    
    public final void onPvtUpdate(PvtService arg0) {
        try {
            updateLayout();
            PvtData pvtData = arg0.getPvtData();
            Calendar c = Calendar.getInstance();
            // The TS line prints the current Calendar time, not the fix's own timestamp. It is
            // written only when the fix timestamp is nonzero.
            if(pvtData.timestamp != 0) {
                log.append("TS : ").append(c.getTime().toString()).append("\n");
            }
            // Latitude is read from position[0] and longitude from position[1]. Accuracy index 0
            // prints as HA and index 1 as VA.
            log.append("Lat: ").append(pvtData.position[0]).append("\n");
            log.append("Lon: ").append(pvtData.position[1]).append("\n");
            log.append("Alt: ").append(pvtData.altitude).append("\n");
            log.append("HA/VA:").append(pvtData.accuracy[0]).append("/").append(pvtData.accuracy[1]).append("\n");
            log.append("Heading :").append(pvtData.heading).append("\n");
            log.append("Speed: ").append(arg0.getSpeed()).append("\n");
            setTitle(log.toString());
            refresh();
        } catch (PvtException e) {
            e.printStackTrace();
            updateLayout();
            log.append("onEpoch() Exception: ").append(e.toString());
        }
    }

    public final void onStateChanged(int arg0) {
        updateLayout();
        log.append("Pvt state chnaged to: ").append(arg0);
    }

    public final void onShow() {
        super.onShow();
        // Subscribing here and unsubscribing in onHide ties updates to visibility.
        PvtService.getInstance().addListener(this);
    }

    public final void onHide() {
        super.onHide();
        PvtService.getInstance().removeListener(this);
    }
    
    /**
     * Empties the buffer in place; an already empty buffer is left as is.
     */
    private void updateLayout() {
        if (log.length() != 0) {
            log.delete(0, log.length());
        }
    }
}
