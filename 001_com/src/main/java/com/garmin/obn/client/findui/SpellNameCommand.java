/*
 * Builds a name-entry screen for a place search by name. It binds the typed field to a
 * SpellNameQueryCommand that runs when the input is done, and passes on this command's useRoute
 * property.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ConstrainedInputScreen;
import com.garmin.obn.client.ui.EditField;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuDrawing;
import com.garmin.obn.client.ui.ScreenManager;

import unnamed.Resources;

public class SpellNameCommand extends BaseCommand {
    public final ListScreen createScreen() {
        ConstrainedInputScreen result = new ConstrainedInputScreen();
        String label = Resources.translate("TXT_NAME");
        ScreenManager.getScreenWidth();
        MenuDrawing.getScreenHeight();
        // The field accepts up to 50 characters, and the same field object is handed to the query
        // command, which reads its text when the query runs.
        EditField nameInput = EditField.createField(label, 50);
        nameInput.setInputType((byte) 1);
        result.resolve(nameInput);
        BaseCommand okCommand = new SpellNameQueryCommand(
                Resources.translate("TXT_OK"), nameInput);
        result.setDoneCommand(okCommand);

        // Only whether useRoute is present matters; whatever its value, the query command receives
        // "true".
        if (getProperty("useRoute") != null) {
            okCommand.setProperty("useRoute", "true");
        }

        return result;
    }
}
