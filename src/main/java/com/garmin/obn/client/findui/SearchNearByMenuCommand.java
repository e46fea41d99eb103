/*
 * Shows the parent menu screen with a "search near" label laid over it.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.menu.MenuScreenCommand;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.MenuItem;

public class SearchNearByMenuCommand extends MenuScreenCommand 
{
	public SearchNearByMenuCommand()
	{
		this(true, MenuItem.FLAG_EMPTY);
	}
	
	private SearchNearByMenuCommand(boolean checkedMode, int flag)
	{
		super(true, flag);
	}
	
	public final ContainerPanel createScreen()
	{
		// The cast relies on the parent screen being a GridMenuPage.
		GridMenuPage wrapper = (GridMenuPage)super.createScreen();
		LabelItem overlay = new LabelItem(Resources.translate("TXT_NAV_SEARCH_NEAR"));
		wrapper.setOverlay(overlay);
		
		return wrapper;
	}
}
