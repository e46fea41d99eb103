package com.garmin.obn.client.subscription.sensis;

import java.util.Hashtable;

/**
 * This immutable structure encapsulates static information about current
 * subscription. It also provides a factory method to build itself from the
 * server response.
 * 
 */
public final class SubscriptionStatus {
    /**
     * PAID, TRIAL and LIMITED are the only stored states. Input code 3 is stored as LIMITED with
     * DETAIL_ERROR.
     */
    public static final int PAID = 0;
    public static final int TRIAL = 1;
    public static final int LIMITED = 2;

    public static final int DETAIL_NONE = 0;

    public static final int DETAIL_TRIAL_STARTED = 2;

    /**
     * Detail 1, used for an expired trial, has no constant.
     */
    public static final int DETAIL_ERROR = 3;

    /** Subscription State. */
    final int state;

    /** Detail (optional) */
    final int detail;

    /** Number of days remaining in subscription */
    final int daysRemaining;

    /** The final day in which a subscription day is allowed. */
    final String lastSubscriptionDay;

    /**
     * Name of product.
     */
    public final String productName;

    /** Whether a paid subscription renews itself (header "recurring" = "true"). */
    final boolean recurring;

    /**
     * Construct a Subscription Status from the given data.
     * 
     * @param status Status code: paid, trial, limited, or 3 for error-limited.
     * @param data Values of the server response.
     * @return the status, or null for bad data or an unknown code
     */
    public static SubscriptionStatus parse(int status, Hashtable data) {
        String name;
        // productname and lastsubscriptionday may be absent, which leaves the fields null. A null
        // data table throws NullPointerException.
        name = (String) data.get("productname");
        String lastdate = (String) data.get("lastsubscriptionday");

        // if user has paid subscription, return now
        if (status == SubscriptionStatus.PAID)
            return new SubscriptionStatus(name, status, DETAIL_NONE, -1, lastdate,
                    "true".equalsIgnoreCase((String) data.get("recurring")));

        else if (status == SubscriptionStatus.TRIAL) {
            // get days remaining in trial
            int remain;

            try {
                // A missing value reaches parseInt as null, which also throws
                // NumberFormatException, so a trial without a day count yields null.
                remain = Integer.parseInt((String) data.get("trialdaysremaining"));
            } catch (NumberFormatException ex) {
                // bad data
                return null;
            }

            // determine whether started condition
            boolean started;
            started = "true".equalsIgnoreCase((String) data.get("trialstarted"));

            return new SubscriptionStatus(name, status,
                    started ? DETAIL_TRIAL_STARTED : SubscriptionStatus.DETAIL_NONE, remain, lastdate, false);
        }

        // otherwise, a limited subscription
        else if (status == SubscriptionStatus.LIMITED) {
            // check for expiration
            boolean expired;
            // Only the text "true", in any case, marks the trial as expired.
            expired = "true".equalsIgnoreCase((String) data.get("trialexpired"));

            // detail 1 marks an expired trial
            return new SubscriptionStatus(name, status, expired ? 1 : SubscriptionStatus.DETAIL_NONE, -1,
                    lastdate, false);
        }

        // else if status is an error limited...
        else if (status == 3) {
            // This is the only path that produces DETAIL_ERROR.
            return new SubscriptionStatus(name, SubscriptionStatus.LIMITED, DETAIL_ERROR, -1, lastdate, false);
        }

        else {
            return null;
        }
    }

    /** Create the Subscription Status from the specified information. */
    private SubscriptionStatus(String purchName, int status, int detail,
            int days, String lastDate, boolean recurring) {
        // assign fields
        this.productName = purchName;
        this.state = status;
        this.detail = detail;
        // The value is -1 for every state except TRIAL.
        this.daysRemaining = days;
        this.lastSubscriptionDay = lastDate;
        this.recurring = recurring;
    }
}
