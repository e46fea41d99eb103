/*
 * Opens the settings menu screen for the items from LocaleSettingsList, titled with the locale
 * string key, in place of the general settings list.
 */
package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.TextLabel;

public class LocaleSettingsMenuScreenCommand extends SettingsMenuScreenCommand {
   public final Screen createScreen() {
      SettingsMenuScreen screen = new SettingsMenuScreen(LocaleSettingsList.getSettingItems(), new TextLabel("TXT_LOCALE", false));
      return screen;
   }
}
