package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Hashtable;

/**
 * Special command for opening the setting editor. The property definition is
 * looked up by key, so that this command may be used for any AppPropertyDef.
 * 
 * @see AppPropertyDef
 */
public class EditAppPropertyCommand extends Page {

    /**
     * Constructor.
     */
    public EditAppPropertyCommand() {
        // No title and empty flags; what the screen shows depends only on the objects attached to
        // this page.
        super(null, MenuItem.FLAG_EMPTY);
    }

    /**
     * Create the settings editor.
     * 
     * @return the settings editor
     */
    public final ContainerPanel createScreen() {
        ContainerPanel panel = null;
        // The definition is looked up by key; a missing value, or one of another type, gives a
        // null screen.
        Object obj = getObject(AppPropertyKeys.settableDefKey);
        if (obj instanceof AppPropertyDef) {
            AppPropertyDef settableDef = (AppPropertyDef) obj;

            // Look for a Hashtable of delayed settings
            Hashtable delayedSettings = null;
            obj = getObject(AppPropertyKeys.delayedSettingsKey);
            // A missing or mistyped entry leaves delayedSettings null, which the editor accepts.
            if (obj instanceof Hashtable) {
                delayedSettings = (Hashtable) obj;
            }

            // If the property is fixed, it is not directly editable, but we
            // allow it to be shown anyway.
            if (settableDef.isEditable() || settableDef.isFixed()) {
                // isEditable is the negation of isFixed, so this is reached for every definition
                // found above.
                panel = new SettingChoiceScreen(settableDef, delayedSettings);
            }
        }
        // Null when no definition is attached.
        return panel;
    }
}
