package com.garmin.obn.client.subscription.sensis;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.ExitCommand;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.subscription.SubscriptionManager;

import unnamed.CodedException;

/**
 * Attempts to retrieve the subscription status from the server at launch.
 */
final class SensisAuthenticator implements AuthListener {

	private final byte[] lock = {};

	/** A flag that's set when either the result has been obtained or the timeout expires. */
	private boolean awaitingResult = true;

	/** The dialog that is displayed as the method's result. */
	private ContainerPanel result;

	SensisAuthenticator () {
		// no-op
	}

	/**
	 * Requests subscription data and then synchronously waits on the result.
	 * 
	 * @return the command that should be shown when this method returns
	 */
	public final ContainerPanel awaitAuthentication () {
		// Waits at most 30 seconds. Whichever comes first, a callback or the timeout, decides the
		// result, and complete ignores later callbacks. An interrupt counts as a timeout if no
		// result has arrived.
		AuthRequest request = new AuthRequest (this, false);
		request.createScreen ();
		synchronized (lock) {
			try {
				if (awaitingResult) {
					lock.wait (30000);
				}
			}
			catch (InterruptedException e) {
				System.out.println (e.toString ());
			}
			if (awaitingResult) {
				// authentication timed out
				awaitingResult = false;
				String reason = Resources
						.translate ("TXT_AUTHENTICATE_TIMEOUT");
				result = createRetryDialog (reason);
			}
		}
		return result;
	}

	public final void onError (Throwable error) {
		if (error instanceof CodedException) {
			complete (AuthScreens
					.buildUpdateScreen ((CodedException) error));
		}
		else {
			String s = Resources
					.translate ("TXT_UNABLE_TO_AUTHENTICATE");
			complete (createRetryDialog (s));
		}
	}

	/**
	 * The status is applied even when this arrives after the timeout. Only the dialog is
	 * discarded.
	 */
	public final void onSuccess (SubscriptionStatus status, String resources) {
		((SensisSubscriptionManager) SubscriptionManager.getInstance ())
				.applyStatus (resources, status);
		complete (AuthScreens.buildStatusScreen (status));
	}

	public final void onTermsRequired (String termsCode) {
		complete (AuthScreens.buildTermsScreen (termsCode, new AuthUiCallback (true)));
	}

	/**
	 * Only the first call takes effect. awaitingResult is shared with the timeout path under the
	 * same lock.
	 */
	private void complete (ContainerPanel result) {
		synchronized (lock) {
			if (awaitingResult) {
				awaitingResult = false;
				this.result = result;
				lock.notifyAll ();
			}
		}
	}

	/**
	 * Retry reissues the request with AuthUiCallback(true), and Exit is the other choice.
	 */
	private static ContainerPanel createRetryDialog (String reason) {
		AuthUiCallback callback = new AuthUiCallback (true);

		String label = Resources.translate ("TXT_RETRY");
		AuthRequest command = new AuthRequest (label, callback, false);

		PagedListPanel retryDialog =
				new PagedListPanel (reason, command);
		retryDialog.addListener (new ExitCommand ());
		retryDialog.setSelectable (false);
		return retryDialog;
	}

}
