/*
 * Opens a PvtStatusScreen whose placeholder message stays until PVT updates replace it, titled Pvt
 * Status and returning through the back command.
 */
package com.garmin.obn.client.service;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;

/**
 * Shows a {@link PvtStatusScreen}.
 */
public class PvtStatusCommand extends Page {
    public final ContainerPanel createScreen() {
        PvtStatusScreen pvtStatus = new PvtStatusScreen("Checking GPS status ...",
            Page.BACK_COMMAND);
        pvtStatus.setOverlay(new LabelItem("Pvt Status"));
        return pvtStatus;
    }
}
