/*
 * Shows the navigation module's debug text in a scrolling panel titled Nav Status, with a
 * SendNavHistoryCommand attached as a listener of that panel.
 */
package com.garmin.obn.client.service;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.nav.Nav;

public class NavStatusCommand extends Page {
    @Override
    public final ContainerPanel createScreen() {
        String status = Nav.getInstance().getDebugInfo();
        PagedListPanel panel = new PagedListPanel(status, Page.BACK_COMMAND);
        panel.setOverlay(new LabelItem("Nav Status"));
        // A new command is attached to each panel created here.
        panel.addListener(new SendNavHistoryCommand());
        return panel;
    }
}
