package com.garmin.obn.client.contactsui;

import com.garmin.obn.client.findui.AddressQueryCommand;

import unnamed.PostalAddress;
import unnamed.UserProfile;

/**
 * Looks up the location of an address of a contact.
 *
 */
final class ContactAddressCommand extends AddressQueryCommand
{
    /** The contact. */
    private final com.garmin.obn.client.contactsui.ContactFieldValues contact;

    /** The query mode, 0 stores a hash for the address, 1 replaces the entry. */
    private final int mode;

    /** The index of the address within the contact. */
    private final int addressIndex;

    /**
     * Prepares the query given a contact, an index to a local array and a query mode.
     *
     * @param cfv contact information
     * @param qmode query mode
     * @param index index to the local array .
     * @param address address to start the query with, may be null
     */
    private ContactAddressCommand(
        final com.garmin.obn.client.contactsui.ContactFieldValues cfv, final int qmode, final int index,
        final PostalAddress address)
    {
        // A null address starts an empty query. forAddressWithInfo prefills the query with the
        // stored entry.
        super(UserProfile.KIND_CONTACT, address);
        contact = cfv;
        this.mode = qmode;
        this.addressIndex = index;
    }

    /**
     * Creates a query for the address contained in a contact.
     *
     * @param contact the contact
     * @param index index to a local array
     * @return query command for the address
     */
    public static ContactAddressCommand forCallAddress(
        final com.garmin.obn.client.contactsui.ContactFieldValues contact, final int index)
    {
        // Mode 0 keeps the contact's address and only records a hash with the found location.
        return new ContactAddressCommand(contact, 0, index, null);
    }

    public static ContactAddressCommand forShowAddress(
        final com.garmin.obn.client.contactsui.ContactFieldValues contact, final int index)
    {
        // Mode 1 replaces the entry at index with the query result.
        return new ContactAddressCommand(contact, 1, index, null);
    }

    public static ContactAddressCommand forAddressWithInfo(
        final com.garmin.obn.client.contactsui.ContactFieldValues contact, final int index)
    {
        PostalAddress addr = contact.getEntry(index);
        return new ContactAddressCommand(contact, 1, index, addr);
    }

    /**
     * This updates the facts in given profile with the contact's information.
     *
     * @param profile profile of the contact
     */
    @Override
    protected final void onResult(final UserProfile profile)
    {
        profile.setName(contact.getDisplayName());
        // Mode 0 hashes the found location against the address. Mode 1 overwrites the entry and
        // its location.
        if (mode == 0) {
            contact.hashValue(profile.getAddress(), addressIndex,
                profile.getLatitude(), profile.getLongitude());
        } else {
            contact.setEntry(addressIndex, profile.getAddress(),
                profile.getLatitude(), profile.getLongitude());
        }
        // Changes from either mode are committed to the contact before the menu is shown.
        contact.commit2();
        // In mode 0, addressIndex holds an attribute code (from showAddresses or
        // AddressMenuModel), so showContactMenu is given 0. Mode 1 passes the entry index.
        PimAssistant.showContactMenu(profile, contact, (mode == 0 ? 0 : addressIndex));
    }
}
