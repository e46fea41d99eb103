/*
 * Runs the account activation flow for favorites: logging in with a username and password,
 * creating a new account, or showing the completion details again. createScreen picks its work
 * from mode. In modes 1 and 2 it builds a login request through ActivationRequests, with this
 * object as the listener, and returns that request wrapped in a LookupCommand. handleResponse then
 * dismisses that command, reads the status, saves {account key, username}, and shows a completion,
 * portal, or message screen. Mode 3 rebuilds the completion screen from the stored info.
 */
package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.BackCommand;
import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.EditField;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.LookupCommand;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.sys.Diagnostics;
import com.garmin.obn.client.sys.PropertyStore;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.ItemStyle;
import unnamed.Keys;
import unnamed.MessageFormatter;
import unnamed.QueryListener;
import unnamed.Request;
import unnamed.Strings;

public final class ActivationForm extends BaseScreen implements QueryListener {

    /**
     * Set in createScreen and read again in handleResponse, both for the saved activation info and
     * for the username-taken message.
     */
    private String username = null;
    private String tempPassword = null;
    /**
     * Cleared at the start of each createScreen and set only on a successful status 0 reply, so
     * isModal reflects the latest attempt.
     */
    private boolean accountCreated = false;
    /**
     * Kept so handleResponse can dismiss the lookup screen that was shown while the request was
     * running.
     */
    private LookupCommand request = null;
    private EditField usernameField = null;
    private EditField passwordField = null;
    // 1: new account, 2: existing account, 3: completion screen
    private int mode = 0;

    /** To build activation screen */
    public ActivationForm(String password) {
        // The delegation chain sets mode to 2, then 1, then 3, and the last assignment wins. Both
        // field references are null here, so mode 3 must never read them.
        this((EditField) null);
        mode = 3;
        tempPassword = password;
    }

    /** To create new account */
    public ActivationForm(EditField usernameField) {
        // The delegated constructor sets mode to 2 first, and this line overrides it, leaving
        // passwordField null.
        this(usernameField, null);
        mode = 1;
    }

    /** To login to existing account */
    public ActivationForm(EditField usernameField, EditField passwordField) {
        super(Strings.get("TXT_OK"), ItemStyle.OK);
        this.usernameField = usernameField;
        this.passwordField = passwordField;
        mode = 2;
    }

    public final Screen createScreen() {
        Screen ret = null;
        accountCreated = false;

        if (mode == 1) {
            username = usernameField.toString();
            setStringProperty("username", username);
            // Mode 1 sends the stored activation key and no password. If the key is null or empty,
            // buildLoginRequest leaves it out of the request.
            String activationKey = ActivationRequests.getActivationKey();
            Request req = ActivationRequests.buildLoginRequest(this, username, null, activationKey);
            request = new LookupCommand(req);
            ret = request;
        }
        else if (mode == 2) {
            username = usernameField.toString();
            setStringProperty("username", username);
            // Mode 2 sends the typed password and no activation key.
            Request req = ActivationRequests.buildLoginRequest(this, usernameField.toString(), passwordField.toString(), null);
            request = new LookupCommand(req);
            ret = request;
        }
        else {
            String[] activationInfo = ActivationRequests.getActivationInfo();
            // The stored info is laid out as {account key, username}, matching what handleResponse
            // saves. If it is shorter, ret stays null.
            if (activationInfo.length >= 2) {
                username = activationInfo[1];
                ret = buildCompletionScreen(username, tempPassword, true);
            }
        }
        return ret;
    }

    /**
     * @see QueryListener#handleResponse(Object)
     */
    public final void handleResponse(Object result) {
        // Dismissed before any result screen is shown, so the lookup screen does not stay under
        // it.
        if (request != null) {
            request.dismiss();
        }

        try {
            // Element 0 must be a status table and element 1 the account data. A wrong type or a
            // non-numeric status throws, and the catch below logs it.
            Vector resultList = (Vector) result;
            Hashtable statusTable = (Hashtable) resultList.elementAt(0);
            String statusStr = (String) statusTable.get(Keys.STATUS);
            if (statusStr == null || statusStr.length() <= 0) {
                handleError(new Exception("activity status not set on response"));
                return;
            }
            int status = Integer.parseInt(statusStr);
            if (status == 0) {
                if (resultList.size() > 1) {
                    Hashtable resultData = (Hashtable) resultList.elementAt(1);
                    String gvcid = (String) resultData.get(Keys.ACCOUNT_KEY);
                    String password = (String) resultData.get(Keys.PASSWORD);
                    // A missing password is shown as an empty line on the completion screen.
                    if (password == null) {
                        password = "";
                    }

                    // Index 0 is read by getActivationKey and index 1 by createScreen in mode 3,
                    // so this order must stay fixed.
                    String[] activationInfo = new String[] { gvcid, username };
                    ActivationRequests.saveActivationInfo(activationInfo);
                    // These side effects happen before the mode check, so even the unknown-mode
                    // branch keeps the saved info and reports itself as modal.
                    ScreenManager.setMainMenu(MenuKeys.whereToMenu);
                    accountCreated = true;

                    if (mode == 1) {
                        /** Close the current screen first if it is the mode menu */
                        String screenMode = ScreenManager.getCurrent().getId();
                        if (screenMode != null && screenMode.equals(ActivationConstants.MODE_MENU_ID)) {
                            ScreenManager.pop();
                        }
                        ScreenManager.getInstance().show(buildCompletionScreen(username, password, false));
                    }
                    else if (mode == 2) {
                        PortalLocationsCommand portalProxy = new PortalLocationsCommand();
                        Screen portalScreen = portalProxy.createScreen();
                        // A LookupCommand is handed to ScreenManager.run. Any other screen is
                        // shown directly.
                        if (!(portalScreen instanceof LookupCommand)) {
                            ScreenManager.getInstance().show(portalScreen);
                        }
                        else {
                            ScreenManager.run(portalScreen);
                        }
                    }
                    else {
                        handleError(new Exception("unknown mode [" + mode + "]"));
                    }
                }
                else {
                    handleError(new Exception("result set size <= 0"));
                }
            }
            else if (status == 15) {
                if (mode == 1) {
                    StringBuffer textBuf = new StringBuffer(Strings.get("TXT_ACCOUNT_CREATION_FAIL"));
                    ScreenManager.getInstance().show(new ListScreen(textBuf.toString(), BaseScreen.BACK_COMMAND));
                }
                else {
                    StringBuffer textBuf = new StringBuffer(Strings.get("TXT_USERNAME_PASSWORD_INVALID"));
                    ScreenManager.getInstance().show(new ListScreen(textBuf.toString(), BaseScreen.BACK_COMMAND));
                }
            }
            else if (status == 25) {
                // The username fills the text's format argument. For example, with username "bob",
                // MessageFormatter substitutes "bob" into the template.
                String textStr = Strings.get("TXT_USERNAME_TAKEN_POST_TEXT");
                String[] formatArgs = new String[] { username };
                String composedTxt = MessageFormatter.format(textStr, formatArgs);
                ScreenManager.getInstance().show(new ListScreen(composedTxt, BaseScreen.BACK_COMMAND));
            }
            else {
                handleError(new Exception("unexpected activity status [" + status + "]"));
            }
        }
        catch (Throwable th) {
            handleError(th);
        }
    }

    /**
     * @see QueryListener#handleError(Throwable)
     */
    public final void handleError(Throwable th) {
        // Errors are only logged. No screen is pushed, so the user is left on whatever remains
        // after the dismiss.
        Diagnostics.getInstance().log(th);
    }

    public final boolean isModal() {
        // True only after a status 0 reply received since the last createScreen.
        return accountCreated;
    }

    /* -------------------------------------------------------------------------------------------
       PRIVATE
       --------------------------------------------------------------------------------------- */

    private static Screen buildCompletionScreen(String username, String password, boolean addMode) {
        // The text is laid out as the instructions formatted with the portal name, then a
        // "username:" line followed by the name, then a "temp password:" line followed by the
        // password.
        String portalName = PropertyStore.get(ActivationConstants.PORTAL_NAME_KEY);
        String textStr = Strings.get("TXT_PORTAL_COMPLETION_INSTRUCTIONS");
        String[] formatArgs = new String[] { portalName };
        String composedTxt = MessageFormatter.format(textStr, formatArgs);

        StringBuffer content = new StringBuffer(composedTxt);
        content.append('\n');
        content.append(Strings.get("TXT_USERNAME")).append(":\n");
        content.append(username).append('\n');
        content.append(Strings.get("TXT_TEMP_PASSWORD")).append(":\n");
        content.append(password);
        ListScreen sc = new ListScreen(content.toString(), new BackCommand(Strings.get("TXT_DONE")));

        // Only the mode 3 path passes true, adding a SelectModeCommand whose "mode" property is
        // "new".
        if (addMode) {
            SelectModeCommand cmd = new SelectModeCommand();
            cmd.setStringProperty("mode", "new");
            sc.addEntry(cmd);
        }
        return sc;
    }

}
