package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.ui.ListScreen;

/**
 * This command creates a screen for the Locale settings.
 */
public class LocaleSettingsMenuScreenCommand extends SettingsMenuScreenCommand {

  /**
   * Creates the locale settings screen.
   *   @return screen, a new SettingsScreen
   */
  public final ListScreen createScreen() {
    // Uses the same screen type as the settings menu, filled with the unit setting items instead.
    return new SettingsScreen(UnitSettingsItems.getItems());
  }
}
