/*
 * A page labelled with the translated OK text whose screen is taken from an update-mode address
 * lookup for the stored entry index, so the resolved place replaces that entry instead of adding
 * one.
 */
package com.garmin.obn.client.ui.contacts;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.MenuItem;

public final class AddressDetailCommand extends Page {
    private final ContactFieldValues contact;
    private final int index;

    public AddressDetailCommand(ContactFieldValues contact, int index) {
        super(Resources.translate("TXT_OK"), MenuItem.FLAG_EMPTY);
        this.contact = contact;
        this.index = index;
    }

    public final ContainerPanel createScreen() {
        // A new lookup command with no initial address is built on every call, and its screen is
        // returned as this page's screen.
        return AddressLookupCommand.createForContact(contact, index).createScreen();
    }
}
