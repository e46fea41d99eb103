package com.garmin.obn.client.subscription;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;

/**
 * Base class for commands that require a subscription to a specific type of service.
 */
public abstract class SubscriptionCommand extends Page {

	private final int featureId;

	protected SubscriptionCommand (int subscriptionType, int flags) {
		featureId = subscriptionType;
	}

	protected SubscriptionCommand (int subscriptionType, int flags, String title) {
		super (title, flags);
		featureId = subscriptionType;
	}

	/**
	 * When the feature is not allowed, the restricted-activity page is pushed and no screen is
	 * returned. The check can block until subscription data loads.
	 */
	public final ContainerPanel createScreen () {
		SubscriptionManager sm = SubscriptionManager.getInstance ();
		if (!sm.isAllowed (featureId)) {
			sm.showRestrictedActivity ();
			return null;
		}
		return createSubscribedCommand ();
	}

	/**
	 * Creates the screen once the subscription check has passed.
	 */
	protected abstract ContainerPanel createSubscribedCommand ();

}
