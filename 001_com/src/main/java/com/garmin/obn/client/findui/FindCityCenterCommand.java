/*
 * Shows a one-field input screen for a city name and sets a CityQueryCommand, built around that
 * same field, as the screen's done command.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ConstrainedInputScreen;
import com.garmin.obn.client.ui.EditField;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuDrawing;
import com.garmin.obn.client.ui.ScreenManager;

import unnamed.Resources;

public class FindCityCenterCommand extends BaseCommand {

    /**
     * Static, so every instance shares one field; each createScreen call replaces it with a new
     * field.
     */
    private static EditField cityInput = null;
    private CityQueryCommand okCommand2 = null;

    public FindCityCenterCommand() {
    }

    public ListScreen createScreen() {
        // create the input screen
        ConstrainedInputScreen screen = new ConstrainedInputScreen();

        // create a text field for the city name
        String label = Resources.translate("TXT_CITY");
        ScreenManager.getScreenWidth();
        MenuDrawing.getScreenHeight();
        cityInput = EditField.create(label, 50);
        cityInput.setInputType((byte) 1);
        screen.resolve(cityInput);

        // the OK command queries with the city field
        okCommand2 = new CityQueryCommand(Resources.translate("TXT_OK"), cityInput);
        // The OK command receives the field object, not its current text.
        screen.setDoneCommand(okCommand2);
        return screen;
    }

}
