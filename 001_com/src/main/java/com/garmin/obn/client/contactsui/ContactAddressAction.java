package com.garmin.obn.client.contactsui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;

import unnamed.FlagSet;
import unnamed.Resources;

/**
 * OK action that shows the address query for an address of a contact.
 *
 */
public final class ContactAddressAction extends BaseCommand
{
    /** Contact fields. */
    private final ContactFieldValues contact;

    /** Index to the contact. */
    private final int addressIndex;

    /**
     * Constructor.
     * @param cfv ContactFieldValues local
     * @param index int index into contact for this address
     */
    public ContactAddressAction(final ContactFieldValues cfv, final int index)
    {
        // This is an OK action with no flags, used as the action of the notice screens in
        // dialAddress.
        super(Resources.translate("TXT_OK"),
            FlagSet.FLAG_NONE);
        contact = cfv;
        addressIndex = index;
    }

    @Override
    public final ListScreen createScreen()
    {
        // This always runs mode 1 with no prefilled address, so the query result replaces the
        // entry at addressIndex. It is used for formatted addresses, which have no structured
        // entry to prefill.
        return ContactAddressCommand.forShowAddress(contact, addressIndex).createScreen();
    }
}
