/*
 * Adapts a vector of contact cards to a scroll list: each row is labelled with the card's display
 * name and shows a shared contact icon only when the card has values. Selecting a row branches on
 * how many values the card holds. None opens the address lookup prompt, one goes straight to the
 * first address, and several push a second grid page rendered per contact. That page carries the
 * same contact title that showContactMenu later looks for and pops back to.
 */
package com.garmin.obn.client.ui.contacts;

import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.ImageCache;

import java.util.Vector;

/**
 * List model for contacts.
 */
public final class ContactListModel implements ItemSource {
    /**
     * Elements must be ContactFieldValues; every accessor casts them.
     */
    private final Vector contacts;
    /**
     * Loaded on the first row that has values, then reused for every later row.
     */
    private GfxImage icon;

    public ContactListModel(Vector contacts) {
        this.contacts = contacts;
    }

    public final Object getItem(int index) {
        return contacts.elementAt(index);
    }

    public final Object createView(ScrollList menu, int index, int color, int flags) {
        ContactFieldValues card = (ContactFieldValues) contacts.elementAt(index);
        // Cards without values get no icon.
        if (!card.hasValues()) {
            return null;
        }

        if (icon == null) {
            icon = ImageCache.getImage("/contact.png");
        }
        return icon;
    }

    public final String getLabel(int index, IntTriple parentPadding) {
        ContactFieldValues card = (ContactFieldValues) contacts.elementAt(index);
        return card.getDisplayName();
    }

    public final int getRowCount(ScrollList menu) {
        return contacts.size();
    }

    public final Page getCommand(Component owner) {
        ScrollList menu = (ScrollList) owner;
        ContactFieldValues card = (ContactFieldValues) contacts.elementAt(menu.getSelectedIndex());

        // The value count picks the branch; with exactly one value its index is taken as 0.
        int addrCount = card.valueCount();
        if (addrCount == 0) {
            // No addresses
            PimAssistant.showAddresses(card);
        }
        else if (addrCount == 1) {
            PimAssistant.showContactAddress(card, 0);
        }
        else {
            // Multiple addresses
            GridMenuPage addrMenu = new GridMenuPage(new ContactRowRenderer(card), true, true, null);
            // Same title string that PimAssistant.showContactMenu checks and pops to, so the
            // detail form is placed relative to this menu.
            addrMenu.setTitle("com.garmin.obn.client.ui.contacts.contact");
            PageManager.pushPage(addrMenu);
        }
        return null;
    }
}
