package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuScreen;
import com.garmin.obn.client.ui.ScreenManager;

import java.util.Vector;

import unnamed.FlagSet;
import unnamed.MenuDataBuilder;
import unnamed.Resources;

/**
 * Clears the stored activation info and rebuilds the find-my-locations menu under Where To.
 */
public final class ResetYesCommand extends BaseCommand {

  public ResetYesCommand() {
    super(Resources.translate("TXT_YES"), FlagSet.FLAG_TWO);
  }


  /**
   * Cleared first so later getActivationId calls see no activation.
   */
  public final ListScreen createScreen() {
    ListScreen scr;
    // delete the store
    ActivationInfoStore.clear();


    // pop back to Where To? Screen
    ScreenManager.popToTag(MenuKeys.whereToMenu);

    // and....from there, go down the hierarchy to the first screen by directly
    // reinstantiating it
    Vector menu = MenuDataBuilder.buildMenu(MenuKeys.findMyLocationsMenu);

    scr = new MenuScreen(menu, true, false, null);

    return scr;
  }

  /**
   * Always true once this command has been created.
   */
  public final boolean isSpecial() { return true; }
}
