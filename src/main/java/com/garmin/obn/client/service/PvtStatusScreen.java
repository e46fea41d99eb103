package com.garmin.obn.client.service;

import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.pvt.PvtData;
import com.garmin.obn.client.pvt.PvtListener;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Calendar;
import java.util.Date;

/**
 * Screen showing the current PVT data.
 */

public final class PvtStatusScreen extends PagedListPanel implements PvtListener {
    // buffer for Pvt data
    private StringBuffer text;

    /** Constructor */
    public PvtStatusScreen(String text, MenuItem returnItem) {

        super(text, returnItem);
        this.text = new StringBuffer();
    }

    /** called by PvtService every time the Pvt state has changed */
    public final void onStateChanged(int state) {
        clearText();
        text.append("Pvt state chnaged to: " + state);
    }

    /**
     * call back when GPS epoch is updated
     * 
     * @param pvtService
     *            the {@link PvtService} object
     */
    public final void paint(final PvtService pvtService) {
        try {
            clearText();
            PvtData pvtData = pvtService.getData();
            // convert the time stamp to date representation which is easier to
            // read
            Calendar cal = Calendar.getInstance();
            if (pvtData.timestamp != 0L) {
                cal.setTime(new Date(pvtData.timestamp));
                text.append("TS : ").append(cal.getTime().toString())
                        .append("\n");
            }
            appendPvtValues(pvtData);
            text.append("Speed: ").append(pvtService.getSpeed()).append("\n");
            setText(text.toString());
            refreshScreen();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            clearText();
            text.append("onEpoch() Exception: " + ex.toString());
        }
    }

    /**
     * Append the position values of a PvtData object to the text buffer.
     * 
     * @param pvtData
     *            {@link PvtData} object
     */
    private void appendPvtValues(PvtData pvtData) {
        text.append("Lat: ").append(pvtData.coordinateStrings[0]).append("\n");
        text.append("Lon: ").append(pvtData.coordinateStrings[1]).append("\n");
        text.append("Alt: ").append(pvtData.altitude).append("\n");
        // Horizontal accuracy
        text.append("HA/VA:").append(pvtData.accuracies[0]).append("/")
                .append(pvtData.accuracies[1]).append("\n");
        text.append("Heading :").append(pvtData.heading).append("\n");
    }

    /**
     * Registers this screen as a listener of the PvtService.
     */
    public final void destroyComponents() {
        super.destroyComponents();
        PvtService pvtService = PvtService.getInstance();
        pvtService.addListener(this);
    }

    /**
     * Unregisters this screen as a listener of the PvtService.
     */

    public final void onHide() {
        super.onHide();
        PvtService pvtService = PvtService.getInstance();
        pvtService.removeListener(this);
    }

    /**
     * Clear the text buffer.
     */
    private void clearText() {
        if (text.length() != 0) {
            text.delete(0, text.length());
        }

    }
}
