/*
 * Acts as a lazy menu entry built from one loaded attribute table. When its screen is requested,
 * it creates the page named by the command class attribute, gives it a copy of the command
 * arguments and dispatches it to the parent panel, always returning null itself. Its label is the
 * translated text id, or else the literal text, or "???". addPages wraps each table of a vector in
 * one such entry and registers it on the panel.
 */
package com.garmin.obn.client.menu;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.MenuItem;

import unnamed.MenuItemLoader;

public final class PageLoader extends Page {
    private final Hashtable attributes;
    private final ContainerPanel parent;

    private PageLoader(final Hashtable attributes, final ContainerPanel parent) {
        // The entry has an empty title; the label shown comes from getLabel.
        super("", MenuItem.FLAG_EMPTY);
        this.attributes = attributes;
        this.parent = parent;
    }

    public final ContainerPanel createScreen() {
        final String type = (String)this.attributes.get(MenuItemLoader.commandClass);
        Page page;
        if ((page = Page.createPage(type)) != null) {
            final Hashtable properties = (Hashtable)this.attributes.get(MenuItemLoader.commandArguments);
            // A shallow copy, so the new page gets its own table while sharing the values;
            // setProperties is called only when arguments exist.
            final Hashtable copy = new Hashtable();
            if (properties != null) {
                final Enumeration keys = properties.keys();
                while (keys.hasMoreElements()) {
                    final String key = (String)keys.nextElement();
                    copy.put(key, properties.get(key));
                }
                page.setProperties(copy);
            }
        }
        // Shown only when a page could be created; this method always returns null.
        if (page != null) {
            this.parent.dispatchEvent(page);
        }
        return null;
    }

    public final String getLabel() {
        String translate;
        try {
            final String textId;
            // A non-empty text id wins over the literal text; any exception, such as a non-String
            // attribute, gives the "???" label.
            if ((textId = (String)this.attributes.get(MenuItemLoader.textIdString)) != null && textId.length() > 0) {
                translate = Resources.translate(textId);
            }
            else {
                translate = (String)this.attributes.get(MenuItemLoader.text);
            }
        }
        catch (Exception ex) {
            translate = null;
        }
        return (translate == null) ? "???" : translate;
    }

    public static void addPages(final ContainerPanel containerPanel, final Vector vector) {
        if (vector != null) {
            for (int size = vector.size(), i = 0; i < size; ++i) {
                // Each element must be a Hashtable, or the cast throws ClassCastException partway
                // through, leaving earlier entries registered.
                containerPanel.addListener(new PageLoader((Hashtable)vector.elementAt(i), containerPanel));
            }
        }
    }
}
