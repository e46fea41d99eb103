package com.garmin.obn.client.subscription.sensis;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Hashtable;

import unnamed.FormRequest;
import unnamed.ResultCallback;
import unnamed.TransactionException;
import unnamed.ServerRequests;
import unnamed.ThreadPool;

/** Requests subscription status from the server. */
final class AuthRequest extends Page implements ResultCallback {
    private final AuthListener callback;
    private final boolean acceptingTandC;
    private final boolean returnScreen;

    // this field is only set when returnScreen is true
    private ProgressPage termsScreen;

    /**
     * Create a request that will notify the given listener.
     * 
     * @param listener Listener notified when request completes.
     */
    public AuthRequest(AuthListener listener, boolean acceptingTandC) {
        this(listener,false,false);
    }

    /**
     * Create a request that optionally returns a progress screen.
     */
    public AuthRequest(AuthListener listener, boolean acceptingTandC,
            boolean returnScreen) {
        super();
        this.returnScreen = returnScreen;
        this.callback = listener;
        this.acceptingTandC = acceptingTandC;
    }

    /**
     * Create a request with the specified label and destination, and which
     * always returns a screen.
     */
    public AuthRequest(String label, AuthListener listener,
            boolean acceptingTandC) {
        super(label, MenuItem.FLAG_LEFT);
        returnScreen = true;
        this.callback = listener;
        this.acceptingTandC = false;
    }

    /** Initiate request for subscription status. */
    public final ContainerPanel createScreen() {
        // The header is sent as the text "true" or "false".
        FormRequest req = ServerRequests.createDeviceInfoRequest(this);

        // set acceptingTandC header
        req.setHeader("acceptingTandC", String.valueOf(acceptingTandC));

        // if a progress screen is desired...
        if (returnScreen) {
            // The request is not queued here; it is handed to the progress screen instead.
            return (termsScreen = new ProgressPage(req));
        }

        // enqueue the device info request
        ThreadPool.getInstance().execute(req);

        // return no screen
        return null;
    }

    /** Forward the Exception. */
    public final void onError(Throwable th) {
        // Everything this object reports as an error, including its own validation failures, goes
        // through here to the listener.
        callback.onError(th);
    }

    /** Process the server response. */
    public final void onSuccess(Object result) {
        // if this request delivers the result of an asynchronous operation...
        if (termsScreen != null) {
            // stop progress bar and disregard value
            termsScreen.finishTask();
        }

        try {
            Hashtable data;
            String code;
            SubscriptionStatus status;

            // get authentication status code
            data = (Hashtable) result;
            // A result that is not a Hashtable throws ClassCastException, which the catch below
            // forwards to onError.
            code = (String) data.get("authstatus");

            // if Terms & Conditions have not been accepted...
            if ("TandCNotAccepted".equals(code)) {
                String url = (String) data.get("termsurl");

                if (url == null || url.length() == 0) {
                    // A terms response without a URL is treated as a malformed reply.
                    onError(new TransactionException(20));
                    return;
                }

                // kick off T&Cs
                callback.onTermsRequired(url);
                return;
            }

            // otherwise this response indicates some level of subscription
            status = null;

            // if term is paid...
            if ("Paid".equals(code)) {
                // parse the data in the result
                status = SubscriptionStatus.parse(SubscriptionStatus.PAID,
                        data);
            }

            // else if Limited subscription...
            else if ("Limited".equals(code)) {
                // parse the data in the result
                status = SubscriptionStatus.parse(SubscriptionStatus.LIMITED,
                        data);
            }

            // else if Trial subscription...
            else if ("Trial".equals(code)) {
                // parse the data in the result
                status = SubscriptionStatus.parse(SubscriptionStatus.TRIAL,
                        data);
            }

            // else if error-limited...
            else if ("Error-Limited".equals(code)) {
                // parse the data in the result
                status = SubscriptionStatus.parse(3, data);
            }

            // if status is invalid...
            if (status == null) {
                // then make an error
                onError(new TransactionException(20));
                return;
            }

            // extract transaction id
            String txnId = (String) data.get("txnkey");
            // A status without a non-empty txnkey is rejected, so onSuccess always receives a key.
            if (txnId == null || txnId.length() == 0) {
                onError(new TransactionException(20));
                return;
            }

            // notify listener that authentication has succeeded
            callback.onSuccess(status, txnId);
        } catch (Throwable th) {
            // This also catches exceptions thrown by the listener's own onSuccess or
            // onTermsRequired, so the same listener can receive onError after a partial success.
            onError(th);
        }
    }
}
