package com.garmin.obn.client.subscription.sensis;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.CdpKeys;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.SysModule;

import unnamed.UpdateRequiredException;
import unnamed.Resources;

/** Handles authentication results by updating the screens. */
final class AuthUiCallback implements AuthListener {
    /**
     * Decides whether a successful result shows a status screen (true) or just pops the current
     * bar (false).
     */
    private final boolean showDetails;

    /**
     * Created with a true value for showDetails, this callback will replace
     * the platform flow pages with a status screen when one applies. If
     * created with a false value for showDetails, the current foreground will
     * be popped when subscription auth completes (unless it completes with an
     * error).
     */
    public AuthUiCallback(boolean showDetails) {
        this.showDetails = showDetails;
    }

    /**
     * Attempt to finish gracefully on unexpected error. If the error is an
     * UpdateRequiredException, then a screen prompting for update is presented.
     * Otherwise, the error is passed to the navigation app.
     */
    public final void onError(Throwable th) {
        // SecurityException gets a message with Back, and only update errors get the update
        // screen. Everything else goes to the navigation app.
        if (th instanceof SecurityException) {
            String text = Resources.translate("TXT_AUTH_SECURITY_EXCEPTION");
            ScreenManager.pushBar(new ScrollableList(text, BaseCommand.backCommand));
        } else if (th instanceof UpdateRequiredException) {
            ListScreen screen;
            screen = AuthScreens.buildUpdateScreen((UpdateRequiredException) th);
            ScreenManager.pushBar(screen);
        } else {
            SysModule.getNavApp().handleError(th);
        }
    }

    /** Cache the new subscription status and txn id. */
    public final void onSuccess(SubscriptionStatus status, String txnId) {
        // get the manager
        SensisSubscriptionManager mgr = (SensisSubscriptionManager) SubscriptionManager.getInstance();

        // store the status and txn id
        mgr.storeAuthResult(txnId, status);

        if (showDetails) {
            // then replace previous tree with modal bar that allows users to
            // continue
            ListScreen info;
            info = AuthScreens.buildStatusScreen(status);

            // The stack is unwound to the warning page first; then that page is either popped or
            // replaced.
            ScreenManager.popToTag(CdpKeys.pageIdWarning);
            if (info == null) {
                // no status screen; pop the current bar
                ScreenManager.popBar();
            } else {
                // replace platform flow pages
                ScreenManager.setCurrentBar(info);
            }

        } else {
            // clear current bar
            ScreenManager.popBar();
        }
    }

    /** Push a screen that collects T&C acceptance. */
    public final void onTermsRequired(String termsUrl) {
        ListScreen list;
        // Passing this keeps the same showDetails behaviour after the terms are accepted.
        list = AuthScreens.buildTermsScreen(termsUrl, this);
        ScreenManager.pushBar(list);
    }
}
