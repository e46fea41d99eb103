/*
 * Menu command built from one Hashtable of menu data. Its title comes from a resource string when
 * a text id is present, otherwise from the plain text, otherwise "???". createScreen builds the
 * command named by the class entry, gives it a copy of the argument table and adds it to the
 * owning menu. addItems wraps each table of a vector and adds it as a static entry.
 */
package com.garmin.obn.client.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.FlagSet;
import unnamed.MenuDataBuilder;
import unnamed.Resources;

public final class PropertyCommand extends BaseCommand {
    private final Hashtable properties2;
    private final ListScreen menu;

    private PropertyCommand(Hashtable properties, ListScreen menu) {
        super("", FlagSet.FLAG_NONE);
        this.properties2 = properties;
        this.menu = menu;
        String text = null;
        Integer textId = (Integer) this.properties2.get(MenuDataBuilder.textIdKey);
        text = textId == null ? ((text = (String) this.properties2.get(MenuDataBuilder.textKey)) == null ? "???" : text) : Resources.getString(textId.intValue());
        this.setTitle(text);
    }

    public final ListScreen createScreen() {
        String className = (String) this.properties2.get(MenuDataBuilder.classKey);
        BaseCommand cmd = BaseCommand.createCommand(className);
        if (cmd != null) {
            Hashtable initialProperties = (Hashtable) this.properties2.get(MenuDataBuilder.argumentsKey);
            // A new table receives every key and value from the arguments, so changes to the
            // command's table do not alter the menu data, though the values themselves are shared.
            Hashtable newProperties = new Hashtable();
            if (initialProperties != null) {
                Enumeration itr = initialProperties.keys();
                while (itr.hasMoreElements()) {
                    String key = (String) itr.nextElement();
                    newProperties.put(key, initialProperties.get(key));
                }
                cmd.setProperties(newProperties);
            }
        }
        this.menu.addCommand(cmd);
        // Always returns null; the new command reaches the menu through addCommand.
        return null;
    }

    public static void addItems(ListScreen group, Vector items) {
        // A null group or vector adds nothing, and every element must be a Hashtable or the cast
        // throws.
        if (group != null && items != null) {
            int size = items.size();
            for (int i = 0; i < size; ++i) {
                Hashtable ht = (Hashtable) items.elementAt(i);
                group.addStatic(new PropertyCommand(ht, group));
            }
        }
    }
}
