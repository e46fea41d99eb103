package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.BackCommand;
import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ScrollableList;

import unnamed.FlagSet;
import unnamed.Resources;

/** Asks the user to confirm the reset of the stored activation info. */
public final class ResetConfirmCommand extends BaseCommand {

  public ResetConfirmCommand() {
    super(Resources.translate("TXT_RESET"), FlagSet.FLAG_TWO);
  }


  /**
   * Yes clears the stored activation info; No only goes back.
   */
  public final ListScreen createScreen() {
    ListScreen scr;

    // yes/no from a list
    ScrollableList sl = new ScrollableList(
      Resources.translate("TXT_RESET_CONFIRMATION"), null);

    sl.addCommand(new BackCommand(Resources.translate("TXT_NO")));

    sl.addCommand(new ResetYesCommand());

    scr = sl;

    return scr;
  }
}
