package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.menu.ContainerPanel;
import java.util.Vector;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.syspage.MenuItem;

/**
 * Opens the view settings screen.
 */
public class SettingsMenuScreenCommand extends Page {

    /**
     * Constructor.
     */
    public SettingsMenuScreenCommand() {
        // No title and empty flags; subclasses such as the locale command inherit this
        // constructor.
        super(null, MenuItem.FLAG_EMPTY);
    }

    /**
     * Create the screen.
     *
     * @return the screen
     */
    public ContainerPanel createScreen() {
        
        // Get items for the settings menu
        Vector settingsItems = MainSettingsItems.getSettingsItems();
        LabelItem label = new LabelItem("TXT_VIEW_SETTINGS", false);
        
        // A new screen is built each time the command runs, using the items returned for the
        // settings menu.
        return new SettingsScreen(settingsItems, label);
    }
}
