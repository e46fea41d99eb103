package com.garmin.obn.client.locationui.sendlocation;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.ui.contacts.ContactsMenuCommand;

import unnamed.Place;

/**
 * Sends a place to the number from an edit field or, without a field, opens the contacts picker.
 */
public class GetPhoneCommand extends Page
{
	private EditField nameField;
	private Place location;

	/**
	 * With no field and no place, the place comes from "locInfo" and the contacts screen is shown.
	 */
	public GetPhoneCommand()
	{
		this(null, null);
	}

	public GetPhoneCommand(EditField paramEditField, Place paramLocation)
	{
		this.nameField = paramEditField;
		this.location = paramLocation;
	}

	public final ContainerPanel createScreen()
	{
		ContainerPanel localObject2 = null;
		Object localObject1 = null;
		// A place given to the constructor wins over the "locInfo" argument.
		if ((localObject1 = this.location) == null)
			localObject1 = (Place)this.getObject("locInfo");
		if (localObject1 == null)
		{
			throw new IllegalStateException("friendsend: Location must be non-null");
		}
		ContactSendListener localContactSendListener = new ContactSendListener((Place)localObject1);
		String str = null;
		if (this.nameField != null)
			str = this.nameField.toString();
		// After a direct send the method returns null, so no new screen is opened.
		if (str != null)
		{
		    localContactSendListener.sendAddress(str);
		}
		else
		{
			ContactsMenuCommand localContactsMenuCommand = new ContactsMenuCommand(localContactSendListener);
			localObject2 = localContactsMenuCommand.createScreen();
		}
		return localObject2;
	}
}
