/*
 * An OK command that, when run, closes the current bar, stores and commits the two entered strings
 * for one contact field, then builds a contact-kind place record from them and opens the contact
 * menu for that field.
 */
package com.garmin.obn.client.contactsui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ScreenManager;

import unnamed.FlagSet;
import unnamed.PlaceRecord;
import unnamed.PostalAddress;
import unnamed.Resources;

/**
 * The special command class related to extra info
 * used in the process of displaying and persisting of contact records
 */
final class ContactFormCommand extends BaseCommand {
    private final ContactFieldValues contacts;
    /**
     * Index of the field within contacts that the save and the address lookup both use.
     */
    private final int contactIndex;
    private final String contactName;
    private final String contactAddress;

    protected ContactFormCommand(ContactFieldValues contacts,
                              int       contactIndex,
                              String    contactName,
                              String    contactAddress) {
        super(Resources.translate("TXT_OK"), FlagSet.FLAG_NONE);
        this.contacts = contacts;
        this.contactIndex = contactIndex;
        this.contactName = contactName;
        this.contactAddress = contactAddress;
    }

    // Top command method
    public final ListScreen createScreen() {
        ListScreen ret = null;

        // Close the current bar
        ScreenManager.popBar();

        // Store the entered values
        contacts.saveExtras(contactIndex, contactName, contactAddress);
        contacts.commit2();

        // Build a place record for the contact
        PlaceRecord tmpRecord =
            new PlaceRecord(contacts.getDisplayName());
        tmpRecord.setKind(PlaceRecord.KIND_CONTACT);
        // A formatted contact gets a new postal address built from the field's raw value;
        // otherwise the stored entry at that index is used unchanged.
        if (contacts.isFormatted()) {
            tmpRecord.setAddress(
                new PostalAddress(contacts.getValue(contactIndex), null, null, null, null, 1));
        } else {
            tmpRecord.setAddress(contacts.getEntry(contactIndex));
        }
        tmpRecord.setLatitude(contactName);
        tmpRecord.setLongitude(contactAddress);

        PimAssistant.showContactMenu(tmpRecord, contacts, contactIndex);

        // Always null: the contact menu opened above is the only screen this command produces.
        return ret;
    }

    public final boolean isSpecial() {
        return true;
    }
}
