/*
 * Builds the credentials entry screen from the mode property. A new user gets one username box
 * with a wider border, while any other mode gets username and password boxes. The ActivationForm
 * built from those fields becomes the screen's select command.
 */
package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.EditField;
import com.garmin.obn.client.ui.EditFieldScreen;
import com.garmin.obn.client.ui.Screen;

import unnamed.ItemStyle;
import unnamed.Strings;

/**
 * Command for presenting user info entry fields based
 * on the mode (new user or returning user) the user
 * has chosen in the previous screen.
 */
public class SelectModeCommand extends BaseScreen {
	
	public SelectModeCommand() {
		super(Strings.get("TXT_RESET"), ItemStyle.standard);
	}
	
	public Screen createScreen() {
		String mode = getStringProperty("mode");
		String txt = null;
		EditField user = null;
		EditField password = null;
		ActivationForm okay = null;
		Screen screen = null;
		// The mode property must be set before this runs, and any value other than "new" is
		// handled as a returning user.
		if (mode.equals("new")) {
			txt = Strings.get("TXT_USERNAME_CREATE");
		}
		else {
			txt = Strings.get("TXT_USERNAME_ENTER");
		}
		EditFieldScreen editScreen = new EditFieldScreen();
		user = EditField.create(txt, 50);
		user.setAlignment((byte) 1);
		editScreen.addTextBox(user);
		// On a successful account response, PortalLocationsCommand.handleResponse goes back from a
		// current screen that has this name.
		editScreen.setName(ActivationConstants.credentialsScreen);
		if (mode.equals("new")) {
			user.setBorderWidth(4);
			okay = new ActivationForm(user);
		}
		else {
			txt = Strings.get("TXT_PASSWORD_ENTER");
			password = EditField.create(txt, 50);
			password.setAlignment((byte) 1);
			password.markModified(true);
			editScreen.addTextBox(password);
			okay = new ActivationForm(user, password);
		}
		editScreen.setSelectCommand(okay);
		return editScreen;
	}
}
