/*
 * Builds the nearby-search grid menu for the Place passed as locInfo. The header text is "near"
 * plus a label chosen from the place's location source. When both coordinates are present, the
 * page stack is trimmed according to that source and the place is set as the override location
 * under the nearby key.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationManager;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Vector;

import unnamed.MenuItemLoader;
import unnamed.Place;

public class NearbyCommand extends Page
{
	public NearbyCommand()
	{
		super(Resources.translate("TXT_NEARBY"), MenuItem.FLAG_EMPTY);
	}
	
	public final ContainerPanel createScreen()
	{
		Place locInfo = (Place)getObject("locInfo");
		String source = locInfo.getLocationSource();
		String lat = locInfo.getLat();
		String lon = locInfo.getLon();
		
		String labelText;
		// Current and user-selected sources get fixed labels. Any other source, or none, uses the
		// place's own title.
		if (source != null && source.equals(Place.CURRENT))
		{
			labelText = Resources.translate("TXT_CURRENT_LOCATION");
		}
		else if (source != null && source.equals(Place.USER_SELECTED))
		{
			labelText = Resources.translate("TXT_SELECTED_LOCATION");
		}
		else
		{
			labelText = locInfo.getTitle();
		}
		Vector menuItems = MenuItemLoader.buildMenuItems(FindMenuKeys.nearby);

		GridMenuPage menuWrapper = null;
		// Without menu items or both coordinates, no page is built and null is returned.
		if ((menuItems != null) && (lat != null) && (lon != null))
		{
			StringBuffer buf = new StringBuffer(Resources.translate("TXT_NEAR"));
			buf.append(' ');
			buf.append(labelText);

			menuWrapper = new GridMenuPage(menuItems, null, new LabelItem(buf.toString()));
			if (source != null && source.equals(Place.USER_SELECTED))
			{ 
				PageManager.removePageNamed("MPM_PAGE");
			}
			else if (source != null && source.equals(Place.POI))
			{
				PageManager.popToPage(FindMenuKeys.whereTo);
			}
			menuWrapper.setTitle(FindMenuKeys.nearby);
			menuWrapper.setSelectable(true);
			// The override location is recorded under the nearby key with the same label shown in
			// the header.
			LocationManager.setOverrideLocation(lat, lon, labelText, FindMenuKeys.nearby);
		}
		
		return menuWrapper;
	}
}
