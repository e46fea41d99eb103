package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ConstrainedInputScreen;
import com.garmin.obn.client.ui.EditField;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuDrawing;
import com.garmin.obn.client.ui.ScreenManager;

import unnamed.Resources;

/**
 * Free-text search prompt. Confirming runs a NameQueryCommand on the typed text.
 */
public class GoogleLocalCommand extends BaseCommand {

    public ListScreen createScreen() {
        // create the input screen
        ConstrainedInputScreen screen = new ConstrainedInputScreen();

        // create a text field for the search input
        String address = Resources.translate("TXT_GOOGLE_EXAMPLE");
        ScreenManager.getScreenWidth();
        MenuDrawing.getScreenHeight();
        EditField nameInput = EditField.create(address, 50);
        nameInput.setInputType((byte) 1);

        screen.resolve(nameInput);

        // the OK command queries with the input field
        BaseCommand nextCommand = new NameQueryCommand(Resources.translate("TXT_OK"), nameInput);
        screen.setDoneCommand(nextCommand);

        // need to carry over the fact that this is a next-to-Route search
        String alongRoute = (String)getProperty("useRoute");
        // Only the key's presence is tested. Any value, even "false", switches the along-route
        // flag on for the query command.
        if (null != alongRoute) {
            nextCommand.setProperty("useRoute", "true");
        }
        return screen;
    }

}
