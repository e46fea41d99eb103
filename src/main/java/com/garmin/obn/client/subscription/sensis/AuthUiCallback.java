package com.garmin.obn.client.subscription.sensis;

import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.menu.CdpSettings;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.Platform;

import unnamed.CodedException;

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
     * CodedException, then a screen prompting for update is presented.
     * Otherwise, the error is passed to the navigation app.
     */
    public final void onError(Throwable th) {
        // SecurityException gets a message with Back, and only update errors get the update
        // screen. Everything else goes to the navigation app.
        if (th instanceof SecurityException) {
            String text = Resources.translate("TXT_AUTH_SECURITY_EXCEPTION");
            PageManager.pushPage(new PagedListPanel(text, Page.BACK_COMMAND));
        } else if (th instanceof CodedException) {
            ContainerPanel screen;
            screen = AuthScreens.buildUpdateScreen((CodedException) th);
            PageManager.pushPage(screen);
        } else {
            Platform.getActiveNavApp().handleError(th);
        }
    }

    /** Cache the new subscription status and txn id. */
    public final void onSuccess(SubscriptionStatus status, String txnId) {
        // get the manager
        SensisSubscriptionManager mgr = (SensisSubscriptionManager) SubscriptionManager.getInstance();

        // store the status and txn id
        mgr.applyStatus(txnId, status);

        if (showDetails) {
            // then replace previous tree with modal bar that allows users to
            // continue
            ContainerPanel info;
            info = AuthScreens.buildStatusScreen(status);

            // The stack is unwound to the warning page first; then that page is either popped or
            // replaced.
            PageManager.popToPage(CdpSettings.pageIdWarning);
            if (info == null) {
                // no status screen; pop the current bar
                PageManager.popPage();
            } else {
                // replace platform flow pages
                PageManager.setCurrentPage(info);
            }

        } else {
            // clear current bar
            PageManager.popPage();
        }
    }

    /** Push a screen that collects T&C acceptance. */
    public final void onTermsRequired(String termsUrl) {
        ContainerPanel list;
        // Passing this keeps the same showDetails behaviour after the terms are accepted.
        list = AuthScreens.buildTermsScreen(termsUrl, this);
        PageManager.pushPage(list);
    }
}
