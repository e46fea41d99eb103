package com.garmin.obn.client.subscription.sensis;

import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.Module;

/** Starts the authentication flow when the module resumes. */
public final class AuthStartListener implements Module {
    private boolean started;

    public final void start2() {
    }

    public final void pause() {
    }

    /** Runs the auth flow and waits for its screen. */
    public final void resume() {
        // run auth flow only one time
        synchronized (this) {
            // The check and set happen under the monitor so only the first resume runs the flow;
            // later resumes return at once.
            if (started) {
                return;
            }
            started = true;
        }

        SensisSubscriptionManager mgr;
        mgr = (SensisSubscriptionManager) SubscriptionManager.getInstance();
        // Called outside the monitor because it can block for up to 30 seconds.
        mgr.runAuthFlow();
    }

    public final void stop() {
    }
}
