package com.garmin.obn.client.subscription.sensis;

/** Pass results from authentication flow. */
public interface AuthListener {
    /** Report an authentication error. */
    public void onError(Throwable th);

    /** Update status and transaction ID. */
    public void onSuccess(SubscriptionStatus status, String txnId);

    /** Request acceptance of the T&C's at the given URL. */
    public void onTermsRequired(String url);
}
