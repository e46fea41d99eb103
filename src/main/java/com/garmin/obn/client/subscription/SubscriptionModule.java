/*
 * Loads the stored provider slots into the subscription manager on the first resume only. The
 * other lifecycle calls do nothing.
 */
package com.garmin.obn.client.subscription;

import com.garmin.obn.client.sys.ManagedModule;

/**
 * Subscription module.
 */
public final class SubscriptionModule implements ManagedModule {

	private boolean initialized;

	public final void init () {
		// no-op
	}

	public final void pause () {
		// no-op
	}

	public final void stop () {
		// no-op
	}

	public final void resume () {
		// The loader also runs the manager's authenticate step first.
		if (!initialized) {
			SubscriptionManager instance = SubscriptionManager.getInstance ();
			instance.loadThirdPartyProviders ();
			initialized = true;
		}
	}

}
