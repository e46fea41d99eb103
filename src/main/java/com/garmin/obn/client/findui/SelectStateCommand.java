/*
 * Builds the region selection grid for the current map set. The constructor loads the menu for
 * that map set and indexes each item by its region key. createScreen optionally sets every item's
 * commandClass and preselects the item for the known region. The static firstLaunch flag is shared
 * by all instances.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.locationui.LocationManager;
import com.garmin.obn.client.sys.SystemProperties;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.MenuItemLoader;
import unnamed.SettingKeys;

public class SelectStateCommand extends Page
{

	private int maxIndex = 0;
	private Hashtable indexByRegion = new Hashtable();
	private Vector states = null;
	/**
	 * Shared across instances, so only the first selection screen in the process tries the
	 * location name from LocationManager.
	 */
	private static boolean firstLaunch = true;

	public SelectStateCommand()
	{
		if (states == null)
		{
			String rootID = null;
			
			// Each listed map set picks its root menu key. Map sets not listed leave rootID null.
			switch (SystemProperties.getIntegerValue(SettingKeys.mapSet).intValue())
	        {
	        case 0 :
				rootID = FindMenuKeys.stateSelection;
	        	break;
	        case 1 :
				rootID = FindMenuKeys.euroCountrySelection;
	            break;
	        case 2 :
				rootID = FindMenuKeys.middleEastCountrySelection;
	            break;
			case 3 : 
				rootID = FindMenuKeys.australianStateSelection;
				break;
	        case 4 : 
				rootID = FindMenuKeys.southAfricanStateSelection;
	            break;
	        case 8 : 
				rootID = FindMenuKeys.argentinaStateSelection;
	        	break;
	        case 10 : 
				rootID = FindMenuKeys.croatiaStateSelection;
	            break;
	        case 11 : 
				rootID = FindMenuKeys.southEastAsiaHongKongCountrySelection;
	            break;
	        case 12 : 
				rootID = FindMenuKeys.taiwanStateSelection;
	        	break;
	        case 9 : 
				rootID = FindMenuKeys.indonesiaProvinceSelection;
	            break;
	        }

			this.states = MenuItemLoader.buildMenuItems(rootID);
		}
		
		buildStateIndex();
	}

	public final ContainerPanel createScreen()
	{
		// inject the cls property into each of the items
		String addressClass = getProperty("cls");
		// When cls is given, it overwrites every item's commandClass. The change lasts for later
		// screens, because the same item tables are reused.
		if (addressClass != null)
		{
			Enumeration e = states.elements();
			Hashtable item = null;
			while (e.hasMoreElements())
			{
				item = (Hashtable)e.nextElement();
				item.put("commandClass", addressClass);
			}
		}

		GridMenuPage result = new GridMenuPage(states, null, null);
		result.setTitle(FindMenuKeys.regionSelection);
		result.setSelectedIndex(selectInitialIndex());
		return result;
	}
	
	/**
	 * On first launch it tries the location name and, if one is found, stores it as the current
	 * country and clears firstLaunch. Otherwise it uses the current country. The key found is
	 * looked up in the index. An unknown key, or none, gives 0: with maxIndex 10, a key at index 4
	 * returns 4, and an unmatched key returns 0.
	 */
	private int selectInitialIndex()
	{
		int selectedIndex = 0;
		String application = null;

		if ( firstLaunch )
		{
			application = LocationManager.getLocationName();
		}
	
		if ( application == null )
		{
			try
			{
				application = FindUtils.getCurrentCountry();
			}
			catch (Exception e)
			{
				// keep the default selection
			}
		}
		else
		{
			FindUtils.setCurrentCountry(application);
			firstLaunch = false;
		}
		
		if ( application != null )
		{
			Integer index = (Integer)indexByRegion.get(application);
			if (index != null)
			{
				selectedIndex = index.intValue();
				if ( selectedIndex < 0 || selectedIndex > maxIndex )
					selectedIndex = 0;
			}
		}	

		return selectedIndex;
	}
	
	/**
	 * Each item is keyed by regionCode, falling back to state and then country. When two items
	 * share a key, the later one wins.
	 */
	private void buildStateIndex()
	{
		int size = states.size();
		for (int i = 0; i < size; i++)
		{
			Hashtable item = (Hashtable)this.states.elementAt(i);
			Hashtable command = (Hashtable)item.get("commandArguments");
			String state = (String)command.get("regionCode");
			if (state == null)
			{
				state = (String)command.get("state");
			}
			if (state == null)
			{
				state = (String)command.get("country");
			}
			
			indexByRegion.put(state, new Integer(i));
		}
		// Upper bound used by selectInitialIndex. It is -1 when the menu is empty.
		maxIndex = this.states.size() - 1;
	}
}
