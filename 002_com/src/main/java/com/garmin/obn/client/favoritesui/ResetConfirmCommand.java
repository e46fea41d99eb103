package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.BackCommand;
import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.Screen;

import unnamed.ItemStyle;
import unnamed.Strings;

/** 
 * Command asking the user to confirm the reset of the Portal ID
 */
public final class ResetConfirmCommand extends BaseScreen {

	public ResetConfirmCommand(){
		super(Strings.get("TXT_RESET"),ItemStyle.reset);
	}

	public Screen createScreen() {
		// TXT_NO backs out with no change. Only the yes command clears the activation info.
		ListScreen screen = new ListScreen(Strings.get("TXT_RESET_CONFIRMATION"),null); 
		screen.addCommand(new BackCommand(Strings.get("TXT_NO")));		
		screen.addCommand(new ResetYesCommand());
		return screen;
	}


}
