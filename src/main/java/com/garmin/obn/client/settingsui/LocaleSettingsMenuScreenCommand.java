package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.menu.ContainerPanel;
import java.util.Vector;
import com.garmin.obn.client.menu.LabelItem;

/**
 * Opens the locale settings screen.
 */
public class LocaleSettingsMenuScreenCommand extends SettingsMenuScreenCommand {

    /**
     * Create the screen.
     * 
     * @return the screen
     */
    public final ContainerPanel createScreen() {
        // get items for the locale settings menu
        Vector localeItems = UnitsSettingsItems.getUnitsItems();

        // Uses the units settings items under the locale title; only the title differs from the
        // parent's screen.
        LabelItem label = new LabelItem("TXT_LOCALE", false);

        return new SettingsScreen(localeItems, label);
    }
}
