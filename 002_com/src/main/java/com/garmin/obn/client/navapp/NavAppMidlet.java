/*
 * Drives the application's top-level screens and turns alerts and errors into what the user sees.
 * start registers this object with Diagnostics and the screen manager, and showDisclaimer then
 * builds the startup stack once: main menu, an optional GPS notice, and the disclaimer.
 * handleAlert turns an alert command into a screen, an overlay, a return home or an exit.
 * handleError maps each throwable type to a localized message with a reference code. The fields
 * activeAlert, lastAlert and lastError link handleAlert, handleError and buildErrorScreen, so that
 * a failed diagnostic report can still describe the error that caused it.
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.ui.BackCommand;
import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.CommandListener;
import com.garmin.obn.client.ui.Config;
import com.garmin.obn.client.ui.ExitCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ListScreen2;
import com.garmin.obn.client.ui.LookupCommand;
import com.garmin.obn.client.ui.MenuBuilder;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenListener;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.pvt.PvtException;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.Diagnostics;
import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.sys.NumberListener;
import com.garmin.obn.client.sys.PropertyStore;

import java.io.IOException;
import java.util.Vector;

import unnamed.AddressKeys;
import unnamed.ConfigKeys;
import unnamed.ConnectionManager;
import unnamed.CorporateNetworkException;
import unnamed.DeviceIds;
import unnamed.DeviceKeys;
import unnamed.DiagnosticReportCommand;
import unnamed.FatalException;
import unnamed.Font;
import unnamed.FontFactory;
import unnamed.HttpStatusException;
import unnamed.InsufficientResourcesException;
import unnamed.ItemStyle;
import unnamed.LocaleKeys;
import unnamed.MapRenderer;
import unnamed.NetworkAccessDeniedException;
import unnamed.ScreenProvider;
import unnamed.SearchSettings;
import unnamed.ServerApi;
import unnamed.Strings;
import unnamed.TextUtil;
import unnamed.TransactionException;
import unnamed.UpdateDetailsCommand;
import unnamed.UpdateRequiredException;

public final class NavAppMidlet implements ScreenListener, CommandListener,
        NumberListener {

    /**
     * Property keys that buildDiagnosticInfo reads, each added to the report as "key: value".
     */
    private String[] propertyNames = { "MIDlet-Name", "MIDlet-Version",
            "CLD-Protocol-Version", ConfigKeys.CLIENT_VERSION, "Server-URL-0",
            "Server-URL-1", ConfigKeys.CARRIER, ConfigKeys.SKU,
            "User-Account-Server-URL-0", "User-Account-Server-URL-1",
            DeviceKeys.PLATFORM, LocaleKeys.LANGUAGE,
            DeviceKeys.MODEL, DeviceKeys.FIRMWARE,
            DeviceKeys.DEVICE_ID };

    /**
     * Static, so it is shared by every instance; showDisclaimer sets it to the main menu, and
     * returnToMainMenu shows it again.
     */
    private static Screen currentDisplayable = null;

    /**
     * Set only after the startup stack is built, so later showDisclaimer calls do nothing.
     */
    private boolean started;

    /**
     * The alert in effect when a diagnostic prompt was last built; it is kept so a failure report
     * can list its details.
     */
    private BaseScreen lastAlert = null;

    /**
     * Set by handleAlert before its screen is created, so an error raised while creating that
     * screen already sees the alert.
     */
    private BaseScreen activeAlert = null;

    /**
     * The throwable behind the last diagnostic prompt; its details are shown if sending that
     * report fails.
     */
    private Throwable lastError = null;

    /**
     * Registers the listeners and creates the screen manager.
     */
    public void start() {
        // The command listener is set before the manager is constructed and the screen listener
        // after it.
        Diagnostics.register(this);
        ScreenManager.setCommandListener(this);
        new ScreenManager(ScreenProvider.getInstance());
        ScreenManager.setScreenListener(this);
    }

    public void showDisclaimer() {
        // If the first try block throws, started stays false, so a later call starts the build
        // again.
        if (!started) {
            try {
                // The main menu goes onto the stack first, so it lies under every screen pushed
                // after it.
                currentDisplayable = createMainMenu();
                ScreenManager.pushScreen(currentDisplayable);
                // Status 100 is the same value that handleError maps to the GPS-access-disabled
                // message; here it adds a notice offering an OK command that returns home and
                // closes.
                if (PvtService.getInstance().getStatus() == 100) {
                    String message = Strings
                            .get("TXT_GPS_ACCESS_DISABLED");
                    message += "  "
                            + Strings.get("TXT_GPS_ACCESS_DISABLED_REMEDY");
                    ScreenManager
                            .pushScreen(new ListScreen(
                                    message,
                                    new ItemStyle(
                                            Strings.get("TXT_OK"),
                                            ItemStyle.FLAG_RETURN_HOME | ItemStyle.FLAG_CLOSE)));
                }
                // The accept command is the disclaimer screen's default and is enabled at once.
                ItemStyle okCommand = new DisclaimerAcceptCommand(this,
                        Strings.get("TXT_OK"), ItemStyle.FLAG_ACCEPT
                                | ItemStyle.FLAG_PRIMARY);
                okCommand.setDefault(true);
                okCommand.setEnabled(true);

                String disclaimer = Strings
                            .get("TXT_DISCLAIMER_TEXT");

                // The disclaimer is pushed last, above the main menu and any GPS notice.
                ListScreen list = new ListScreen(disclaimer, okCommand);
                list.addCommand(Config.DISCLAIMER);
                list.setKeyEnabled(false);
                list.setFocusable(false);

                // The bold style is resolved once and shared by the two bold fonts; all four
                // candidates differ only in their style and last arguments.
                int bold = FontFactory.resolveStyle(1);

                Font larger = FontFactory.getFont(64, bold, 16);

                Font simplified = FontFactory.getFont(64, 0, 0);

                Font smaller = FontFactory.getFont(64, bold, 0);

                Font smallerest = FontFactory.getFont(64, 0, 8);

                // By default the smaller bold font is used for the title and the smallest font for
                // the body text.
                Font banner = smaller;
                Font text = smallerest;

                // The fit test measures the text in the large title font.
                Font noTitle = larger;
                boolean fit = false;

                // How much space is left after making room for the title.
                int secondaryHeight = ScreenManager.getHeight()
                - noTitle.getHeight();

                // If the disclaimer fits below the title in the large font,
                // use the larger fonts. Else use the smaller fonts.
                Vector disclaimerLines = TextUtil.wrapLines(disclaimer, noTitle,
                        ScreenManager.getWidth());
                // Strict less-than, so text that exactly fills the space does not fit. Example:
                // screen height 320 and font height 20 give 300; 14 lines need 280 and fit, while
                // 15 lines need 300 and do not.
                fit = disclaimerLines.size() * noTitle.getHeight() < secondaryHeight;
                // Only when the text fits are the larger title font and the plain body font used.
                if( fit ){
                    banner = larger;
                    text = simplified;
                }
                list.setHeader(new DisclaimerBanner(banner));
                list.setFont(text);
                list.setShowBorder(false);
                list.alignCenter(1);
                
                ScreenManager.pushScreen(list);
            } catch (Exception e) {
                // Any failure while building the startup screens is rethrown unchecked, with only
                // its text kept.
                throw new RuntimeException(e.toString());
            }

            try {
                SubscriptionManager sm = SubscriptionManager
                        .getInstance();
                // The subscription manager is initialized only when its state is not 0.
                if(sm.getState() != 0){
                    sm.initialize();
                }

            } catch (Exception e) {
                // An Exception here pushes a screen whose only command is exit; other Throwables,
                // such as Errors, go to handleError.
                ScreenManager.pushScreen(new ListScreen(
                        Strings.get("TXT_UNABLE_TO_PROCESS_AUTHORIZATION_CHECK"),
                        new ExitCommand()));
            } catch (Throwable e) {
                // With false, handleError shows its screen through ScreenManager.showAlert rather
                // than showScreen.
                handleError(e, false);
            }

            // Make sure the device ids are initialized.
            DeviceIds.getInstance();

            started = true;
            
            // The stack is shown only after startup is marked complete.
            ScreenManager.show();
        }
    }

    public void pause() {
        // Currently nothing to do when we are paused.
    }

    /**
     * Shows an exit popup when the "Enable-Exit-Popup" property is set.
     */
    public void showExitPopup() {
        // The property match ignores case; a missing property counts as "false".
        boolean popup =
            PropertyStore.getString("Enable-Exit-Popup", "false")
                    .equalsIgnoreCase("true");
        if (popup) {
            String msg = Strings.get("TXT_EXITING_POPUP_MESSAGE");
            ScreenManager
                    .setScreen(new ListScreen(msg, -1, null, true));
        }
    }

    /**
     * Handle alert.
     * 
     * @param alert the alert
     */
    public synchronized void handleAlert(ItemStyle alert) {
        // screen, failed and scrollable record what happened so that the flag checks below can
        // decide the next step.
        Screen screen = null;
        boolean failed = false;
        boolean scrollable = false;
        // An alert that is not a BaseScreen skips screen creation; only its flags take effect.
        if (alert instanceof BaseScreen) {
            try {
                BaseScreen alertObject = (BaseScreen)alert;
                activeAlert = alertObject;
                screen = alertObject.createScreen();
                scrollable = alertObject.isScrollable();
                // A null screen leaves the display unchanged here; the flags below may then return
                // home.
                if (screen != null) {
                    // LookupCommand screens are shown as an overlay on the current screen and
                    // leave the stack as it is.
                    if (screen instanceof LookupCommand) {
                        ScreenManager.showOverlay(screen);
                    } else {
                        // A non-modal alert clears the stack, so its screen replaces everything
                        // instead of sitting above it.
                        if (!alertObject.isModal()) {
                            ScreenManager.clearStack();
                        }
                        ScreenManager.setScreen(screen);
                    }
                }
            } catch (Throwable t) {
                // On failure an error screen that may offer diagnostics is shown, and failed stops
                // the return-home branch from hiding it.
                failed = true;
                t.printStackTrace();
                ScreenManager.showAlert(buildErrorScreen(t, false));
            }
        }
        // Return-home takes priority over exit. When it is set but a screen or an error screen is
        // showing, nothing more happens.
        if ((alert.getFlags() & ItemStyle.FLAG_RETURN_HOME) == ItemStyle.FLAG_RETURN_HOME) {
            if (screen == null && failed == false) {
                // No next screen and no error screen was displayed.
                ScreenManager.show();
                return;
            }
        } else if ((alert.getFlags() & ItemStyle.FLAG_EXIT)
                == ItemStyle.FLAG_EXIT || scrollable) {
            // This is reached when the exit flag is set or the created alert reported itself
            // scrollable.
            Diagnostics.exit();
        }
    }
    
    /**
     * Shows the given screen, or dismisses the current alert when there is
     * no screen.
     */
    public void showScreen(Screen screen) {
        // This object becomes the shown screen's listener. A null screen dismisses the current
        // alert instead.
        if( screen != null) {
            screen.setListener(this);
            ScreenManager.showAlert(screen);
        } else {
            ScreenManager.dismissAlert();
        }
    }

    /** Append error reference code to error messages. */
    private String appendErrorCode(String message, int code,
            boolean appendDeviceIds) {
        // Converts the numeric code to text; for example 405 becomes "405".
        return appendErrorCode(message, Integer.toString(code),
                appendDeviceIds);
    }

    /** Only append error code if non-empty. */
    private static String appendErrorCode(String message, String codeString,
            boolean appendDeviceIds) {
        String actualCode = null;
        // A null or empty code leaves the message unchanged.
        if (codeString == null || codeString.length() == 0) {
            return message;
        }
        // With device ids, the code gets a suffix made of the major and minor version digits.
        if (appendDeviceIds) {
            StringBuffer c = new StringBuffer();
            c.append(codeString);
            c.append("-");
            // Device version digits, padded to three characters
            StringBuffer firmware = new StringBuffer();
            // Negative versions count as 0. The major and minor numbers are joined as text, not
            // added.
            firmware.append(Math.max(DeviceIds.getInstance().getMajorVersion(), 0) + "");
            firmware.append(Math.max(DeviceIds.getInstance().getMinorVersion(), 0));
            // Pads to at least three characters and never truncates. Example: major 1, minor 5
            // gives "15", padded to "015", so code 500 becomes "500-015".
            while (firmware.length() < 3)
                firmware.insert(0, "0");
            c.append(firmware.toString());
            actualCode = c.toString();
        } else {
            actualCode = codeString;
        }
        // Example: "Network unavailable" with code "405" gives "Network unavailable (Code: 405)".
        return message + " (Code: " + actualCode + ")";
    }

    /**
     * Handle error.
     * 
     * @param t the throwable
     * @param createNewScreen createNewScreen
     */
    private void handleError(Throwable t, boolean createNewScreen) {
        // Branches set either screen directly or error, which becomes a back-only ListScreen
        // below.
        Screen screen = null;
        String error = null;

        // A null throwable is replaced so that logging and the type checks still work.
        if (t == null) {
            t = new Exception("unknown");
        }

        t.printStackTrace();

        Logger.getInstance().error(t.toString());

        // Translate the exception to readable text and an error reference
        // code.
        if (t instanceof FatalException) {
            String msg;
            int code;
            FatalException e = (FatalException)t;
            // Each reason has its own message. Reason 0 and unknown reasons both use code 400, and
            // every code here gets the device suffix.
            switch (e.getReason()) {
                case 0:
                    msg = Strings.get("TXT_NETWORK_READY");
                    code = 400;
                    break;
                case 1:
                    msg = Strings
                            .get("TXT_NETWORK_ACCESS_DISABLED");
                    msg += " "
                            + Strings
                                    .get("TXT_NETWORK_ACCESS_DISABLED_REMEDY");
                    code = 401;
                    break;
                case 2:
                    msg = Strings.get("TXT_POWER_TOO_LOW");
                    code = 402;
                    break;
                case 3:
                    msg = Strings.get("TXT_OUT_OF_NETWORK_COVERAGE");
                    code = 403;
                    break;
                // There is no case for reason 4, so it falls to default with the internal-error
                // text.
                case 5:
                    msg = Strings
                            .get("TXT_UNABLE_TO_OBTAIN_TRANSACTION_KEY");
                    code = 404;
                    break;
                default:
                    msg = Strings.get("TXT_INTERNAL_ERROR");
                    code = 400;
                    break;
            }
            // Example: reason 2 with device version digits "015" gives code "402-015".
            msg = appendErrorCode(msg, code, true);
            screen = new ListScreen(msg, BaseScreen.BACK_COMMAND);
        } else if (t instanceof TransactionException) {
            TransactionException e = (TransactionException)t;
            // These branches set only error, so the screen comes from the common step at the end.
            switch (e.getCode()) {
                // Code 0 sets neither error nor screen, so with createNewScreen true
                // showScreen(null) dismisses the current alert.
                case 0:
                    break;
                case 10:
                    error = appendErrorCode(Strings
                            .get("TXT_ERROR_PROCESSING_REQUEST"),
                            502, false);
                    break;
                case 15:
                    error = appendErrorCode(Strings
                            .get("TXT_AUTHENTICATION_ERROR"),
                            503, false);
                    break;
                case 20:
                    error = appendErrorCode(Strings
                            .get("TXT_UNABLE_TO_FULFILL_REQUEST"),
                            501, false);
                    break;
                case 35:
                    error = appendErrorCode(Strings
                            .get("TXT_INVALID_SIM_IMEI"), 504, false);
                    break;
                // The exit command is built from the server's configured exit value and sent to
                // the registered command listener. error stays null, so no error screen is built.
                case 999:
                    ScreenManager.getCommandListener()
                            .handleAlert(new ExitCommand(ServerApi.getConfigValue(
                                                NavAppConstants.EXIT_CONFIG_KEY)));
                    break;
                // Unknown transaction codes are the only case in this branch that adds device ids.
                default:
                    error = appendErrorCode(Strings
                            .get("TXT_ERROR_PROCESSING_REQUEST"),
                            500, true);
                    break;
            }
        } else if (t instanceof PvtException) {
            // Unable to obtain PVT data
            PvtException e = (PvtException)t;
            String msg;
            // Reasons 105 and 107 map to the same message and code 701. None of these codes adds
            // device ids.
            switch (e.getReason()) {
                case 100:
                    msg = appendErrorCode(Strings
                            .get("TXT_GPS_ACCESS_DISABLED"), 601, false);
                    break;
                case 101:
                    msg = appendErrorCode(Strings
                            .get("TXT_NEED_CLEAR_VIEW_OF_SKY"), 602, false);
                    break;
                case 102:
                    msg = appendErrorCode(Strings
                            .get("TXT_OUT_OF_NETWORK_COVERAGE"), 603, false);
                    break;
                case 103:
                    msg = appendErrorCode(Strings
                            .get("TXT_NETWORK_ACCESS_DISABLED"), 604, false);
                    break;
                case 104:
                    msg = appendErrorCode(Strings
                            .get("TXT_POWER_TOO_LOW"), 605, false);
                    break;
                case 105:
                    msg = appendErrorCode(Strings
                            .get("TXT_NO_GPS_RECEIVER_FOUND"),
                            701, false);
                    break;
                case 106:
                    msg = appendErrorCode(Strings
                            .get("TXT_GPS_CONNECTION_FAILED"),
                            702, false);
                    break;
                case 107:
                    msg = appendErrorCode(Strings
                            .get("TXT_NO_GPS_RECEIVER_FOUND"),
                            701, false);
                    break;
                case 108:
                    msg = appendErrorCode(Strings
                            .get("TXT_BT_DISABLED"), 703, false);
                    break;
                default:
                    msg = appendErrorCode(Strings
                            .get("TXT_INTERNAL_ERROR"), 600, false);
                    break;
            }
            // PVT errors always build their own back-only screen.
            screen = new ListScreen(msg, BaseScreen.BACK_COMMAND);
        } else if (t instanceof NetworkAccessDeniedException) {
            error = appendErrorCode(
                    Strings.get("TXT_NETWORK_ACCESS_DISABLED") + " "
                            + Strings
                                    .get("TXT_NETWORK_APPLICATION_ACCESS_DISABLED_REMEDY"),
                    406, false);
        } else if (t instanceof CorporateNetworkException) {
            error = appendErrorCode(Strings
                    .get("TXT_CORPORATE_NETWORK_UNAVAILABLE"),
                    407, true);
        } else if (t instanceof IOException) {
            error = appendErrorCode(Strings
                    .get("TXT_NETWORK_UNAVAILABLE"), 405, true);
        } else if (t instanceof HttpStatusException) {
            HttpStatusException e = (HttpStatusException)t;

            // The ConnectionManager instance is requested, but its result is not used.
            ConnectionManager.getInstance();
            StringBuffer buffer = new StringBuffer();
            // The status is prefixed with "99"; for example 404 becomes "99404", and with device
            // digits "015" the code is "99404-015".
            buffer.append("99").append(
                    Integer.toString(e.getStatus()));
            String statusCode = buffer.toString();
            String msg = Strings
                    .get("TXT_UNABLE_TO_FULFILL_REQUEST");
            msg = appendErrorCode(msg, statusCode, true);
            screen = new ListScreen(msg, BaseScreen.BACK_COMMAND);
        } else if (t instanceof InsufficientResourcesException) {
            error = appendErrorCode(Strings
                    .get("TXT_INSUFFICIENT_RESOURCES"), 113, false);
        } else if (t instanceof UpdateRequiredException) {
            UpdateRequiredException e = (UpdateRequiredException)t;
            BaseScreen cmd = null;
            String msg = null;
            UpdateDetailsCommand details = new UpdateDetailsCommand(e,
                    Strings.get("TXT_UPDATE_VIEW_DETAIL"));
            // Level 9 offers an optional update, and levels of 10 or more require one. Below 9,
            // msg and cmd both stay null.
            int updateRequired = e.getUpdateLevel();
            // Display a question screen with options to update or not to
            // update
            if (updateRequired == 9) {
                // Declining an optional update uses a ShutdownAction flagged to return home and
                // close.
                msg = Strings
                        .get("TXT_UPDATE_OPTIONAL_AVAILABLE");
                cmd = new ShutdownAction(this,
                        Strings.get("TXT_NO"),
                        ItemStyle.FLAG_RETURN_HOME
                                | ItemStyle.FLAG_CLOSE);
            } else if (updateRequired >= 10) {
                // A required update offers only exit beside the details command.
                msg = Strings
                        .get("TXT_UPDATE_REQUIRED_AVAILABLE");
                cmd = new ExitCommand();
            }
            // The details command is the dialog's main command; the yes/no choice is added as a
            // second command.
            ListScreen questionDialog = new ListScreen(msg, details);
            questionDialog.setKeyEnabled(false);
            questionDialog.addCommand(cmd);
            screen = questionDialog;
        } else if (activeAlert != null) {
            // For other throwables while an alert is active, the user is offered a diagnostic
            // report instead of a plain message.
            screen = buildErrorScreen(t, true);
        } else {
            // With no active alert, the code comes from Config.getErrorCode and has no device
            // suffix.
            error = appendErrorCode(
                    Strings
                            .get("TXT_ERROR_PROCESSING_REQUEST"),
                    Config.getErrorCode(t), false);
        }

        // Every branch that only set error ends with the same back-only screen.
        if (error != null) {
            screen = new ListScreen(error, BaseScreen.BACK_COMMAND);
        }
        // The public path uses showScreen, which also registers this object as the screen's
        // listener. Startup passes false and uses showAlert directly.
        if (createNewScreen) {
            showScreen(screen);
        } else {
            ScreenManager.showAlert(screen);
        }
    }

    /**
     * Handles an unrecoverable error by showing an error screen.
     * 
     * @param t
     *            The exception to handle.
     */
    public void handleError(Throwable t) {
        // Delegates with createNewScreen true, so a null screen dismisses the current alert.
        handleError(t, true);
    }

    /**
     * Builds a screen that offers to report diagnostics, or reports that
     * sending the diagnostics failed.
     */
    private Screen buildErrorScreen(Throwable t, boolean allowDiagnostic) {
        // Two modes: if the active alert is itself a diagnostic report, sending it failed;
        // otherwise a report is offered.
        Screen screen = null;
        if (activeAlert instanceof DiagnosticReportCommand) {
            StringBuffer buf = new StringBuffer();
            // lastError and lastAlert were saved when the report was offered, so this text
            // describes the original error, not the report failure.
            if (null != lastError) {
                String clsname = lastError.getClass().getName();
                if (null != clsname) {
                    // Keeps the simple class name: "java.io.IOException" becomes "IOException". A
                    // name without a dot is kept whole, since lastIndexOf returns -1.
                    buf.append(clsname.substring(clsname.lastIndexOf('.') + 1));
                }

                String lastMsg = lastError.getMessage();
                if (null != lastMsg) {
                    if (buf.length() > 0) {
                        buf.append(" ");
                    }
                    buf.append(lastMsg);
                }

                String lastStr = lastError.toString();
                if (null != lastStr) {
                    if (buf.length() > 0) {
                        buf.append(" ");
                    }
                    buf.append(lastStr);
                }
            }
            // Each diagnostic entry of the saved alert is appended, separated by spaces.
            if (null != lastAlert) {
                Vector info = buildDiagnosticInfo(lastAlert);
                for (int i = 0; i < info.size(); i++) {
                    buf.append(" ");
                    buf.append(info.elementAt(i));
                }
            }
            // The message and the details are placed on separate lines.
            String msg = Strings
                    .get("TXT_REPORT_DIAGNOSTIC_FAILED");
            msg += "\n" + buf.toString();
            screen = new ListScreen(msg, BaseScreen.BACK_COMMAND);
        } else {
            // Saves the error and alert so that a later failure of this report can describe them.
            lastError = t;
            lastAlert = activeAlert;

            String prompt = null;
            // handleError passes true and the handleAlert failure path passes false, and each gets
            // its own prompt text.
            if (allowDiagnostic) {
                prompt = Strings
                        .get("TXT_REPORT_DIAGNOSTIC_PROMPT1");
            } else {
                prompt = Strings
                        .get("TXT_REPORT_DIAGNOSTIC_PROMPT2");
            }
            // Config.getErrorCode supplies the reference code; an empty code leaves the prompt
            // unchanged.
            prompt = appendErrorCode(prompt, Config.getErrorCode(t), false);
            screen = new ListScreen(prompt, null);
            Vector info = buildDiagnosticInfo(activeAlert);
            // The report command gets the alert, the throwable and the info vector; a plain back
            // command labelled No declines.
            ItemStyle sendCommand = new DiagnosticReportCommand(activeAlert, t,
                    info, allowDiagnostic);
            screen.addCommand(sendCommand);
            screen.addCommand(new BackCommand(Strings.get("TXT_NO")));
        }

        return screen;
    }

    public void onScreenHidden(Screen screen) {
        // A hidden screen has its listener set back to this object.
        screen.setListener(this);
    }

    public void onScreenShown(Screen screen) {
    }

    /**
     * Show the main menu.
     */
    public void returnToMainMenu() {
        // Resets the manager and shows the menu built by showDisclaimer; it is null if startup
        // never got that far.
        ScreenManager.reset();
        ScreenManager.setScreen(currentDisplayable);
    }

    /**
     * Creates a new main menu.
     * 
     * @return the main menu.
     */
    public Screen createMainMenu() {
        // dataList is used only by the ListScreen2 branch.
        Vector dataList;
        // The menu layout is always used; the list menu below is not reached.
        boolean newui = 102 == 102;
        if (newui) {
            Vector mainItems;
            Vector secondaryItems;
            // While navigation is active, bit 0 of the navigation settings picks the turns-only
            // menu over the navigation page. The secondary menu is the navigation menu in both
            // cases.
            if (MapRenderer.getInstance().isNavigationActive()) {
                int settings = PropertyStore
                        .getInteger(ConfigKeys.NAV_SETTINGS, 
                                0).intValue();
                if ((settings & 1) != 0) {
                    mainItems = AddressKeys
                            .loadMenu("menu.navigation_turns_only");
                } else {
                    mainItems = AddressKeys
                            .loadMenu("menu.navigation_page");
                }
                secondaryItems = AddressKeys
                        .loadMenu("menu.navigation_menu");
            } else {
                // Without navigation, the main items come from the menu named by the initial-menu
                // property.
                mainItems = AddressKeys.loadMenu(PropertyStore
                        .getProperty(NavAppConstants.INITIAL_MENU));
                secondaryItems = AddressKeys
                        .loadMenu("menu.initial_menu");
            }
            // The secondary items become a second menu on the same layout, and the first entry
            // starts selected.
            MainMenuLayout mainMenuLayout = new MainMenuLayout(mainItems,
                    InitialMenuBanner.getTitleView());
            MenuBuilder.addSecondaryMenu(mainMenuLayout, secondaryItems);
            mainMenuLayout.addCommand(Config.MAIN_MENU);
            mainMenuLayout.setSelectedIndex(0);
            return mainMenuLayout;
        } else {
            // This list-screen variant differs in its menu name and has no secondary menu.
            if (MapRenderer.getInstance().isNavigationActive()) {
                int settings = PropertyStore
                        .getInteger(ConfigKeys.NAV_SETTINGS, 
                                0).intValue();
                if ((settings & 1) != 0) {
                    dataList = AddressKeys
                            .loadMenu("menu.navigation_turns_only");
                } else {
                    dataList = AddressKeys
                            .loadMenu("menu.navigation");
                }
            } else {
                dataList = AddressKeys.loadMenu(PropertyStore
                        .getProperty(NavAppConstants.INITIAL_MENU));
            }
            ListScreen2 mainMenu = new ListScreen2(
                    dataList, false, false,
                    InitialMenuBanner.getTitleView(), null);
            mainMenu.setStyle(1);
            mainMenu.setSelectionStyle(0);
            mainMenu.addCommand(Config.MAIN_MENU);
            return mainMenu;
        }
    }

    /**
     * Builds the report lines: this class's simple name, the alert's name, each listed property,
     * the locale and the device model id.
     */
    private Vector buildDiagnosticInfo(BaseScreen alert) {
        Vector info = new Vector();
        String clsname = this.getClass().getName();
        // Same simple-name rule as in buildErrorScreen, applied to this class.
        info.addElement(clsname.substring(clsname.lastIndexOf('.') + 1));
        if (null != alert) {
            info.addElement(alert.getName().toString());
        }

        // Properties are added in the order of propertyNames.
        for (int itor = 0; itor < propertyNames.length; itor++) {
            info.addElement(propertyNames[itor]
                    + ": "
                    + PropertyStore
                            .getProperty(propertyNames[itor]));
        }

        info.addElement("Locale: " + SearchSettings.getInstance().getLocale());

        info.addElement("Device-Model-Id: " + DeviceIds.getInstance().getModelId());

        return info;
    }

    /** Always returns null. */
    static Screen getScreen(NavAppMidlet midlet) {
        // The argument is copied into a local that is never read.
        NavAppMidlet self = midlet;
        return null;
    }
}
