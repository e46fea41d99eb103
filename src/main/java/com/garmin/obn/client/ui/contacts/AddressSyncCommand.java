package com.garmin.obn.client.ui.contacts;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.MenuItem;

import unnamed.PostalAddress;
import unnamed.Place;

/**
 * Saves the given coordinates to the contact entry and shows the contact's place menu.
 */
final class AddressSyncCommand extends Page {
    private final ContactFieldValues contact;
    private final int index;
    private final String value;
    private final String extra;

    protected AddressSyncCommand(ContactFieldValues contact, int index, String value, String extra) {
        super(Resources.translate("TXT_OK"), MenuItem.FLAG_EMPTY);
        this.contact = contact;
        this.index = index;
        this.value = value;
        this.extra = extra;
    }

    public final boolean isCloseable() {
        return true;
    }

    /**
     * Pops the current page, then stores value and extra as the entry's latitude and longitude and
     * commits. It then shows the place menu and returns null, because showContactMenu has already
     * placed the form. If the commit fails, it returns a failure page instead.
     */
    public final ContainerPanel createScreen() {
        PageManager.popPage();
        contact.saveExtras(index, value, extra);
        if (!contact.commitContact()) {
            return new PagedListPanel(Resources.translate("TXT_CONTACTS_SAVE_FAILURE"), BACK_COMMAND);
        }

        String name = contact.getDisplayName();

        Place place = new Place(name);
        place.setLocationSource(Place.CONTACT);
        if (contact.isFormatted()) {
            place.setAddressInfo(new PostalAddress(contact.getValue(index), null, null, null, null, 1));
        }
        else {
            place.setAddressInfo(contact.getEntry(index));
        }
        place.setLat(value);
        place.setLon(extra);

        PimAssistant.showContactMenu(place, contact, index);
        return null;
    }
}
