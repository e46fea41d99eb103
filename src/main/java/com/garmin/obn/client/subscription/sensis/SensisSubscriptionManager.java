package com.garmin.obn.client.subscription.sensis;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.syspage.SystemPageFeatures;

import java.util.Vector;

import unnamed.PurchaseOptionsPage;

/**
 * Methods to manage and use the subscription service provided by Sensis Mobile.
 */
public class SensisSubscriptionManager extends SubscriptionManager {

	private Vector providers;

	private ContainerPanel authCommand;

	private SubscriptionStatus subscriptionStatus;

	/**
	 * Attempts to authenticate with the subscription server.
	 */
	protected final void authenticate () {
		SensisAuthenticator sa = new SensisAuthenticator ();
		authCommand = sa.awaitAuthentication ();
	}

	public final void releaseSession () {
		PageManager.stackPage (authCommand);
	}

	/**
	 * Returns 1 when authentication left a page to show, else 0.
	 */
	public final int getState () {
		if (authCommand == null) {
			return 0;
		}
		return 1;
	}

	/**
	 * Waits for the subscription data as the base class does, so that subscriptionStatus is set
	 * by applyStatus. Under type 2, features 1, 2 and 4 are refused and everything else is
	 * allowed.
	 */
	public final boolean isAllowed (int subscriptionType) {
		if (!super.isAllowed (subscriptionType)) {
			return false;
		}
		// these features are not allowed for subscription type 2
		if (subscriptionStatus.state == 2) {
			switch (subscriptionType) {
			case 2:
			case 1:
			case 4:
				return false;
			}
		}
		return true;
	}

	public final void showRestrictedActivity () {
		ContainerPanel panel;
		if (subscriptionStatus.detail == 3) {
			String s = Resources
					.translate ("TXT_RESTRICTED_ACTIVITY_ERROR_LIMITED");
			panel = new PagedListPanel (s, Page.BACK_COMMAND);
		}
		else {
			String s = Resources
					.translate ("TXT_RESTRICTED_ACTIVITY");
			panel = new PagedListPanel (s, new PurchaseOptionsPage (false));
			if (SystemPageFeatures.hasCommandSupport ()) {
				panel.addListener (Page.BACK_COMMAND);
			}
		}
		panel.setTitle ("com.garmin.obn.client.subscription.sensis.ID");
		PageManager.pushPage (panel);
	}

	protected final void requestSubscriptionInfo () {
		new AuthRequest (new SensisSubscriptionCallback (), false).createScreen ();
	}

	public final void applyStatus (String data, SubscriptionStatus status) {
		// Set before setSubscriptionData wakes waiting threads, so that they see the new status.
		subscriptionStatus = status;
		setSubscriptionData (data);
		(new PurchaseOptionsPage (true)).createScreen ();
	}

	final SubscriptionStatus getSubscriptionStatus () {
		return subscriptionStatus;
	}

	public final Vector getProviders () {
		return providers;
	}

	public final void setProviders (Vector providers) {
		this.providers = providers;
	}

	/**
	 * Lets callbacks in this package reach the protected setLoadError.
	 */
	static void reportLoadError (SensisSubscriptionManager sender,
			Throwable error) {
		sender.setLoadError (error);
	}

}
