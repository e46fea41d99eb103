package com.garmin.obn.client.navapp;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;

// a command to ask the NavApp to create a screen
final class NavAppScreenCommand extends Page {
    private final NavApp navApp;

    // create the command with the specified parent and label
    NavAppScreenCommand(NavApp navApp,String label,int flags) {
        super(label,flags);
        this.navApp=navApp;
    }

    /* (non-Javadoc)
     * @see com.garmin.obn.client.menu.Page#createScreen()
     */
    public final ContainerPanel createScreen() {
        // The current page is popped first, and the screen returned comes from
        // NavApp.createLoginScreenFor.
        PageManager.popPage();
        return NavApp.createLoginScreenFor(navApp);
    }
}
