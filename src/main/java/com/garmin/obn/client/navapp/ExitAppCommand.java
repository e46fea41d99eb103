package com.garmin.obn.client.navapp;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;

import unnamed.ServerRequests;

// a command to exit the application
final class ExitAppCommand extends Page {

    ExitAppCommand(NavApp navApp,String label,int flags) {
        super(label,flags);
    }

    /* (non-Javadoc)
     * @see com.garmin.obn.client.menu.Page#createScreen()
     */
    public final ContainerPanel createScreen() {
        // disable further update check
        ServerRequests.setUpdateCheckDisabled(true);
        // Returns no screen; turning off update checks is the only effect of this command.
        return null;
    }
}
