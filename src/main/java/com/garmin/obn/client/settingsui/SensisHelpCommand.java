package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.sys.Platform;

/**
 * Menu command that opens the help page.
 *
 */
public class SensisHelpCommand extends Page {
    private boolean platformRequestResult;

    /**
     * Create the screen. This opens the help page by a platform request and
     * shows an error screen if that fails.
     *
     * @return The screen created by this method.
     */
    public final ContainerPanel createScreen() {

        // Stays null when the request succeeds, so no screen is shown and the platform opens the
        // page.
        ContainerPanel screen = null;

        try {
            // Get info by platform request
            final String platformUrl = "http://help.example/codfiles/help.html";
            platformRequestResult = Platform.platformRequest(platformUrl);
        }
        catch (Exception e) {
            // Any exception counts as failure and shows the unavailable message instead.
            platformRequestResult = false;
            screen = new PagedListPanel(
                    Resources.translate("TXT_HELP_UNAVAILABLE"),
                    10, null, true);
        }

        return screen;
    }

}
