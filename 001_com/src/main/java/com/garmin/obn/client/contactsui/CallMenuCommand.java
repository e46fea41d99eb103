package com.garmin.obn.client.contactsui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuScreen;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.MenuDataBuilder;
import unnamed.PhoneServiceFactory;
import unnamed.UserProfile;

/**
 * Command to create a menu to dial different phone numbers that are attached to
 * a contact.
 */
public class CallMenuCommand extends BaseCommand
{
    /**
     * Creates the menu to dial the attached phone numbers.
     * 
     * @return menu to select number to be dialed
     */
    public final ListScreen createScreen()
    {
        // The contact is read from the profile's supplemental props under "contact", where
        // PimAssistant.showContactMenu puts it. If the entry is missing, the cast gives null and
        // countNotes() throws a NullPointerException.
        UserProfile profile =
            (UserProfile) getObject("locInfo");
        Hashtable props = profile.getSupplementalProps();
        ContactFieldValues contact =
            (ContactFieldValues) props.get("contact");
        int noteCount = contact.countNotes();
        Vector menuItems = new Vector(noteCount);
        String dialService = PhoneServiceFactory.getServiceClassName();
        StringBuffer sb = new StringBuffer();
        // There is one menu item per note, labelled "type: number", and each item dials its number
        // through the phone service class.
        for (int ndx = 0; ndx < noteCount; ++ndx) {
            sb.append(contact.getNoteType(ndx));
            sb.append(": ");
            String number = contact.getNote(ndx);
            sb.append(number);
            Hashtable params = new Hashtable();
            params.put(PhoneServiceFactory.PHONE_NUMBER_KEY, number);
            menuItems.addElement(MenuDataBuilder.createItem(null,
                sb.toString(), null, dialService, params));
            // The buffer is shared across iterations, so it is cleared here or the next label
            // would start with this one.
            sb.setLength(0);
        }
        return new MenuScreen(menuItems, null, null);
    }
}
