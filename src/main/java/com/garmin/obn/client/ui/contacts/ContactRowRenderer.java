/*
 * Supplies the rows of a scroll list of a contact's address values, one row per value in
 * ContactFieldValues. Each label is the attribute label plus one short line of the address. Rows
 * with a saved extras record get a contact icon, and choosing a row passes its index to
 * PimAssistant.showContactAddress.
 */
package com.garmin.obn.client.ui.contacts;

import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.ImageCache;

import unnamed.PostalAddress;

public final class ContactRowRenderer implements ItemSource {
    private final ContactFieldValues contactFields;
    /**
     * Loaded from the image cache on first need, then reused for every row.
     */
    private GfxImage contactIcon;

    public ContactRowRenderer(ContactFieldValues contactInfo) {
        this.contactFields = contactInfo;
    }

    public Object getItem(int index) {
        return null;
    }

    public Object createView(ScrollList scrollList, int index, int color, int style) {
        // Rows without an extras record show no icon; the first such check parses the note field.
        if (!contactFields.hasExtras(index)) {
            return null;
        }
        if (contactIcon == null) {
            contactIcon = ImageCache.getImage("/contact.png");
        }
        return contactIcon;
    }

    public String getLabel(int index, IntTriple widgetSize) {
        StringBuffer buffer = new StringBuffer();
        int attr = contactFields.getAttributes(index);

        String text;
        buffer.append(ContactFieldValues.attributeLabel(attr));
        if (contactFields.isFormatted()) {
            text = contactFields.getValue(index);
            // Formatted text holds the street, the city line and an optional country on separate
            // lines, so only the part before the first newline is shown, e.g. "1 Main St",
            // newline, "Springfield" gives "1 Main St".
            int sep = text.indexOf('\n');
            if (sep > -1) {
                text = text.substring(0, sep);
            }
        } else {
            PostalAddress address = contactFields.getEntry(index);
            text = address.getStreetLine();
            // An empty street falls back to the city line, then to the country.
            if (text == null || text.length() == 0) {
                text = address.formatCityLine();
                if (text == null || text.length() == 0) {
                    text = address.getCountry();
                }
            }
        }

        // The second line is added only when some address text was found; otherwise the label is
        // the attribute label alone.
        if (text != null && text.length() > 0) {
            buffer.append('\n').append(text);
        }
        return buffer.toString();
    }

    public int getRowCount(ScrollList scrollList) {
        return contactFields.valueCount();
    }

    public Page getCommand(Component activeWidget) {
        ScrollList list = (ScrollList) activeWidget;
        int index = list.getSelectedIndex();
        PimAssistant.showContactAddress(this.contactFields, index);
        return null;
    }
}
