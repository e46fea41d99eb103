/*
 * Builds the manual phone-entry screen. A Place must be attached under "locInfo", otherwise
 * IllegalStateException is thrown. The screen is a menu holding one edit field, and its return
 * item sends the place to the number typed there.
 */
package com.garmin.obn.client.locationui.sendlocation;

import com.garmin.obn.client.menu.ConstraintMenu;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.i18n.Resources;

import unnamed.Place;

public class EnterPhoneCommand extends Page
{
	public final ContainerPanel createScreen()
	{
		Object locInfo=null;
		if (!((locInfo=this.getObject("locInfo")) instanceof Place))
		 {
		 	throw new IllegalStateException("locInfo argument must be of type Location");
		 }

		Place place = (Place)locInfo;
		ConstraintMenu menu = new ConstraintMenu();
		// The label is the translated phone-number text followed by a colon.
		EditField phoneField = EditField.create(Resources.translate( "TXT_PHONE_NUMBER" ) + ':', 20);
		menu.addHeadComponent(phoneField);
		// GetPhoneCommand receives the field itself, so it reads the number only when it runs.
		menu.setReturnItem(new GetPhoneCommand(phoneField, place));
		return menu;
	}
}
