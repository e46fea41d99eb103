/*
 * Creates the settings menu screen from the cached SettingsItemList items under the view settings
 * title; subclasses override createScreen to show a different item list.
 */
package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.TextLabel;

import unnamed.ItemStyle;

public class SettingsMenuScreenCommand extends BaseScreen {
   public SettingsMenuScreenCommand() {
      super(null, ItemStyle.DEFAULT_STYLE);
   }

   public Screen createScreen() {
      SettingsMenuScreen screen = new SettingsMenuScreen(SettingsItemList.getSettingItems(), new TextLabel("TXT_VIEW_SETTINGS", false));
      return screen;
   }
}
