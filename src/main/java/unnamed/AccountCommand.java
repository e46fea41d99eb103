package unnamed;

import com.garmin.obn.client.menu.BackCommand;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.favoritesui.MenuKeys;
import com.garmin.obn.client.navapp.NavApp;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.i18n.TextUtil;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Hashtable;
import java.util.Vector;

/**
 * registers a username, or verifies a username/password pair, on the map server.
 */
public final class AccountCommand
    extends Page 
    implements ResultCallback 
{
    private String username = null; 
    private String tempPassword = null;
    private boolean accountCreated = false;
    private ProgressPage pendingRequest = null; 
    private EditField usernameField = null;
    private EditField passwordField = null;
    
    // 1: username assignment, 2: existing account, 3: account with a temporary password
    private int mode = 0;   
    
    
    /**
     * constructor to be used when we have a temporary password assigned to this username
     * @param pw
     */
    public AccountCommand(String pw) {
        // The null cast picks the EditField overload. That constructor sets mode 1, which is
        // overwritten here.
        this((EditField)null);
        mode = 3;
        tempPassword = pw;
    }
    
    /**
     * constructor to be used when only the username is known
     * @param username
     */
    public AccountCommand(EditField username) {
        // The two-field constructor sets mode 2 first, so this assignment must come after the
        // call.
        this(username, null);
        mode = 1;
    }
    
    /**
     * constructor to be used when we must match username/passwords that we got interactively
     * @param username
     * @param password
     */
    public AccountCommand(EditField username, EditField password) {
        super(Resources.translate("TXT_OK"), MenuItem.FLAG_EMPTY);
        usernameField = username;
        passwordField = password;
        mode = 2;
    }
    /**
     * queries the map server with the username (and password), or shows the portal
     * instructions when the account records are already stored.
     */
    public final ContainerPanel createScreen() {
        ContainerPanel panel = null;
        // The page stays non-closeable until a successful response arrives for this screen.
        this.accountCreated = false;
        // Mode 1 sends device activation info without a password. Mode 2 sends the password and no
        // device info.
        if(mode == 1) {
            // request the map server account using the assigned username
            username = usernameField.toString();
            setObject("username", username);
            String deviceInfo = AccountCommands.getActivationInfo();
            Loadable l = AccountCommands.establishAccountRequest(this, username, null, deviceInfo);
            // Kept so onSuccess can finish the progress page.
            panel = pendingRequest = new ProgressPage(l);
        }
        else {
            if(mode == 2) {
                username = usernameField.toString();
                setObject("username", username);
                Loadable l = AccountCommands.establishAccountRequest(this, usernameField.toString(), passwordField.toString(), null);
                panel = pendingRequest = new ProgressPage(l);
            } else {
                // Mode 3 reads the stored records, with the username at index 1, matching the
                // {pid, username} order saved in onSuccess. With fewer than two entries, the
                // screen is null.
                String[] info = AccountCommands.getActivationInfoRecords();
                if(info.length >= 2) {
                    username = info[1];                    
                    panel = buildInstructions(username, 
                            tempPassword, true);
                }

            }
        }
        return panel;
    }

    /**
     * callback from the REST service when attempting to access map server account
     */
    public final void onSuccess(Object result) {
        // assume we have a vector with at least one element
        if( pendingRequest != null ) {
            // finishes the progress page
            pendingRequest.finishTask();
        }
        // Any failure while reading the response, such as a bad cast, a missing element or a
        // non-numeric status, is routed to onError.
        try {
            Vector actInfo = (Vector) result;
            // Element 0 holds the status table, and element 1, when present, holds the account
            // records.
            Hashtable respStatusToken = (Hashtable) actInfo.elementAt(0);
            String status = (String) respStatusToken.get(RecordCodec.activityStatusKey);
            if( status != null && status.length() > 0 ) {
                // Status 0 is success, 25 means the username is taken, and 15 means creation or
                // login failed. Any other value is an error.
                int respStatus = Integer.parseInt( status );
                if( respStatus == 0 ) {
                    if( actInfo.size() > 1 ) {
                        Hashtable actRecords = (Hashtable) actInfo.elementAt(1);              
                        String pid = (String) actRecords.get(RecordCodec.pidKey);
                        String pass = (String) actRecords.get(RecordCodec.authPassKey);
                        // A missing password is shown as empty text.
                        if( pass == null ) {
                            pass = "";
                        }
                        // The order pid, then username, is what createScreen reads back in mode 3.
                        String[] accountInfo = new String[]{pid, username};
                        AccountCommands.saveActivationInfo(accountInfo);
                        
                        // remove all vestiges of signup
                        PageManager.popToPage(MenuKeys.whereToMenu);
                        // Set only after the signup pages are popped.
                        this.accountCreated = true;
                        // show instructions to login to the portal (new user), or
                        // login to the portal on this device (existing user)
                        if( mode == 1 ) {
                            // should be on authInfoForm page; pop 
                            String pageTitle = PageManager.getCurrentPage().getTitle();
                            // The auth info form is popped only when it is the current page.
                            if(pageTitle != null) {
                                if (pageTitle.equals(AccountCommands.authInfoForm)) {
                                    PageManager.popPage();
                                }
                            }
                            NavApp app = PageManager.getNavApp();
                            ContainerPanel panel = buildInstructions(username, pass, false);
                            app.showScreen(panel);
                        }
                        else {
                            if( mode == 2 ) {
                                // we have a password; log in to portal
                                PortalLoginTask plt = new PortalLoginTask();
                                ContainerPanel pl = plt.createScreen();
                                // A progress page is shown as a popup, and any other screen is
                                // stacked.
                                if(pl instanceof ProgressPage) {
                                    PageManager.showPopup(pl);
                                }
                                else {
                                    NavApp app = PageManager.getNavApp();
                                    app.showScreen(pl);
                                }
                            } else {
                                // Mode 3 does not expect a success response here, so it is
                                // reported as an error.
                                onError(new Exception("unknown mode ["+mode+"]"));
                            }
                        }
                    }
                    else {
                        // Also reached when the response holds only the status element.
                        onError(new Exception("result set size <= 0"));
                    }
                }
                else {
                    if( respStatus == 25 ) {
                        // present some information about the taken username
                        StringBuffer report = new StringBuffer(Resources.translate("TXT_USERNAME_TAKEN_POST_TEXT"));
                        String[] params = { username };
                        String formatted = TextUtil.formatMessage(report.toString(), params);
                        PagedListPanel lp = new PagedListPanel(formatted, Page.BACK_COMMAND);
                        NavApp app = PageManager.getNavApp();
                        app.showScreen(lp);
                    }
                    else {
                        if( respStatus == 15 ) {
                            // Mode 1 reports an account creation failure. Modes 2 and 3 report
                            // invalid credentials.
                            if( mode == 1 ) {
                                // problem during username assignment
                                StringBuffer report = 
                                    new StringBuffer(Resources.translate("TXT_ACCOUNT_CREATION_FAIL"));
                                PagedListPanel lp = new PagedListPanel(report.toString(), Page.BACK_COMMAND);
                                NavApp app = PageManager.getNavApp();
                                app.showScreen(lp);
                            }
                            else {
                                // problem during login
                                StringBuffer report = 
                                    new StringBuffer(Resources.translate("TXT_USERNAME_PASSWORD_INVALID"));
                                PagedListPanel lp = new PagedListPanel(report.toString(), Page.BACK_COMMAND);
                                NavApp app = PageManager.getNavApp();
                                app.showScreen(lp);
                            }
                        }
                        else {
                            onError(new Exception("unexpected activity status ["+respStatus+"]"));
                        }
                    }
                }
            } else {
                onError(new Exception("activity status not set on response"));
            }
        } catch(Throwable th) {
            onError(th);
        }
    }

    /**
     * on error getting an account handler for username
     */
    public final void onError(Throwable e) {
        // Errors go to the currently active app, not to this page.
        NavApp app = Platform.getActiveNavApp();
        app.handleError(e);
    }

    public final boolean isCloseable() {
        // True only after a successful response since the last createScreen.
        return this.accountCreated;
    }
    
    /**
     * builds the page that shows the portal address, the username and the password.
     * @param username
     * @param pw
     * @param b if true, a UsernameEntryPage in "new" mode is attached to the page
     * @return the instruction page
     */
    private static ContainerPanel buildInstructions( String username, String pw, boolean b ) {
        // The portal URL is inserted into the translated instruction template.
        String URL = SystemProperties.getValue(AccountCommands.portalUrlHeader);
        String[] infoParms = { URL };
        String instructions = TextUtil.formatMessage(Resources.translate("TXT_PORTAL_COMPLETION_INSTRUCTIONS"), infoParms);
        StringBuffer portalInfo = new StringBuffer(instructions);
        portalInfo.append('\n');
        portalInfo.append(Resources.translate("TXT_USERNAME")).append(":\n");
        portalInfo.append(username).append('\n');
        portalInfo.append(Resources.translate("TXT_TEMP_PASSWORD")).append(":\n");
        portalInfo.append(pw);
        PagedListPanel instructionPanel = null;
        instructionPanel = new PagedListPanel(portalInfo.toString(), 
                new BackCommand(Resources.translate("TXT_DONE")));
        // Only mode 3 passes true, attaching a username entry page in "new" mode.
        if(b) {
            UsernameEntryPage uep = new UsernameEntryPage();
            uep.setObject("mode", "new");
            instructionPanel.addListener(uep);
        }
        return instructionPanel;
    }     
}
