/*
 * Shows the reset confirmation prompt as a paged list with two listeners. No is a back command
 * that leaves the Portal ID in place. Yes is a ResetYesCommand that clears the activation info and
 * returns to the Where To menu.
 */
package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.menu.BackCommand;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.MenuItem;

/** 
 * Command asking the user to confirm the reset of the Portal ID
 */
public final class ResetConfirmCommand extends Page {

	public ResetConfirmCommand(){
		super(Resources.translate("TXT_RESET"),MenuItem.FLAG_SECONDARY);
	}

	public ContainerPanel createScreen() {
		PagedListPanel screen = new PagedListPanel(Resources.translate("TXT_RESET_CONFIRMATION"),(MenuItem)null); 
		screen.addListener(new BackCommand(Resources.translate("TXT_NO")));		
		screen.addListener(new ResetYesCommand());
		return screen;
	}


}
