/*
 * Builds a screen from the "text" extras of the FavoriteData stored in "locInfo". A single entry
 * gives a ListScreen with that value plus the address lines, labelled by the location title, and
 * it also shows the icon when getLine4() is non-empty. Several entries give a ListScreen2 of
 * label-ordered menu items, each carrying its formatted text and a shared page-title label. No
 * entries give an empty ListScreen.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.Config;
import com.garmin.obn.client.ui.Display;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ListScreen2;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.TextLabel;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.AddressKeys;
import unnamed.FavoriteData;
import unnamed.FontFactory;
import unnamed.IconStyle;

public class TextPropertyMenuCommand extends BaseScreen {
	public final Screen createScreen() {
		Vector menuItems = null;
		Screen s = null;
		// Requires "locInfo" to hold a FavoriteData whose getLine4() is non-null, as both are
		// dereferenced before any check.
		FavoriteData location = (FavoriteData)getProperty("locInfo");
		IconStyle icon = null;
		
		if (!location.getLine4().equals("")) {
			icon = IconStyle.fromName(location.getIconName());
		}
		
		Hashtable extras = location.getExtras();
		Vector textProperties = null;

		if (extras != null) {
			textProperties = (Vector)extras.get("text");
		}

		// Each element is read as a Hashtable with String "label" and "value" keys.
		if ((textProperties != null) && (textProperties.size() > 0)) {
			int cnt = textProperties.size();
			if (cnt == 1) {
				String text = formatText(location,(String)((Hashtable)textProperties.elementAt(0)).get("value"));
				ListScreen listScreen = new ListScreen(text,BaseScreen.BACK_COMMAND);
				listScreen.setDataSource(new TextLabel(location.getTitle()));
				if (icon != null) {
					listScreen.addEntry(icon);
				}
				s = listScreen;
			} else {
				menuItems = new Vector();

				int idx = 0;
				String label = null;
				Hashtable entryVal = null;
				Hashtable textProperty = null;
				TextLabel userData = new TextLabel(location.getPageTitle());
				// One TextLabel, in the menu font face, is shared by reference across all entries.
				userData.setFont(FontFactory.create(ScreenManager.getFont(Display.getFontFace(),1).getFace(),1,0));
				for (int i = 0, length = textProperties.size(); i < length; i++) {
					// Appending at the end is the default when no later-sorting entry is found.
					idx = menuItems.size();
					entryVal = new Hashtable();
					
					textProperty = (Hashtable)textProperties.elementAt(i);
					label = (String)textProperty.get("label");
					String s2 = (String)textProperty.get("value");
					entryVal.put("text",formatText(location,s2));
					entryVal.put("pageTitle",userData);
					
					//insert the entry so the menu stays sorted by label
					for (int j = 0, length2 = menuItems.size(); j < length2; j++) {
						// This is a case-sensitive String comparison; when labels are equal, no
						// earlier entry sorts after the new one, so duplicates keep their arrival
						// order.
						if (label.compareTo((String)((Hashtable)menuItems.elementAt(j)).get("text")) < 0) {
							idx = j;
							break;
						}
					}
					menuItems.insertElementAt(AddressKeys.createEntry(null,label,null,Config.menuItemKey,entryVal),idx);
				}
				
				ListScreen2 listScreen2 = new ListScreen2(menuItems,true,false,null);
				
				s = listScreen2;
			}
		} else {
			ListScreen listScreen = new ListScreen("",BACK_COMMAND);
			s = listScreen;
		}
		
		return s;
	}
	
	private static String formatText(FavoriteData location, String value) {
		StringBuffer buffer = new StringBuffer(value);
		buffer.append('\n');
		buffer.append(location.getLine1()).append('\n');
		buffer.append(location.getLine2()).append('\n');
		String line = location.getLine3();
		if ((line != null) && (line.length()>0)) {
			buffer.append(line).append('\n');
		}
		buffer.append(location.getLine4()).append('\n');
		
		return buffer.toString();
	}
}
