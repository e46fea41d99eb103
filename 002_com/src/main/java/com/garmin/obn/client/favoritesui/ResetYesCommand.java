package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen2;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;

import java.util.Vector;

import unnamed.AddressKeys;
import unnamed.ItemStyle;
import unnamed.Strings;

/** 
 * Command that clears the Portal ID once the reset is confirmed
 */
public final class ResetYesCommand extends BaseScreen {

	public ResetYesCommand(){
		super(Strings.get("TXT_YES"), ItemStyle.reset);
	}

	public Screen createScreen() {
		//Remove Portal ID
		ActivationRequests.clearActivationInfo();
		
		//Switch to the Where To menu and return the Find My Locations menu
		ScreenManager.switchToMenu(MenuKeys.whereToMenu);
		
		Vector menuItems = AddressKeys.getMenuItems(MenuKeys.findMyLocationsMenu);
        return new ListScreen2(menuItems, true, false, null);
	}
	
	public boolean isModal(){
		// Always modal.
		return true;
	}
}
