package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Vector;

import unnamed.AccountCommands;
import unnamed.MenuItemLoader;

/** 
 * Command that clears the Portal ID once the reset is confirmed
 */
public final class ResetYesCommand extends Page {

	public ResetYesCommand(){
		super(Resources.translate("TXT_YES"), MenuItem.FLAG_SECONDARY);
	}

	public ContainerPanel createScreen() {
		//Remove Portal ID
		AccountCommands.clearActivationInfo();
		
		//Switch to the Where To menu and return the Find My Locations menu
		PageManager.popToPage(MenuKeys.whereToMenu);
		
		Vector menuItems = MenuItemLoader.getMenuItems(MenuKeys.findMyLocationsMenu);
        return new GridMenuPage(menuItems, true, false, null);
	}
	
	public boolean isCloseable(){
		// Always modal.
		return true;
	}
}
