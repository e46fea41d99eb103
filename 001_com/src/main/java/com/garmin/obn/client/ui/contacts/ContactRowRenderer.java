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
    private GfxImage contactIcon;

    public ContactRowRenderer(ContactFieldValues contactInfo) {
        this.contactFields = contactInfo;
    }

    public Object getItem(int index) {
        return null;
    }

    public Object createView(ScrollList scrollList, int index, int color, int style) {
        // Only rows that have extras data show the icon. It is loaded on first use and shared by
        // all rows.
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
        int attr = contactFields.getAttributes2(index);

        String txt;
        // The first line is always the attribute label. The address text, when non-empty, goes on
        // a second line.
        buffer.append(ContactFieldValues.attributeLabel(attr));
        if (contactFields.isFormatted()) {
            txt = contactFields.getValue(index);
            // Formatted text keeps only its first line, which addEntry and setEntry write as the
            // street line.
            int sep = txt.indexOf('\n');
            if (sep > -1) {
                txt = txt.substring(0, sep);
            }
        } else {
            PostalAddress address = contactFields.getEntry(index);
            // Falls back from street line to city line to country, using the first non-empty one.
            txt = address.getStreetLine();
            if (txt == null || txt.length() == 0) {
                txt = address.formatCityLine();
                if (txt == null || txt.length() == 0) {
                    txt = address.getCountry();
                }
            }
        }

        if (txt != null && txt.length() > 0) {
            buffer.append('\n').append(txt);
        }
        return buffer.toString();
    }

    public int getRowCount(ScrollList scrollList) {
        // The row count is the number of values in the wrapped address field.
        return contactFields.valueCount();
    }

    public Page getCommand(Component activeWidget) {
        ScrollList l = (ScrollList) activeWidget;
        int index = l.getSelectedIndex();
        PimAssistant.showContactAddress(this.contactFields, index);
        return null;
    }
}
