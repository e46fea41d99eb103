package com.garmin.obn.client.contactsui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.IntTriple;
import com.garmin.obn.client.ui.ItemSource;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.Widget;

/**
 * Represents a menu of addresses pulled from a contact list.
 *
 */
final class AddressMenuModel implements ItemSource
{
    /** Contact. */
    private final ContactFieldValues contact;
    /** Attribute indexes for addresses included in the menu. */
    private final int[] addressIndices;

    /**
     * Creates a list of attributes for postal addresses for this contact.
     *
     * @param contact information about the contact
     * @param addressIndices list of attributes
     */
    public AddressMenuModel(final ContactFieldValues contact,
        final int[] addressIndices)
    {
        this.contact = contact;
        // The array is used as given: one row per entry, each an address attribute code.
        // showAddresses may already have dropped an ATTR_NONE entry.
        this.addressIndices = addressIndices;
    }


    public final Object getItemData(final ScrollList menu, final int index)
    {
        return null;
    }

    public final String getItemText(
        final ScrollList menu, final int index, final IntTriple tabPoints)
    {
        // The row label comes from the attribute code, not from the address text.
        return ContactFieldValues.attributeLabel(addressIndices[index]);
    }

    public final int getItemType(final ScrollList menu)
    {
        return addressIndices.length;
    }

    public final BaseCommand resolve(final Widget menu)
    {
        int index = ((ScrollList) menu).getSelectedIndex();
        ContactAddressCommand cmd = ContactAddressCommand.forCallAddress(
                contact, addressIndices[index]);
        // The query runs through the navigator here, so resolve returns null.
        ScreenManager.getNavigator().execute(cmd);
        return null;
    }
}
