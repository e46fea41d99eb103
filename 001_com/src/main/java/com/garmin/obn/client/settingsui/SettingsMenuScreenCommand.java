package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;

import unnamed.FlagSet;

/**
 * Settings menu
 */
public class SettingsMenuScreenCommand extends BaseCommand {

  /**
   * Creates the command.
   */
  public SettingsMenuScreenCommand() {
    super(null, FlagSet.FLAG_NONE);
  }
  
  /**
   * Creates the settings screen.
   *   @return screen, a new SettingsScreen
   */
  public ListScreen createScreen() {
    // Subclasses override this to show a different item list in the same screen type.
    return new SettingsScreen(SettingsMenuItems.getItems());
  }
}
