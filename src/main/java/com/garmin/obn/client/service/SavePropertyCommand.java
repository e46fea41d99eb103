package com.garmin.obn.client.service;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.syspage.MenuItem;

/**
 * Saves the value of an edit field as a system property.
 */
final class SavePropertyCommand extends Page {

    /* the editable field */
    private final EditField valueField;

    /* the key to modify the value */
    private final String key;

    /**
     * Constructs a new SavePropertyCommand with the given key and value field.
     * The contents of the field are read when the command is executed.
     * @param key
     *            The key the value is associated with.
     * @param valueField
     *            The field containing the value to save.
     */
    public SavePropertyCommand(String key, EditField valueField) {
        super(Resources.translate("TXT_OK"), MenuItem.FLAG_BACK);
        this.key = key;
        this.valueField = valueField;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garmin.obn.client.menu.Page#createScreen()
     */
    public final ContainerPanel createScreen() {
        // Store the edited value
        SystemProperties.setValue(this.key, this.valueField.toString());
        return null;
    }
}
