package com.garmin.obn.client.contactsui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.IntTriple;
import com.garmin.obn.client.ui.ItemSource;
import com.garmin.obn.client.ui.MenuScreen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.Widget;

import java.util.Vector;

import unnamed.Bitmap;
import unnamed.IconFactory;

/**
 * Represents a contact list screen.
 *
 */
public final class ContactListModel implements ItemSource
{
    /** The contacts. */
    private final Vector _contacts;

    /** The contact icon, loaded on first use. */
    private Bitmap icon;

    /**
     * Constructs the contact screen items.
     *
     * @param contacts a list of contacts
     */
    public ContactListModel(final Vector contacts)
    {
        // The vector is kept by reference, and row indexes in every method index into it.
        _contacts = contacts;
    }

    public final Object getItemData(final ScrollList list, final int index)
    {
        // ContactFieldValues cfv, given a list and index it gives a contact.
        ContactFieldValues cfv = (ContactFieldValues) _contacts.elementAt(index);
        // Only contacts with notes, which CallMenuCommand dials as phone numbers, get the contact
        // icon.
        if (!cfv.hasNotes()) {
            return null;
        }
        if (this.icon == null) {
            // The icon is loaded on first use and shared by all rows.
            this.icon = IconFactory.loadBitmap("/contact.png");
        }
        return this.icon;
    }

    public final String getItemText(
        final ScrollList list, final int index, final IntTriple tabPoints)
    {
        // ContactFieldValues contactItem, given a list and index it gives a contact.
        ContactFieldValues contactItem = (ContactFieldValues) _contacts.elementAt(index);
        return contactItem.getDisplayName();
    }

    public final int getItemType(final ScrollList list)
    {
        return _contacts.size();
    }

    public final BaseCommand resolve(final Widget contactList)
    {
        // ContactFieldValues contact, the selected contact.
        final ContactFieldValues contact =
            (ContactFieldValues) _contacts.elementAt(
                ((ScrollList) contactList).getSelectedIndex());
        MenuScreen screen;
        // With no values, the user picks an address. With one value, it is used directly. With
        // more, a menu is pushed with the contact tag as its title, which lets showContactMenu
        // return to it.
        int cnt = contact.valueCount();
        if (cnt == 0) {
            com.garmin.obn.client.contactsui.PimAssistant.showAddresses(contact);
        } else if (cnt == 1) { 
            com.garmin.obn.client.contactsui.PimAssistant.dialAddress(contact, 0);
        } else {
            // Show menu of phones and addresses
            screen = new MenuScreen(new com.garmin.obn.client.contactsui.ContactRowRenderer(contact),
                    true, true, null);
            screen.setTitle("com.garmin.obn.client.contactsui.contact");
            ScreenManager.pushBar(screen);
        }
        // Null is returned because every branch shows its own screen.
        return null;
    }
}
