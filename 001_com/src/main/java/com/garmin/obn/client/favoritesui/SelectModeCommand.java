/*
 * Builds the credential entry form for the portal account. When the "mode" property equals "new",
 * the form has one username field and its done command creates an account. Any other value adds a
 * masked password field and a login command. The property must be set before createScreen, because
 * it is dereferenced without a null check. The form is titled with PortalKeys.authInfoForm, so
 * that PortalAccountCommand can recognise and pop it after a new username succeeds.
 */
package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ConstrainedInputScreen;
import com.garmin.obn.client.ui.EditField;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuDrawing;
import com.garmin.obn.client.ui.ScreenManager;

import unnamed.FlagSet;
import unnamed.Resources;

/** Gets the authentication credentials (username, and password for an existing account) */
public class SelectModeCommand extends BaseCommand {

  public SelectModeCommand() {
    super(Resources.translate("TXT_RESET"), FlagSet.FLAG_NONE);
  }


  public final ListScreen createScreen() {
    ListScreen scr = null;

    String mode = getProperty("mode");

    String blurb = null;

    if (mode.equals("new") == true) {
      blurb = Resources.translate("TXT_USERNAME_CREATE");
    }
    else {
      blurb = Resources.translate("TXT_USERNAME_ENTER");
    }


    ConstrainedInputScreen form = new ConstrainedInputScreen();

    ScreenManager.getScreenWidth();
    MenuDrawing.getScreenHeight();

    EditField ed = EditField.create(blurb, 50);

    ed.setJustification((byte)1);

    form.resolve(ed);

    // set the form's name so we can find it later if we wish
    form.setTitle(PortalKeys.authInfoForm);

    // set command
    PortalAccountCommand nextCmd = null;

    if (mode.equals("new") == true) {
      // The fields themselves are handed over, so their text is read only when the done command
      // runs, after the user has typed.
      nextCmd = new PortalAccountCommand(ed);
    }
    else {
      String pwBlurb = Resources.translate("TXT_PASSWORD_ENTER");

      ScreenManager.getScreenWidth();
      MenuDrawing.getScreenHeight();

      EditField passwordEntry = EditField.create(pwBlurb, 50);

      passwordEntry.setJustification((byte)1);
      passwordEntry.setMasked(true);

      form.resolve(passwordEntry);

      // username and password entry
      nextCmd = new PortalAccountCommand(ed, passwordEntry);
    }

    form.setDoneCommand(nextCmd);

    scr = form;

    return scr;
  }
}
