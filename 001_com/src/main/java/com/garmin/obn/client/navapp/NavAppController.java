/*
 * Controls the navigation app's screen flow. start2 registers the controller with the system
 * module, the screen manager and the resource refresher. The first resume builds the initial menu,
 * an optional GPS notice and the disclaimer, then checks authorization. handleCommand runs each
 * command: it records it in currentCommand, shows the screen the command creates, and then pops
 * the bar or ends the MIDlet depending on flags. handleError maps exception types and codes to
 * translated messages; when no specific message applies, buildErrorScreen offers a diagnostic
 * report assembled by buildDiagnostics.
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.ui.BackCommand;
import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.CdpKeys;
import com.garmin.obn.client.ui.ExitCommand;
import com.garmin.obn.client.ui.ItemClickListener;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.PropertyCommand;
import com.garmin.obn.client.ui.ScreenListener;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.ui.UiFactory;
import com.garmin.obn.client.pvt.LastPositionStore;
import com.garmin.obn.client.pvt.PvtException;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Module;
import com.garmin.obn.client.sys.SysModule;

import java.io.IOException;
import java.util.Vector;

import unnamed.ConnectionManager;
import unnamed.DeviceInfo;
import unnamed.DiagnosticDialog;
import unnamed.FlagSet;
import unnamed.FontUtil;
import unnamed.HttpResponseException;
import unnamed.InsufficientResourcesException;
import unnamed.MenuDataBuilder;
import unnamed.MpmClasses;
import unnamed.NetworkAccessDisabledException;
import unnamed.PhoneDevice;
import unnamed.PreferenceKeys;
import unnamed.ResourceBundleRefresher;
import unnamed.Resources;
import unnamed.RouteIoException;
import unnamed.ServerRequests;
import unnamed.ServiceException;
import unnamed.SettingKeys;
import unnamed.StatusException;
import unnamed.TextMetrics;
import unnamed.TextWrapper;
import unnamed.TransactionException;
import unnamed.ViewDetailCommand;

public final class NavAppController implements ScreenListener, ItemClickListener, Module {

  /**
   * Configuration property names whose values buildDiagnostics writes as "key: value" entries into
   * each diagnostic report.
   */
  private String[] configKeys = {
      "MIDlet-Name",
      "MIDlet-Version",
      "CLD-Protocol-Version",
      "Preferred-Pvt-Implementation",
      SettingKeys.mapSetKey,
      "Server-URL-0",
      "Server-URL-1",
      SettingKeys.lastLanguageKey,
      SettingKeys.distanceUnitsKey,
      SettingKeys.temperatureUnitsKey,
      "User-Account-Server-URL-0",
      "User-Account-Server-URL-1",
      PreferenceKeys.avoidancesPref,
      MpmClasses.viewName,
      PreferenceKeys.routePreferencePref,
      PreferenceKeys.vehiclePref,
      PreferenceKeys.voiceLanguagePref
  };

  /**
   * Static so showInitialMenu can restore it; stays null until the first resume builds it.
   */
  private static ListScreen initialMenu = null;
  /**
   * Guards resume so the startup screens are built and stacked only once.
   */
  private boolean started;
  /**
   * lastCommand and lastException keep the failure a diagnostic prompt was offered for, so that if
   * a DiagnosticDialog then fails, buildErrorScreen can still describe the first failure.
   */
  private BaseCommand lastCommand = null;
  /**
   * Set by handleCommand before each command builds its screen; buildErrorScreen and handleError
   * read it to choose between a diagnostic prompt and a plain message.
   */
  private BaseCommand currentCommand = null;

  private Throwable lastException = null;

  /**
   * Registers this controller with SysModule, as the ScreenManager navigator and screen listener,
   * and with ResourceBundleRefresher.
   */
  public final void start2() {
    SysModule.setNavApp(this);
    ScreenManager.setNavigator(this);

    new ScreenManager(DeviceInfo.getInstance());
    ScreenManager.addListener((ScreenListener) this);

    ResourceBundleRefresher.addListener(this);
  }

  public final void resume() {
    if (false == started) {
      try {
        String s = AppConfig.getProperty(NavAppKeys.initialMenuProperty);
        Vector menuList = MenuDataBuilder.buildMenu(s);

        // The menu items come from the menu data named by the initial-menu property, with an
        // InitialMenuBanner as the menu's header.
        initialMenu = UiFactory.getMenuItem(menuList, new InitialMenuBanner());
        // Constant condition: the initial menu items are always added
        if (102 == 102) {
          Vector vector = MenuDataBuilder.buildMenu("menu.initial_menu");
          PropertyCommand.addItems(initialMenu, vector);
        }
        // Bars are stacked in a fixed order: the initial menu, then the GPS notice if any, then
        // the disclaimer last.
        ScreenManager.stackBar(initialMenu);
        // If GPS access is disabled, stack a message box explaining it
        if (LastPositionStore.getInstance().getStatus() == 100) {
          StringBuffer gpsDisabledMsg = new StringBuffer();
          gpsDisabledMsg.append(Resources.translate("TXT_GPS_ACCESS_DISABLED"));
          gpsDisabledMsg.append("  ");
          gpsDisabledMsg.append(Resources.translate("TXT_GPS_ACCESS_DISABLED_REMEDY"));
          ScrollableList msgBox = new ScrollableList(gpsDisabledMsg.toString(), new FlagSet(Resources
              .translate("TXT_OK"), FlagSet.FLAG_FOUR | FlagSet.FLAG_ONE));
          ScreenManager.stackBar(msgBox);
        }
        FlagSet options = new FlagSet(Resources.translate("TXT_OK"), FlagSet.FLAG_FOUR | FlagSet.FLAG_TWO);
        options.setFlagSixtyFour(true);
        options.setFlagThirtyTwo(true);
        String s1 = Resources.translate("TXT_DISCLAIMER_TEXT");
        ScrollableList list = new ScrollableList(s1, options);
        list.setTitle(CdpKeys.pageIdWarning);
        list.setAcceptsInput(false);
        list.setSoftKeysEnabled(false);
        int fontStyle = FontUtil.resolveStyle(1);
        TextMetrics titleFont = FontUtil.getFont(64, fontStyle, 16);
        TextMetrics prescalculatedFont = FontUtil.getFont(64, 0, 0);
        TextMetrics titleFontMetrics = FontUtil.getFont(64, fontStyle, 0);
        TextMetrics rowFont = FontUtil.getFont(64, 0, 8);
        TextMetrics disclaimerFont = titleFontMetrics;
        TextMetrics listFont = rowFont;
        TextMetrics titleFontResult = titleFont;
        String disclaimerText = s1;
        boolean isBreqShorterThanScreenHeight = true;
        // Checks whether the disclaimer, wrapped to the screen width in titleFont, fits below one
        // titleFont line; e.g. a 320-pixel screen and a 20-pixel font leave 300, so 14 lines (280)
        // fit but 15 lines (300) do not.
        int availableTextHeight = ScreenManager.getScreenHeight() - titleFontResult.getHeight();
        Vector linesVec = TextWrapper.wrapText(disclaimerText, titleFontResult, ScreenManager.getScreenWidth());
        int breqlen = linesVec.size() * titleFontResult.getHeight();
        if (breqlen < availableTextHeight) {
          isBreqShorterThanScreenHeight = true;
        } else {
          isBreqShorterThanScreenHeight = false;
        }

        // When the text fits, the header uses titleFont and the rows use prescalculatedFont;
        // otherwise the header keeps titleFontMetrics and the rows keep rowFont.
        if (isBreqShorterThanScreenHeight) {
          disclaimerFont = titleFont;
          listFont = prescalculatedFont;
        }
        list.setHeader(new DisclaimerPanel(disclaimerFont));
        list.setRowMetrics(listFont);
        list.setShowFrame(false);
        list.setCentered(1);
        ScreenManager.stackBar(list);
      } catch (Exception e) {
        // Any failure while building the startup screens aborts resume with a RuntimeException
        // that carries only the original exception's text, and started stays false.
        throw new RuntimeException(e.toString());
      }
      // Hide the authorization screen unless the subscription is still in its initial state
      ListScreen authScreen = null;
      try {
        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
        int authState = subscriptionManager.getAuthState();
        if (authState != 0) {
          subscriptionManager.hideAuthScreen();
        }
      } catch (Exception ex) {
        // If the authorization check throws, an error screen whose only command is ExitCommand
        // replaces the current bar.
        authScreen = new ScrollableList(Resources.translate("TXT_UNABLE_TO_PROCESS_AUTHORIZATION_CHECK"),
            new ExitCommand());
        ScreenManager.setCurrentBar(authScreen);
      }
      PhoneDevice.getInstance();
      // started is set before the final popBar, so a later resume does not rebuild the screens.
      started = true;
      ScreenManager.popBar();
    }
  }

  public final void pause() {
  }

  /**
   * The exit popup appears only when Enable-Exit-Popup equals "true" in any letter case; the
   * property defaults to "false".
   */
  public final void stop() {
    boolean shouldShowExitingPopup = AppConfig.getPropertyOrDefault("Enable-Exit-Popup", "false")
        .equalsIgnoreCase("true");
    if (shouldShowExitingPopup) {
      String s = Resources.translate("TXT_EXITING_POPUP_MESSAGE");
      ScrollableList popupMsg = new ScrollableList(s, -1, null, true);
      ScreenManager.setCurrentBar(popupMsg);
    }
  }

  /**
   * Runs one command under the controller's lock. A BaseCommand's screen is shown as an overlay if
   * it is a ProgressBar; otherwise it replaces the current bar, which is stashed first unless the
   * command is special.
   */
  public final synchronized void handleCommand(FlagSet c) {
    ListScreen screen = null;
    boolean flag = false;
    boolean isExceptionThrownInCreateScreen = false;
    if (c instanceof BaseCommand) {
      try {
        BaseCommand command = (BaseCommand) c;
        currentCommand = command;
        screen = command.createScreen();
        flag = command.isFlagged();
        if (screen != null) {
          if (screen instanceof ProgressBar) {
            ScreenManager.showOverlayBar(screen);
          } else {
            if (!command.isSpecial()) {
              ScreenManager.stashCurrentBar();
            }
            ScreenManager.setCurrentBar(screen);
          }
        }
      } catch (Throwable throwable) {
        // A failure while creating or showing the screen pushes a diagnostic prompt built with
        // showDiagnosticScreen false, and this flag keeps the bar from being popped below.
        isExceptionThrownInCreateScreen = true;
        throwable.printStackTrace();

        ScreenManager.pushBar(buildErrorScreen(throwable, false));
      }
    }
    // FLAG_FOUR is tested first: a command with no screen and no failure pops the current bar, and
    // such a command never ends the MIDlet even if FLAG_SIXTEEN is also set; without FLAG_FOUR,
    // either FLAG_SIXTEEN or isFlagged ends it.
    if ((c.getFlags() & FlagSet.FLAG_FOUR) == FlagSet.FLAG_FOUR) {
      if (screen == null && !isExceptionThrownInCreateScreen) {
        ScreenManager.popBar();
      }
    } else if ((c.getFlags() & FlagSet.FLAG_SIXTEEN) == FlagSet.FLAG_SIXTEEN || flag) {
      SysModule.destroyMidlet();
    }
  }

  /**
   * A null screen hides the overlay instead; handleError passes null when it builds no screen, as
   * with TransactionException codes 999 and 0.
   */
  public final void showScreen(ListScreen listscreen) {
    if (listscreen != null) {
      listscreen.setListener(this);
      ScreenManager.pushBar(listscreen);
    } else {
      ScreenManager.hideOverlayBar();
    }
  }

  /* Shows a dialog describing the given error */
  public final void handleError(Throwable e) {
    NavAppController navapp = this;
    Throwable error = e;
    ListScreen screen = null;
    String errorMessage = null;
    // Appended to network-related messages; e.g. a retry count of 2 and a cached limit of 5 give "
    // (Method: 2/5)".
    String ioExceptionMessageSuffix = "  (Method: " + PhoneDevice.getInstance().getRetryCount() + "/"
        + PhoneDevice.getInstance().getCachedLimit() + ")";

    // A null error is replaced, so the type checks below fall through to the last two branches.
    if (error == null)
      error = new Exception("unknown");

    error.printStackTrace();

    if (error instanceof NetworkAccessDisabledException) {
      StringBuffer errormsg1 = new StringBuffer();
      errormsg1.append(Resources.translate("TXT_NETWORK_ACCESS_DISABLED"));
      errormsg1.append(" ");
      errormsg1.append(Resources.translate("TXT_NETWORK_APPLICATION_ACCESS_DISABLED_REMEDY"));
      errorMessage = errormsg1.toString();
    } else if (error instanceof RouteIoException) {
      errorMessage = Resources.translate("TXT_CORPORATE_NETWORK_UNAVAILABLE") + ioExceptionMessageSuffix;
    } else if (error instanceof IOException) {
      errorMessage = Resources.translate("TXT_NETWORK_UNAVAILABLE") + ioExceptionMessageSuffix;
    } else if (error instanceof TransactionException) {
      // Each known code maps to its own translated text; any other code gets the generic
      // processing text with the retry suffix.
      int code = ((TransactionException) error).getCode();
      switch (code) {
      case 15:
        errorMessage = Resources.translate("TXT_AUTHENTICATION_ERROR");
        break;

      case 35:
        errorMessage = Resources.translate("TXT_INVALID_SIM_IMEI");
        break;

      case 10:
        errorMessage = Resources.translate("TXT_ERROR_PROCESSING_REQUEST");
        break;

      case 20:
        errorMessage = Resources.translate("TXT_UNABLE_TO_FULFILL_REQUEST");
        break;

      // Code 999 hands an exit command for the server URL under the exit key to the navigator that
      // start2 set to this controller; like code 0, it leaves no message, so showScreen receives
      // null.
      case 999:
        ExitCommand exitCommand = new ExitCommand(ServerRequests.resolveServerUrl(NavAppKeys.exitUrlKey));
        ScreenManager.getNavigator().handleCommand(exitCommand);
        break;

      case 0:
        break;

      default:
        errorMessage = Resources.translate("TXT_ERROR_PROCESSING_REQUEST") + ioExceptionMessageSuffix;
        break;
      }

    } else if (error instanceof StatusException) {
      // Code 1 adds the network-access remedy text; every StatusException message ends with the
      // retry suffix.
      if (((StatusException) error).getCode() == 1) {
        StringBuffer errorMsgzzz = new StringBuffer();
        errorMsgzzz.append(error.getMessage());
        errorMsgzzz.append(" ");
        errorMsgzzz.append(Resources.translate("TXT_NETWORK_ACCESS_DISABLED_REMEDY"));
        errorMsgzzz.append(ioExceptionMessageSuffix);
        ScrollableList errorScreen = new ScrollableList(errorMsgzzz.toString(), BaseCommand.defaultCommand);
        screen = errorScreen;
      } else {
        ScrollableList errorScreen = new ScrollableList(error.getMessage() + ioExceptionMessageSuffix,
            BaseCommand.defaultCommand);
        screen = errorScreen;
      }
    } else if (error instanceof PvtException) {
      ScrollableList errorDialog = new ScrollableList(error.getMessage(), BaseCommand.defaultCommand);
      screen = errorDialog;
    } else if (error instanceof ServiceException) {

      ServiceException serviceError = (ServiceException) error;
      String errMsg = null;
      BaseCommand controlTab = null;

      ViewDetailCommand serviceExceptionObserver = new ViewDetailCommand(serviceError, Resources
          .translate("TXT_VIEW_DETAIL"));
      int code = serviceError.getCode();
      // Code 9 offers an optional update with a No button whose DismissCommand suppresses the
      // prompt; codes 10 and above require an update and offer an exit command beside View Detail.
      if (code == 9) {
        errMsg = Resources.translate("TXT_OPTIONAL_UPDATE_AVAILABLE");
        controlTab = new DismissCommand(navapp, Resources.translate("TXT_NO")
            , FlagSet.FLAG_FOUR
                | FlagSet.FLAG_ONE);
      } else if (code >= 10) {
        errMsg = Resources.translate("TXT_REQUIRED_UPDATE_AVAILABLE");
        controlTab = new ExitCommand();
      }
      ScrollableList errorScreen = new ScrollableList(errMsg, serviceExceptionObserver);
      errorScreen.addObserver(controlTab);
      screen = errorScreen;
    } else if (error instanceof InsufficientResourcesException) {
      ScrollableList insufficientResourcesScreen = new ScrollableList(error.getMessage(),
          BaseCommand.defaultCommand);
      screen = insufficientResourcesScreen;
    } else if (error instanceof HttpResponseException) {
      HttpResponseException httpError = (HttpResponseException) error;
      int errorType;
      // The connection manager is reset before the message is built, e.g. "... (http error code:
      // 404)".
      ConnectionManager.reset();
      errorType = httpError.getResponseCode();
      String errorMsg = Resources.translate("TXT_UNABLE_TO_FULFILL_REQUEST")
          + " (http error code: " + errorType + ")";
      ScrollableList errorScreen = new ScrollableList(errorMsg, BaseCommand.defaultCommand);
      screen = errorScreen;
    } else if (navapp.currentCommand != null && navapp.currentCommand != null) {
      screen = navapp.buildErrorScreen(error, true);
    } else {
      errorMessage = Resources.translate("TXT_ERROR_PROCESSING_REQUEST");
    }

    // A plain message from the branches above becomes a screen with the default command.
    if (errorMessage != null) {
      ScrollableList errorScreen = new ScrollableList(errorMessage, BaseCommand.defaultCommand);
      screen = errorScreen;
    }

    showScreen(screen);
  }

  /**
   * Works in two modes: if the current command is a DiagnosticDialog, it shows a failure screen
   * built from the saved lastException and lastCommand; otherwise it saves this failure and its
   * command and asks whether to report it.
   */
  private ListScreen buildErrorScreen(Throwable e, boolean showDiagnosticScreen) {
    ListScreen listscreen = null;
    if (currentCommand instanceof DiagnosticDialog) {
      StringBuffer stringbuffer = new StringBuffer();
      if (lastException != null) {
        String s;
        if ((s = lastException.getClass().getName()) != null) {
          // Keeps only the simple class name, e.g. "java.io.IOException" becomes "IOException";
          // the message and toString follow, separated by spaces.
          stringbuffer.append(s.substring(s.lastIndexOf('.') + 1));
        }
        if ((s = lastException.getMessage()) != null) {
          if (stringbuffer.length() > 0) {
            stringbuffer.append(" ");
          }
          stringbuffer.append(s);
        }
        if ((s = lastException.toString()) != null) {
          if (stringbuffer.length() > 0) {
            stringbuffer.append(" ");
          }
          stringbuffer.append(s);
        }
      }
      if (lastCommand != null) {
        Vector vector = buildDiagnostics(lastCommand);
        for (int i = 0; i < vector.size(); i++) {
          stringbuffer.append(" ");
          stringbuffer.append(vector.elementAt(i));
        }
      }
      listscreen = new ScrollableList(Resources.translate("TXT_REPORT_DIAGNOSTIC_FAILED")
          + "\n" + stringbuffer.toString(), BaseCommand.defaultCommand);
    } else {
      lastException = e;
      lastCommand = currentCommand;
      listscreen = null;
      String s = null;
      // PROMPT1 is used for errors routed through handleError, PROMPT2 for failures caught in
      // handleCommand.
      if (showDiagnosticScreen) {
        s = Resources.translate("TXT_REPORT_DIAGNOSTIC_PROMPT1");
      } else {
        s = Resources.translate("TXT_REPORT_DIAGNOSTIC_PROMPT2");
      }
      listscreen = new ScrollableList(s, null);
      // The prompt offers a DiagnosticDialog carrying the command, the error and its diagnostics,
      // plus a No button.
      listscreen.addObserver(new DiagnosticDialog(currentCommand, e, buildDiagnostics(currentCommand), showDiagnosticScreen));
      listscreen.addObserver(new BackCommand(Resources.translate("TXT_NO")));
    }
    return listscreen;
  }

  /**
   * Attaches this controller to every screen that is entered, as showScreen does for screens it
   * pushes.
   */
  public final void onEnter(ListScreen listscreen) {
    listscreen.setListener(this);
  }

  public final void onExit(ListScreen listscreen) {
  }

  public final void showInitialMenu() {
    // Clears the screen stack and shows the menu built in resume; before the first resume, that
    // menu is null.
    ScreenManager.clearStack();
    ScreenManager.setCurrentBar(initialMenu);
  }
  public final void showAppUpdated() {
    ScrollableList dlg = new ScrollableList(Resources.translate("TXT_APP_UPDATED"),
        new BackCommand());
    ScreenManager.pushBar(dlg);
  }

  private Vector buildDiagnostics(BaseCommand basecommand) {
    // The list holds the controller's simple class name, the command's properties when a command
    // is given, one "key: value" entry per configKeys name, and the device model, so 19 or 20
    // entries.
    Vector vector = new Vector();
    String s1 = getClass().getName();
    vector.addElement(s1.substring(s1.lastIndexOf('.') + 1));
    if (basecommand != null) {
      vector.addElement(basecommand.getProperties().toString());
    }
    for (int i = 0; i < configKeys.length; i++) {
      String s = AppConfig.getProperty(configKeys[i]);
      // If getProperty returns null for a missing key, string concatenation writes "key: null", so
      // the key still appears in the report.
      vector.addElement(configKeys[i] + ": " + s);
    }

    vector.addElement("Device-Model-Id: " + PhoneDevice.getInstance().getModel());
    return vector;
  }
}
