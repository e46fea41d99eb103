package com.garmin.obn.client.subscription.sensis;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.subscription.SubscriptionManager;

import java.io.IOException;
import java.util.Vector;

import unnamed.HttpResponseException;
import unnamed.PurchaseOptionsMenu;
import unnamed.RetryableException;
import unnamed.Resources;
import unnamed.SysPageSettings;
import unnamed.UpdateRequiredException;

public class SensisSubscriptionManager extends SubscriptionManager {
    /**
     * A zero-length array used only as the monitor and wait/notify target for the auth state
     * below.
     */
    private final byte[] lock = new byte[0];
    private ListScreen authScreen;
    private boolean authPending;
    private String transactionKey;

    /** Set if the authentication step failed. */
    private Throwable failure;

    /** Milliseconds at which current auth expires; zero to disable. */
    private long expiresAt;

    private SubscriptionStatus status;
    private Vector entries;

    /** Construct a Sensis Subscription Manager. */
    public SensisSubscriptionManager() {
        // Authentication counts as pending from construction, so a getTransactionKey call before
        // runAuthFlow delivers a result waits instead of starting a second request.
        synchronized (lock) {
            authPending = true;
        }
    }

    /**
     * Blocks the caller for up to 30 seconds while AuthWaiter waits for a screen.
     */
    final void runAuthFlow() {
        // create auth request and wait for generation of screen and complete
        // result
        authScreen = new AuthWaiter(null).await();
    }

    /** Erase whatever screen is used for authentication from the stack. */
    public final void hideAuthScreen() {
        ScreenManager.stackBar(authScreen);
    }

    /** Retrieve the current authentication status. */
    public final int getAuthState() {
        // 0 until runAuthFlow has produced a screen, 1 afterwards.
        return authScreen == null ? 0 : 1;
    }

    /** Determine whether the subscription allows the given activity. */
    public final boolean isAllowed(int activity) {
        // status must already be stored by storeAuthResult. Under LIMITED, activities 1 and 2 are
        // refused and all others pass.
        if (status.state == SubscriptionStatus.LIMITED && (activity == 1 || activity == 2)) {
            return false;
        }
        return true;
    }

    /** Show a screen indicating activity is restricted. */
    public final void showRestrictedActivity() {
        ListScreen screen;

        if (status.detail == SubscriptionStatus.DETAIL_ERROR) {
            String text = Resources.translate("TXT_RESTRICTED_ACTIVITY_ERROR_LIMITED");
            screen = new ScrollableList(text, BaseCommand.backCommand);
        } else {
            String text = Resources.translate("TXT_RESTRICTED_ACTIVITY");
            screen = new ScrollableList(text, new PurchaseOptionsMenu(false));
            if (SysPageSettings.isCommandSupport()) {
                screen.addStatic(BaseCommand.backCommand);
            }
        }

        ScreenManager.pushBar(screen);
    }

    /**
     * Retrieve the current client transaction key, authenticating if necessary.
     * 
     * @throws IOException if connectivity problems occurred
     * @throws HttpResponseException if a problem occurred with response
     * @throws RetryableException if the request must be retried
     * @throws UpdateRequiredException if a major upgrade is required
     */
    public final String getTransactionKey() throws IOException,HttpResponseException, RetryableException, UpdateRequiredException {
        // startAuthentication also locks this monitor, which is allowed because Java monitors are
        // reentrant. Its request runs on the thread pool, so nothing blocks while the lock is
        // held.
        synchronized (lock) {
            // if authentication has expired, restart it
            long now = System.currentTimeMillis();

            // if within last hour and expires at non-zero,
            // restart authentication
            if (expiresAt > now && expiresAt - now < 3600000) {
                // A zero expiresAt never matches, so by-pass keys are never refreshed on this
                // path.
                startAuthentication();
            }

            // if there is no authentication, start it
            if (transactionKey == null) {
                startAuthentication();
            }

            // if authentication is currently in progress, block the
            // current thread until it completes
            if (authPending) {
                // wait releases the lock, so storeAuthResult or recordFailure can take it and
                // notify.
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                // if authentication failed...
                if (transactionKey == null) {
                    // throw appropriate exception
                    if (failure instanceof IOException) {
                        throw (IOException) failure;
                    } else if (failure instanceof HttpResponseException) {
                        throw (HttpResponseException) failure;
                    } else if (failure instanceof UpdateRequiredException) {
                        throw (UpdateRequiredException) failure;
                    } else {
                        // Failure types not listed above are reported as retryable.
                        throw new RetryableException(5);
                    }
                }
            }
        }

        // return transaction key
        return transactionKey;
    }

    /** Start authenticating. */
    public final void startAuthentication() {
        // If a request is already pending, callers join it; no second request is sent.
        synchronized (lock) {
            // if authentication is not already in progress...
            if (!authPending) {
                // mark authentication as in progress
                authPending = true;

                // start authenticating
                (new AuthRequest(new AuthRetryCallback(), false)).createScreen();
            }
        }
    }

    /** Cache subscription status and current transaction key. */
    public final void storeAuthResult(String txnKey, SubscriptionStatus status) {
        // status is written outside the lock. It is set before waiting threads are woken below.
        this.status = status;

        // generate expiration time from the key
        int timeout = -1;
        // The by-pass key keeps timeout at -1, so expiresAt stays unchanged.
        if (txnKey != null && !"using by-pass".equals(txnKey)) {
            int n;
            int indexOfDot;
            // Only the text before an underscore is parsed. An underscore at index 0 is kept,
            // because the check is > 0.
            txnKey = (indexOfDot = txnKey.indexOf('_')) > 0 ? txnKey.substring(0,indexOfDot) : txnKey;
            // The key is read as two-hex-digit bytes. Bytes with bit 0x80 set are skipped until
            // the first byte without it. Example: "85 12 18" stops at n = 2 on 0x12.
            for (n = 0; n < txnKey.length(); n += 2) {
                // A non-hex pair throws NumberFormatException, and a key too short for these
                // positions throws StringIndexOutOfBoundsException. Both propagate out of this
                // method.
                int value = Integer.parseInt(txnKey.substring(n, n + 2),
                        16);
                if ((value & 0x80) == 0) {
                    break;
                }
            }

            // skip to second identifier
            n += 2;

            // generate timeout at 95 percent of the hours in the second identifier
            if ((n = Integer.parseInt(txnKey.substring(n, n + 2), 16)) > 0) {
                // Hours times 3,600,000 ms times 95 percent. Example: 0x18 = 24 hours gives
                // 82,080,000 ms, about 22.8 hours. The maximum, 255, gives 872,100,000, which fits
                // in an int.
                timeout = n * 60 * 60 * 950;
            } else {
                // fallback to one minute
                timeout = 60 * 1000;
            }
        }

        synchronized (lock) {
            // record expiration date if txnKey is not by-pass key
            if (timeout != -1) {
                // The expiry is relative to when the result is stored, not when it was requested.
                expiresAt = System.currentTimeMillis() + timeout;
            }

            // record the txnKey
            this.transactionKey = txnKey;

            // mark authentication as no longer pending
            authPending = false;

            // wake up pending threads
            lock.notifyAll();
        }

        // build the purchase options for future reference
        PurchaseOptionsMenu menu = new PurchaseOptionsMenu(true);
        // Built after the lock is released, so woken threads do not wait on this screen.
        menu.createScreen();
    }

    /** Retrieve the stored subscription status. */
    final SubscriptionStatus getStatus() {
        return status;
    }

    /** Retrieve the stored entries. */
    public final Vector getEntries() {
        return entries;
    }

    /**
     * The Vector is stored as given, not copied.
     */
    public final void setEntries(Vector entries) {
        this.entries = entries;
    }

    /** Record a failure during the auth flow, and wake up pending threads. */
    static void recordFailure(SensisSubscriptionManager mgr, Throwable th) {
        // wake up all pending threads with this error
        synchronized (mgr.lock) {
            // transactionKey is left as is; waiters throw only if it is still null.
            mgr.failure = th;
            mgr.authPending = false;
            mgr.lock.notifyAll();
        }
    }
}
