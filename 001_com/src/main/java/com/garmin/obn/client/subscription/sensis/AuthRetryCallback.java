package com.garmin.obn.client.subscription.sensis;

import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.SysModule;

import java.io.IOException;

import unnamed.UpdateRequiredException;

/**
 * Passed to the auth flow to allow IOExceptions to be retried in the
 * background.
 * 
 */
final class AuthRetryCallback implements AuthListener {
    /**
     * The count lives on this instance and is never reset, so it is shared by every retry this
     * callback triggers.
     */
    private int retryCount;

    /**
     * Retry connectivity errors up to three times; otherwise record the error
     * and wake up waiting threads.
     */
    public final void onError(Throwable th) {
        // Only this branch and the final else handle the error; neither one retries.
        if (th instanceof UpdateRequiredException) {
            SysModule.getNavApp().handleError(th);
        }
        // retry on connectivity errors three times
        else if (th instanceof IOException && retryCount++ < 3) {
            try {
                // The count is incremented before the sleep, so the delays are 5, 10 and 15
                // seconds. The fourth IOException records the failure. The sleep blocks the thread
                // delivering the error.
                Thread.sleep(5000 * retryCount);
            } catch (InterruptedException ex) {
            }

            // retry authentication
            AuthRequest request;
            // The same callback is reused so the retry count carries over.
            request = new AuthRequest(this, false);
            request.createScreen();
        }

        // otherwise...
        else {
            // get the subscription manager
            SensisSubscriptionManager mgr = (SensisSubscriptionManager) SubscriptionManager.getInstance();

            // record error and wake up waiting threads
            SensisSubscriptionManager.recordFailure(mgr, th);
        }
    }

    /** Cache the new subscription status and transaction key. */
    public final void onSuccess(SubscriptionStatus status, String txnKey) {
        // get the subscription manager
        SensisSubscriptionManager mgr = (SensisSubscriptionManager) SubscriptionManager.getInstance();

        // store the status and txnkey, and wake up waiting threads
        mgr.storeAuthResult(txnKey, status);
    }

    /** Push a screen that collects T&Cs acceptance. */
    public final void onTermsRequired(String termsUrl) {
        ListScreen list;
        // With false, accepting the terms pops the terms bar rather than showing a status screen.
        list = AuthScreens.buildTermsScreen(termsUrl, new AuthUiCallback(false));
        ScreenManager.pushBar(list);
    }
}
