/*
 * Runs one background auth request with itself as listener and blocks the caller of await for up
 * to 30 seconds until a callback supplies the screen to show. The awaiting flag and result are
 * shared under lock: awaiting starts true and is only ever cleared, so whichever of a callback or
 * the timeout comes first sets the result and later ones are dropped.
 */
package com.garmin.obn.client.subscription.sensis;

import com.garmin.obn.client.ui.ExitCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.subscription.SubscriptionManager;

import unnamed.Resources;
import unnamed.UpdateRequiredException;

/** Manages and then waits for authentication service completion. */
final class AuthWaiter implements AuthListener {
    private final byte[] lock = new byte[0];
    private boolean awaiting = true;
    private ListScreen result;

    private AuthWaiter() {
    }

    /**
     * Wait up to 30 seconds for a result.
     * 
     * @return the screen receiving result
     */
    public final ListScreen await() {
        // initiate request and wait for result
        AuthRequest request;
        // The two-argument constructor leaves returnScreen false, so createScreen enqueues the
        // request on the thread pool and returns at once.
        request = new AuthRequest(this, false);
        request.createScreen();

        // If a callback already ran before the lock was taken, awaiting is false and the wait is
        // skipped.
        synchronized (lock) {
            try {
                // wait a maximum of 30 seconds
                if (awaiting) {
                    lock.wait(30000);
                }
            } catch (InterruptedException ignore) {
                System.out.println(ignore.toString());
            }

            // if no result has been set...
            if (awaiting) {
                // generate timeout screen
                awaiting = false;
                result = buildErrorScreen(Resources.translate("TXT_AUTHENTICATE_TIMEOUT"));
            }
        }

        // return result
        return result;
    }

    public final void onError(Throwable th) {
        ListScreen screen;

        if (th instanceof UpdateRequiredException) {
            screen = AuthScreens.buildUpdateScreen((UpdateRequiredException) th);
        }

        else {
            String text = Resources.translate("TXT_UNABLE_TO_AUTHENTICATE");
            screen = buildErrorScreen(text);
        }

        setResult(screen);
    }

    public final void onSuccess(SubscriptionStatus status, String txnId) {
        SensisSubscriptionManager mgr = (SensisSubscriptionManager) SubscriptionManager.getInstance();
        // The key and status are cached before the screen is built; for a PAID status
        // buildStatusScreen returns null, so await returns null.
        mgr.storeAuthResult(txnId, status);

        ListScreen screen;
        screen = AuthScreens.buildStatusScreen(status);
        setResult(screen);
    }

    public final void onTermsRequired(String termsUrl) {
        ListScreen screen;
        screen = AuthScreens.buildTermsScreen(termsUrl, new AuthUiCallback(true));
        setResult(screen);
    }

    /** Stores the given result if expected and not already set. */
    private void setResult(ListScreen newResult) {
        synchronized (lock) {
            if (awaiting) {
                awaiting = false;
                result = newResult;
                lock.notifyAll();
            }
        }
    }

    /** Build a non-scrolling error screen. */
    private static ListScreen buildErrorScreen(String message) {
        AuthRequest req;
        String dest;

        dest = Resources.translate("TXT_RETRY");
        // This constructor always sets returnScreen, so choosing Retry shows a progress page and
        // reports through an AuthUiCallback.
        req = new AuthRequest(dest, new AuthUiCallback(true), false);

        ListScreen error;
        error = new ScrollableList(message, req);
        error.addStatic(new ExitCommand());
        error.setAcceptsInput(false);

        return error;
    }

    /**
     * The token is ignored; it only limits who can call this constructor.
     */
    AuthWaiter(AuthWaiterToken token) {
        this();
    }
}
