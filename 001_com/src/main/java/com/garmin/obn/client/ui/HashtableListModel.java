/*
 * Supplies menu rows from a Vector of Hashtables, one table per row. Each row's text comes from a
 * resource id or a raw string. A row may carry an icon frame, built from a sprite resource that is
 * fetched once and then shared. Selecting a row creates a command from the row's class name, gives
 * it a copy of the row's argument table and hands it to the screen navigator. The model also
 * listens for language changes so that MenuDataBuilder.resolveTextIds can rework the same item
 * tables.
 */
package com.garmin.obn.client.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.PropertyEvent;
import com.garmin.obn.client.sys.PropertyListener;

import unnamed.MenuDataBuilder;
import unnamed.Resources;
import unnamed.SettingKeys;
import unnamed.SpriteWrapper;

/**
 * Item source for a menu screen built from a Vector of Hashtables.
 */
public class HashtableListModel implements ItemSource, PropertyListener {

    // Parameters to be copied into the next command
    private final Hashtable extraParams;

    /**
     * The caller's Vector is kept by reference, so rows the caller adds or removes later show up
     * here; every index given to the ItemSource methods indexes it directly, and elementAt throws
     * if the index is out of range.
     */
    private final Vector items;

    /**
     * Fetched lazily by the first row that has a frame key, then reused for every later frame.
     */
    private SpriteWrapper iconResource;

    /**
     * @param item A Vector of <code>Hashtables</code>, one per menu item.
     *                      <ul><li> Each needs key <code>MenuDataBuilder.textIdKey</code> for resource I.D.
     *                              OR key <code>MenuDataBuilder.textKey</code> for raw String
     *                          <li> Also key <code>MenuDataBuilder.classKey</code>, the name of the
     *                              <code>BaseCommand</code> that implements the item.
     *                      </ul>
     * @param data Not used.
     */

    public HashtableListModel(Vector item, Hashtable data) {
        items = item;
        // This field is final and set to null here, so the extra-parameter loop in resolve is
        // skipped for objects built by this constructor.
        extraParams = null;
        // Registration for the language key is what lets onChange refresh the item texts.
        AppConfig.addListener(SettingKeys.lastLanguageKey, this);
    }

    // From ItemSource
    public final Object getItemData(ScrollList menu, int itemIndex) {
        Hashtable item = (Hashtable) items.elementAt(itemIndex);
        String key = (String) item.get(MenuDataBuilder.frameIndexKey);
        SpriteFrame frame = null;

        // A row without frameIndexKey yields null, meaning it has no icon.
        if (key != null) {

            if (iconResource == null) {
                iconResource = UiFactory.getComponent(1001);
            }

            frame = new SpriteFrame(iconResource, key);
        }

        return frame;
    }

    // From ItemSource
    public final String getItemText(ScrollList menu, int itemIndex, IntTriple cols) {
        Hashtable item = (Hashtable) items.elementAt(itemIndex);
        // A resource id takes precedence: if a row has both textIdKey and textKey, the localized
        // string is shown and the raw string is ignored.
        Integer i = (Integer) item.get(MenuDataBuilder.textIdKey);

        if (i != null) {
            return Resources.getString(i.intValue());
        }

        String label = (String) item.get(MenuDataBuilder.textKey);

        if (label == null) {
            // A row with neither key still gets a visible placeholder instead of null.
            return "???";

        } else {
            return label;
        }
    }

    // From ItemSource
    public final int getItemType(ScrollList menu) {
        // Reports the row count, e.g. 5 for a Vector of five item tables.
        return items.size();
    }

    // From ItemSource
    public BaseCommand resolve(Widget menu) {
        // The cast requires the caller to pass the ScrollList whose selection refers to this
        // model's rows.
        int itemIndex = ((ScrollList) menu).getSelectedIndex();
        Hashtable item = (Hashtable) items.elementAt(itemIndex);
        final String className = (String) item.get(MenuDataBuilder.classKey);
        BaseCommand command = BaseCommand.createCommand(className);

        // If no command could be created for the class name, nothing is copied or dispatched.
        if (command != null) {
            Hashtable param = (Hashtable) item.get(MenuDataBuilder.argumentsKey);
            // The arguments are copied entry by entry into a fresh table, so the command never
            // receives the row's own Hashtable instance.
            Hashtable newParams = new Hashtable();

            if (param != null) {
                Enumeration e = param.keys();

                while (e.hasMoreElements()) {
                    String k = (String) e.nextElement();
                    newParams.put(k, param.get(k));
                }

                // setProperties is only called when the row has an arguments table; otherwise the
                // command keeps its own defaults.
                command.setProperties(newParams);
            }

            if (extraParams != null) {
                Enumeration e = extraParams.keys();

                while (e.hasMoreElements()) {
                    String k = (String) e.nextElement();
                    command.setObject(k, extraParams.get(k));
                }
            }
        }
        if (command != null) {
            // Dispatching to the navigator is the only effect; the method returns null in every
            // case, command or not.
            ScreenManager.getNavigator().handleCommand(command);
        }
        return null;
    }

    // From PropertyListener
    public final void onChange(PropertyEvent evt) {
        // The null check on items covers a model built without a Vector.
        if (evt.getName().equals(SettingKeys.lastLanguageKey) && (items != null)) {
            MenuDataBuilder.resolveTextIds(items);
        }
    }

    public final Hashtable getItem(int index) {
        return (Hashtable) items.elementAt(index);
    }
}
