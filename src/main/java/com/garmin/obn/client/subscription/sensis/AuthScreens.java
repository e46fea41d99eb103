package com.garmin.obn.client.subscription.sensis;

import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.i18n.TextUtil;
import com.garmin.obn.client.menu.ActivationPage;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.ExitCommand;
import com.garmin.obn.client.menu.PagedListPanel;

import unnamed.CodedException;
import unnamed.PurchaseOptionsPage;
import unnamed.UpdateUrlCommand;

/** This factory creates standard subscription screens under the three cases. */
public final class AuthScreens {
    /** Hide public instantiation. */
    private AuthScreens() {
    }

    /**
     * Build a standard Terms screen.
     * 
     * @param url Address for terms.
     * @param callback Target for T&C accepted response.
     * @return the modal screen for presenting Terms
     */
    static ContainerPanel buildTermsScreen(String url, AuthListener callback) {
        String pleaText;
        AuthRequest request;
        PermissionDialogModel menu;
        ActivationPage screen;

        pleaText = Resources.translate("TXT_T_AND_C_PLEA");
        // Accepting re-sends the auth request with acceptingTandC true and shows a progress screen
        // while it runs.
        request = new AuthRequest(callback, true, true);

        String accept = Resources.translate("TXT_ACCEPT");
        // true adds Exit as the third option.
        menu = new PermissionDialogModel(url, accept, request, true);
        screen = new ActivationPage(pleaText, menu);
        screen.disableInput(false);

        return screen;
    }

    /**
     * Build a status message screen.
     * 
     * @param status Subscription status for display.
     * @return an appropriate status screen for State
     */
    static ContainerPanel buildStatusScreen(SubscriptionStatus status) {
        // for paid users
        if (status.state == SubscriptionStatus.PAID) {
            // do not display anything
            return null;
        }

        // else if limited...
        else if (status.state == SubscriptionStatus.LIMITED) {
            // if trial has expired...
            if (status.detail == 1) {
                // say subscription has expired
                String text = Resources.translate("TXT_TRIAL_EXPIRED");
                // A plain Continue with no token only pops one bar.
                PagedListPanel list = new PagedListPanel(text,new ContinueCommand());
                list.addListener(new PurchaseOptionsPage(false));
                list.setSelectable(false);
                // Same title tag as MyAccountCommand's screen.
                list.setTitle("com.garmin.obn.client.subscription.sensis.ID");
                return list;
            }

            // if auth request returned error...
            else if (status.detail == SubscriptionStatus.DETAIL_ERROR) {
                // say auth failed
                String text = Resources.translate("TXT_AUTH_ERROR_LIMITED");
                PagedListPanel list = new PagedListPanel(text, new ContinueCommand());
                list.setSelectable(false);
                return list;
            }

            // by default, leave subsequent pages alone
            return null;
        }

        // the user has a trial
        else {
            // initialize the default message
            String text;

            // determine whether trial started condition
            boolean started = status.detail == SubscriptionStatus.DETAIL_TRIAL_STARTED;

            // retrieve the days remaining
            int remaining = status.daysRemaining;

            String fmt;

            // if trial started...
            if (started) {
                // generate the active message with days remaining
                fmt = Resources.translate("TXT_TRIAL_STARTED");
            }

            // otherwise, if the trial expires in one day
            else if (remaining == 1) {
                // generate the expires message
                fmt = Resources.translate("TXT_TRIAL_EXPIRING_ONE_DAY");
            }

            // otherwise, the trial is expiring
            else {
                // generate the expires message
                fmt = Resources.translate("TXT_TRIAL_EXPIRING");
            }

            // The day count is the only template argument. Example: 5 days with the expiring text
            // fills its placeholder with "5".
            text = TextUtil.formatMessage(fmt,
                    new Object[] { String.valueOf(remaining) });

            PagedListPanel list;
            list = new PagedListPanel(text, new ContinueCommand());
            list.addListener(new PurchaseOptionsPage(false));
            list.setSelectable(false);
            list.setTitle("com.garmin.obn.client.subscription.sensis.ID");
            return list;
        }
    }

    /**
     * Build a scrollable update screen.
     * 
     * @param th Exception causing initial screen.
     */
    static ContainerPanel buildUpdateScreen(CodedException th) {
        String text;
        UpdateUrlCommand cmd;
        DeclineCommand decline;

        cmd = new UpdateUrlCommand(th, Resources.translate("TXT_VIEW_DETAIL"));
        decline = null;

        // if server allows optional upgrade...
        if (th.getCode() == 9) {
            // create the optional message
            text = Resources.translate("TXT_OPTIONAL_UPDATE_AVAILABLE");

            // create auth request to continue without the update
            AuthRequest request = new AuthRequest(new AuthUiCallback(true), false, true);
            decline = new DeclineCommand(request);
        }

        // otherwise, server requires an upgrade...
        else {
            // create the NOT optional message
            text = Resources.translate("TXT_REQUIRED_UPDATE_AVAILABLE");
        }

        // include link to details
        PagedListPanel list = new PagedListPanel(text, cmd);

        // include No button to decline update if it is available
        if (decline != null) {
            list.addListener(decline);
        }

        // add exit button
        list.addListener(new ExitCommand());

        // and disables keypad
        list.setSelectable(false);
        return list;
    }
}
