/*
 * Runs as a command that suppresses the update prompt and creates no screen, so handleCommand pops
 * the current bar when its flags include FLAG_FOUR.
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;

import unnamed.ServerRequests;

final class DismissCommand extends BaseCommand {
  DismissCommand(NavAppController navAppController, String s, int i) {
    super(s, i);
  }

  public final ListScreen createScreen() {
    ServerRequests.suppressUpdatePrompt(true);
    return null;
  }
}
