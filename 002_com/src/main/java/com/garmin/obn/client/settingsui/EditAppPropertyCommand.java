/*
 * Reads a SettingsOption and an optional Hashtable of pending values from this command's
 * properties and opens a ToggleSettingsMenu for them.
 */
package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.Screen;

import java.util.Hashtable;

import unnamed.ItemStyle;

public class EditAppPropertyCommand extends BaseScreen {
   public EditAppPropertyCommand() {
      super(null, ItemStyle.DEFAULT_STYLE);
   }

   public final Screen createScreen() {
      ToggleSettingsMenu menu = null;
      Object target = this.getProperty(EditKeys.SETTING);
      if(target instanceof SettingsOption) {
         SettingsOption setting = (SettingsOption)target;
         Object properties = this.getProperty(EditKeys.PROPERTIES);
         Hashtable values = null;
         if(properties instanceof Hashtable) {
            values = (Hashtable)properties;
         }

         // Since isSingleChoice is the negation of isBitFlags, any SettingsOption reaches here;
         // null is returned only when the setting property is absent or not a SettingsOption.
         if(setting.isSingleChoice() || setting.isBitFlags()) {
            menu = new ToggleSettingsMenu(setting, values);
         }
      }

      return menu;
   }
}
