/*
 * Builds a city-center search form with an edit field for the city name and an OK command backed
 * by a CityQueryCommand. Only when the mapSet setting is 1 does the form also get a list item that
 * opens a region picker. This object is the picker's selection listener. onValueChanged updates
 * the current country and the OK command's region, relabels the list item, stores the new index,
 * and pops the picker page. It uses okButton and menuItem set here, and the picker exists only on
 * a screen built with mapSet 1.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.menu.ConstraintMenu;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.ListItem;
import com.garmin.obn.client.menu.MenuEntries;
import com.garmin.obn.client.menu.MenuScreenCommand;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ValueListener;
import com.garmin.obn.client.subscription.SubscriptionCommand;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.sys.SystemProperties;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.MenuItemLoader;
import unnamed.SettingKeys;

public class FindCityCenterCommand extends SubscriptionCommand 
		implements ValueListener {
    
    private final ValueListener listener = null;
    private CityQueryCommand okButton;
    private ListItem menuItem;


    public FindCityCenterCommand() {
    	this(null);
    }
    

    private FindCityCenterCommand(ValueListener listener) {
        super(0, MenuItem.FLAG_EMPTY);
    }


    protected final ContainerPanel createSubscribedCommand() {
        ConstraintMenu form = new ConstraintMenu();
        int mapSet = SystemProperties.getIntegerValue(SettingKeys.mapSet);
        String initKey = null;
        
        // Note: we only display an entry for the city center menu if this is a list-of-maps product.
        if (mapSet == 1) {
        	String menuDefSuffix = getProperty("menuDefSuffix");
        	Vector menuItems = FindUtils.findMenuItems(menuDefSuffix);

        	// initKey is either explicitly set by the properties or set by using the resolveCountry() method.
        	Hashtable props = getProperties();
        	// A region key found in this command's own properties takes priority. resolveCountry
        	// over the loaded menu items is used only when that lookup returns null.
        	initKey = FindUtils.getRegionKey(props);
        	if (initKey == null) {
        		initKey = FindUtils.resolveCountry(menuItems);
        	}
        	// The key's position in the menu items supplies both the initial label and the
        	// picker's selectedIndex, so the two show the same entry.
        	int selectedIndex = FindUtils.indexOfEntry(initKey, menuItems);
        	MenuEntries menuEntries = new MenuEntries(menuItems, null);
        	String initLabel = menuEntries.getLabel(selectedIndex, null);
        	
        	// Create the MenuScreenCommand
            MenuScreenCommand regionPicker = new MenuScreenCommand();
            regionPicker.setProperty("selectedIndex", Integer.toString(selectedIndex));
            regionPicker.setObject("menuListener", menuEntries);
            regionPicker.setObject("selectionListener", this);
            
            // Create the ListItem
            menuItem = new ListItem(initLabel, regionPicker, 1, 1);
            form.addComponent(menuItem);
        }
        
        EditField cityField = EditField.create(Resources.translate("TXT_CITY"), 50);
        cityField.setInputMode((byte) 1);
        form.addHeadComponent(cityField);
        okButton = new CityQueryCommand(Resources.translate("TXT_OK"), cityField, this.listener);
        form.setReturnItem(okButton);
        // Without the region picker, initKey stays null and setRegion is not called here.
        if (initKey != null) {
        	okButton.setRegion(initKey);
        }
        return form;
    }


	public final void onValueChanged(Object value, int index) {
		Hashtable entry = (Hashtable) value;
		Hashtable commandArgs = (Hashtable) entry.get(MenuItemLoader.commandArguments);
		String newCountry = FindUtils.getRegionKey(commandArgs);
		if (newCountry != null) {
			FindUtils.setCurrentCountry(newCountry);
			okButton.setRegion(newCountry);
		}
		
		// Update the menu item
		String label = GridMenuPage.titleFrom(entry);
		menuItem.setLabel(label);
		
		// Save the new selection
		Page menuCommand = (Page) menuItem.getItem();
		// Writes the index to the same selectedIndex property set when the picker was created,
		// keeping it in step with the new label.
		menuCommand.setProperty("selectedIndex", String.valueOf(index));
		PageManager.popPage();
	}
}
