package com.garmin.obn.client.contactsui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.IntTriple;
import com.garmin.obn.client.ui.ItemSource;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.Widget;

import unnamed.Bitmap;
import unnamed.IconFactory;
import unnamed.PostalAddress;

public final class ContactRowRenderer implements ItemSource {
    private final ContactFieldValues contactFields;
    private Bitmap contactIcon;

    public ContactRowRenderer(ContactFieldValues contactInfo) {
        this.contactFields = contactInfo;
    }

    public Object getItemData(ScrollList scrollList, int index) {
        // Only rows that have extras data show the icon. It is loaded on first use and shared by
        // all rows.
        if (!contactFields.hasExtras(index)) {
            return null;
        }
        if (contactIcon == null) {
            contactIcon = IconFactory.createIcon("/contact.png");
        }
        return contactIcon;
    }

    public String getItemText(ScrollList scrollList, int index,
            IntTriple widgetSize) {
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
                txt = address.getCityLine();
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

    public int getItemType(ScrollList scrollList) {
        // The row count is the number of values in the wrapped address field.
        return contactFields.valueCount();
    }

    public BaseCommand resolve(Widget activeWidget) {
        ScrollList l = (ScrollList) activeWidget;
        int index = l.getSelectedIndex();
        PimAssistant.dialAddress(this.contactFields, index);
        return null;
    }
}
