/*
 * Builds a one-field name entry menu. Its return item is a SpellNameQueryCommand that reads the
 * same field, and the useRoute property is passed on to it when set.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.menu.ConstraintMenu;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.subscription.SubscriptionCommand;
import com.garmin.obn.client.syspage.MenuItem;

public class SpellNameCommand extends SubscriptionCommand 
{
	public SpellNameCommand()
	{
		super(0, MenuItem.FLAG_EMPTY);
	}
	
	protected final ContainerPanel createSubscribedCommand() 
	{
		ConstraintMenu menu = new ConstraintMenu();
		EditField strField = null;

		strField = EditField.create(Resources.translate("TXT_NAME"), 50);
		strField.setInputMode((byte) 1);
		menu.addHeadComponent(strField);

		// The query command keeps a reference to strField, so it reads whatever was typed when the
		// user confirms.
		Page command = new SpellNameQueryCommand(
			Resources.translate("TXT_OK"), strField);
		menu.setReturnItem(command);
		if (getProperty("useRoute") != null)
		{
			command.setProperty("useRoute", "true");
		}

		return menu;
	}
}
