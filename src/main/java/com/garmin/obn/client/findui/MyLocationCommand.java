/*
 * Builds the grid menu for the my-locations key. When account activation info exists, an extra
 * info entry is appended. Every item's command arguments are then tagged with this page's key as
 * callingPage, creating the argument table if it is missing.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AccountCommands;
import unnamed.MenuItemLoader;

public class MyLocationCommand extends Page
{
	public final ContainerPanel createScreen()
	{
		String key = FindMenuKeys.findMyLocations;
		Vector menuItems = MenuItemLoader.getMenuItems(key);
		
		if (AccountCommands.getActivationInfo() != null)
		{	
			Hashtable table = new Hashtable();
			menuItems.addElement(MenuItemLoader.createItemTable("TXT_MOBILE_MANAGER_INFO", 
				null, null, AccountCommands.infoCommandClass, table));
		}

		// Runs after the info entry is added, so that entry is tagged as well.
		Enumeration e = menuItems.elements();
		while (e.hasMoreElements())
		{
			Hashtable i = (Hashtable)e.nextElement();
			Hashtable cArgs = (Hashtable)i.get("commandArguments");
			if (cArgs == null)
			{
				cArgs = new Hashtable();
				i.put("commandArguments", cArgs);
			}
			cArgs.put("callingPage", key);
		}
				
		GridMenuPage menuWrapper = new GridMenuPage(menuItems, true, false, null);
		menuWrapper.setTitle(key);
		return menuWrapper;
	}
}
