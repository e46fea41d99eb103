/*
 * Sends a place to a phone number, or offers a contact to choose from. The place comes from the
 * constructor, or failing that from "locInfo". With an edit field, its text is sent at once and
 * null returned. Without one, a contacts menu wired to a ContactSendListener is returned.
 */
package com.garmin.obn.client.locationui.sendlocation;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.ui.contacts.ContactsMenuCommand;

import unnamed.Place;

public class GetPhoneCommand extends Page
{
	private EditField phoneField;
	private Place location;

	/**
	 * The no-argument form leaves both fields null, so the place must come from "locInfo" and the
	 * contacts menu is always shown.
	 */
	public GetPhoneCommand()
	{
		this(null, null);
	}

	public GetPhoneCommand(EditField phoneField, Place location)
	{
		this.phoneField = phoneField;
		this.location = location;
	}

	public final ContainerPanel createScreen()
	{
		ContainerPanel screen = null;
		Place place = null;
		if ((place = this.location) == null)
			place = (Place)this.getObject("locInfo");
		if (place == null)
		{
			throw new IllegalStateException("friendsend: Location must be non-null");
		}
		ContactSendListener listener = new ContactSendListener(place);
		String number = null;
		if (this.phoneField != null)
			number = this.phoneField.toString();
		// Only a null field text falls through to the contacts menu. An empty string is still
		// sent.
		if (number != null)
		{
		    listener.sendAddress(number);
		}
		else
		{
			ContactsMenuCommand contactsCommand = new ContactsMenuCommand(listener);
			screen = contactsCommand.createScreen();
		}
		return screen;
	}
}
