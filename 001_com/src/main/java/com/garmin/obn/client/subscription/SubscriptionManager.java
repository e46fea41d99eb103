package com.garmin.obn.client.subscription;

import java.io.IOException;

import unnamed.HttpResponseException;
import unnamed.LocaleSupport;
import unnamed.RetryableException;
import unnamed.UpdateRequiredException;

/**
 * This class manages user authentication with the server.
 * 
 */
public abstract class SubscriptionManager {
    /**
     * Set once during class initialization and never reassigned, so every caller shares this one
     * instance.
     */
    private static final SubscriptionManager instance;

    static {
        // search for concrete class and create singleton
        SubscriptionManager ins;
        // If no concrete class is found, the exception surfaces as an ExceptionInInitializerError
        // on first use of this class, and later uses fail with NoClassDefFoundError.
        if ((ins = (SubscriptionManager) LocaleSupport
                .loadInstance("com.garmin.obn.client.subscription.SubscriptionManager")) == null)
            throw new IllegalArgumentException("No SubscriptionManager defined.");
        instance = ins;
    }

    /** Construct a Subscription Manager */
    protected SubscriptionManager() {
    }

    /**
     * Retrieve the singleton instance of this class.
     * 
     */
    public static SubscriptionManager getInstance() {
        return instance;
    }

    public abstract void hideAuthScreen();

    public abstract int getAuthState();

    /**
     * Determine whether the current subscription allows the selected
     * activity.
     * 
     */
    public boolean isAllowed(int activityType) {
        // By default every activity is allowed; subclasses narrow this.
        return true;
    }

    public abstract String getTransactionKey() throws IOException,
            UpdateRequiredException, HttpResponseException, RetryableException;

    public abstract void startAuthentication();

    public abstract void showRestrictedActivity();
}
