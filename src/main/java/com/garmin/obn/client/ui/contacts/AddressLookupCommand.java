package com.garmin.obn.client.ui.contacts;

import com.garmin.obn.client.findui.AddressQueryCommand;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;

import unnamed.PostalAddress;
import unnamed.Place;

/**
 * Launches the sync process for an address field on a Contact card.  After the query screen
 * appears this command will take the resolved place and update the Contact card with the
 * correct latitude and longitude values.
 */
final class AddressLookupCommand extends AddressQueryCommand {
    private final ContactFieldValues contact;
    // 0 adds the resolved address to the contact, 1 updates the entry at index
    private final int mode;
    private final int index;

    public static AddressLookupCommand createForAddress(ContactFieldValues contact, int index) {
        return new AddressLookupCommand(contact, 0, index, null);
    }

    public static AddressLookupCommand createForContact(ContactFieldValues contact, int index) {
        return new AddressLookupCommand(contact, 1, index, null);
    }

    public static AddressLookupCommand createWithQuery(ContactFieldValues contact, int index) {
        // Update mode, with the query prefilled from the entry's current address.
        PostalAddress address = contact.getEntry(index);
        return new AddressLookupCommand(contact, 1, index, address);
    }

    private AddressLookupCommand(ContactFieldValues contact, int mode, int index, PostalAddress initial) {
        super(Place.CONTACT, initial);
        this.contact = contact;
        this.mode = mode;
        this.index = index;
    }

    /**
     * Stores the resolved address and coordinates on the contact and commits before showing the
     * menu (a failure page instead if the commit fails). In add mode the menu is shown for entry 0;
     * otherwise it is shown for the updated index.
     */
    protected final void showDetail(Place place) {
        place.setName(contact.getDisplayName());
        if (mode == 0) {
            contact.addEntry(place.getAddressInfo(), index, place.getLat(), place.getLon());
        }
        else {
            contact.setEntry(index, place.getAddressInfo(), place.getLat(), place.getLon());
        }
        if (!contact.commitContact()) {
            PageManager.pushPage(new PagedListPanel(Resources.translate("TXT_CONTACTS_SAVE_FAILURE"), BACK_COMMAND));
            return;
        }
        PimAssistant.showContactMenu(
            place, contact, mode == 0 ? 0 : index);
    }
}
