package com.garmin.obn.client.service;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.EditField;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.sys.PropertyStore;

import unnamed.ItemStyle;
import unnamed.Strings;

/**
 * An OK-labelled command holding a property key and the edit field whose text is saved under it.
 */
final class SaveSettingCommand extends BaseScreen {

    private final String key;
    private final EditField value;

    public SaveSettingCommand(String key, EditField value) {
        super(Strings.get("TXT_OK"),ItemStyle.OK);
        this.key = key;
        this.value = value;
    }

    public final Screen createScreen() {
        // Writes the field's toString text to PropertyStore under the key given at construction.
        PropertyStore.setString(key, value.toString());

        return null;
    }


}
