package com.garmin.obn.client.contactsui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;

import java.util.Hashtable;

import unnamed.UserProfile;

/**
 * Invokes a display of the location info command.
 */
public class ChangeLocationCommand extends BaseCommand 
{
    /**
     * Creates the list screen to display location info.
     * 
     * @return ListScreen with contact info
     */
    public final ListScreen createScreen()
    {
        UserProfile profile =
            (UserProfile) getObject("locInfo");
        Hashtable props = profile.getSupplementalProps();
        // "addrIndex" and "contact" are stored by PimAssistant.showContactMenu. The show-address
        // command (mode 1) overwrites the entry at this index with the looked-up address.
        int index = ((Integer) props.get("addrIndex"))
            .intValue();
        ContactFieldValues contact =
            (ContactFieldValues) props.get("contact");
        ContactAddressCommand cmd =
            ContactAddressCommand.forShowAddress(contact, index);
        return cmd.createScreen();
    }
}
