package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.BackCommand;
import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.EditField;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.SysModule;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.Loadable;
import unnamed.RecordCodec;
import unnamed.Resources;
import unnamed.ResultListener;
import unnamed.ServerRequests;
import unnamed.StringTemplate;
import unnamed.FlagSet;

/** Sends the entered username (and password) to the server. If they cannot be validated a
 proper screen is shown to the user. Otherwise the activation id and username are stored,
 and the next screen is shown. */
public final class PortalAccountCommand extends BaseCommand
implements ResultListener {

  private String username = null, password = null;
  private boolean saved = false;
  private ProgressBar pendingRequest = null;
  private EditField usernameField = null, passwordField = null;
  // 1 to create a username, 2 to log in with username and password, 3 for the completion screen
  private int mode = 0;


  /** Creates a new username from the entered name. */
  public PortalAccountCommand(
    EditField userfld) {
    // Chains to the two-field constructor with no password field, then overrides its mode 2 with
    // 1.
    this(userfld, null);
    mode = 1;
  }

  /** Presuppose this is a "completion" screen type */
  public PortalAccountCommand(String password) {
    // The chained constructors set mode 2 then 1; 3 is set last.
    this((EditField)null);
    mode = 3;
    this.password = password;
  }


  public PortalAccountCommand(
    EditField userfld, EditField passfld) {
    super(Resources.translate("TXT_OK"), FlagSet.FLAG_NONE);

    usernameField = userfld;
    passwordField = passfld;
    mode = 2;
  }


  /**
   * Modes 1 and 2 return a progress bar and continue in onResult. Mode 3 returns the completion
   * screen, or null if fewer than two strings are stored.
   */
  public final ListScreen createScreen() {
    ListScreen scr = null;

    saved = false;

    // new username
    if (mode == 1) {
      // username is present
      username = usernameField.toString();

      // set property in case of error
      setProperty("username", username);

      // Creating a username sends the current activation id, if any; logging in sends none.
      String activationId = ActivationInfoStore.getActivationId();

      Loadable request = ServerRequests.submitUserDataUpdate(
        this, username, null, activationId);

      pendingRequest = new ProgressBar(request);

      // return pending screen
      scr = pendingRequest;
    }
    // existing account
    else if (mode == 2) {
      username = usernameField.toString();

      // set property just in case
      setProperty("username", username);

      Loadable request = ServerRequests.submitUserDataUpdate(
        this, usernameField.toString(), passwordField.toString(), null);

      pendingRequest = new ProgressBar(request);

      // return pending screen
      scr = pendingRequest;
    }
    // done
    else {

      // Stored as {activation id, username}, as written in onResult.
      String[] info = ActivationInfoStore.getStoredInfo();

      // the stored info holds the activation id and the username
      if (info.length >= 2) {
        username = info[1];

        scr = PortalAccountCommand.buildCompletionScreen(username, password, true);
      }
    }
    return scr;
  }


  /**
   * Element 0 is the status table. On 0, element 1 holds the activation id and temporary password.
   * 25 means the username is taken, 15 invalid credentials.
   */
  public final void onResult(Object values) {

    if (pendingRequest != null) {
      pendingRequest.finishAndGetValue();
    }

    try {
      Vector rs = (Vector)values;

      Hashtable status = (Hashtable)rs.elementAt(0);

      String activityStatusString = (String)status.get(RecordCodec.activityStatusKey);

      if (activityStatusString == null || activityStatusString.length() <= 0) {
        onError(new Exception("activity status not set on response"));
        return;
      }

      int actStatus = Integer.parseInt(activityStatusString);

      if (actStatus != 0) {
        // username taken
        if (actStatus == 25) {
          String outView = "TXT_USERNAME_TAKEN_POST_TEXT";

          // The translation has an "@USERNAME@" placeholder that gets the entered name.
          String translation = Resources.translate(outView);

          // now insert the username
          translation = StringTemplate.replaceAll(translation, "@USERNAME@", username);

          ScreenManager.getNavigator().show(new ScrollableList(translation, backCommand));
        }
        else if (actStatus == 15) {
          // username/password were invalid

          StringBuffer buff = new StringBuffer();

          String outView = "TXT_USERNAME_PASSWORD_INVALID";

          String translation = Resources.translate(outView);

          buff.append(translation);

          ScreenManager.getNavigator().show(new ScrollableList(
            buff.toString(), backCommand));
        }
        else {
          onError(new Exception("unexpected activity status [" + actStatus + "]"));
        }
      }
      else {
        // success

        if (rs.size() > 1) {
          Hashtable record = (Hashtable)rs.elementAt(1);

          String pid = (String)record.get(RecordCodec.pidKey);

          String authPass = (String)record.get(RecordCodec.authPassKey);

          // An absent password is shown as an empty string.
          if (authPass == null) {
            authPass = "";
          }

          // Order matters: getActivationId reads index 0, the completion screen reads index 1.
          String[] info = {pid, username};

          // record successful entry
          ActivationInfoStore.store(info);

          // go back to the Where To? screen
          ScreenManager.popToTag(MenuKeys.whereToMenu);

          // Reported through isSpecial.
          saved = true;

          {
            // show completion screen with username and password

            if (mode == 1) {

              // pop the username entry form if it is still the current bar
              String temp = ScreenManager.getCurrentBar().getTitle();

              // Pops the credentials form only if it is still the current bar, matched by title.
              if (temp != null && temp.equals(PortalKeys.authInfoForm) == true) {
                ScreenManager.popBar();
              }

              ListScreen sl = buildCompletionScreen(username, authPass, false);

              ScreenManager.getNavigator().show(sl);
            }
            else if (mode == 2) {

              ListScreen scr = (new PortalLocationsCommand()).createScreen();

              // A progress bar is shown as an overlay; any other screen is navigated to.
              if (scr instanceof ProgressBar == true) {
                ScreenManager.showOverlayBar(scr);

              }
              else {
                ScreenManager.getNavigator().show(scr);
              }
            }
            else {
              onError(new Exception("unknown mode [" + mode + "]"));
            }
          }

        }
        else {

          onError(new Exception("result set size <= 0"));
        }
      }
    }
    catch (Throwable t) {
      this.onError(t);
    }
  }


  public final void onError(Throwable t) {
    SysModule.getNavApp().reportError(t);
  }


  public final boolean isSpecial() { return saved; }


  private static ListScreen buildCompletionScreen(
    String username, String password, boolean showSelectMode) {

    // The portal URL comes from config and replaces "@URL@" in the instructions.
    String portalUrl = AppConfig.getProperty(PortalKeys.portalUrlParam);

    String completionBlurb = Resources.translate("TXT_PORTAL_COMPLETION_INSTRUCTIONS");

    // now insert the URL
    completionBlurb = StringTemplate.replaceAll(completionBlurb, "@URL@", portalUrl);

    StringBuffer completionBuff = new StringBuffer(completionBlurb);

    // Layout: instructions, then each label followed by ":" and a newline, then its value.
    completionBuff.append('\n');
    completionBuff.append(Resources.translate("TXT_USERNAME")).append(":\n");
    completionBuff.append(username).append('\n');
    completionBuff.append(Resources.translate("TXT_TEMP_PASSWORD")).append(":\n");
    completionBuff.append(password);

    String finalBlurb = completionBuff.toString();

    ScrollableList sl = new ScrollableList(finalBlurb, new BackCommand(Resources.translate("TXT_DONE")));

    // Only the completion screen built from stored info (mode 3) offers creating a new username.
    if (showSelectMode == true) {

      SelectModeCommand cmd = new SelectModeCommand();

      cmd.setProperty("mode", "new");

      sl.addCommand(cmd);
    }

    return sl;
  }
}
