package com.garmin.obn.client.findui;

import com.garmin.obn.client.menu.ConstraintMenu;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.i18n.Resources;

/**
 * Free-text search prompt. Confirming runs a NameQueryCommand on the typed text.
 */
public class GoogleLocalCommand extends Page {

    public ContainerPanel createScreen() {
        // create the input screen
        ConstraintMenu screen = new ConstraintMenu();

        // create a text field for the search input
        String exampleLabel = Resources.translate("TXT_GOOGLE_EXAMPLE");
        PageManager.getScreenWidth();
        PageManager.getScreenHeight();
        EditField nameInput = EditField.create(exampleLabel, 50);
        nameInput.setInputMode((byte) 1);

        screen.addHeadComponent(nameInput);

        // the OK command queries with the input field
        Page nextCommand = new NameQueryCommand(Resources.translate("TXT_OK"), nameInput);
        screen.setReturnItem(nextCommand);

        // need to carry over the fact that this is a next-to-Route search
        String alongRoute = getProperty("useRoute");
        // Only the key's presence is tested. Any value, even "false", switches the along-route
        // flag on for the query command.
        if (null != alongRoute) {
            nextCommand.setProperty("useRoute", "true");
        }
        return screen;
    }

}
