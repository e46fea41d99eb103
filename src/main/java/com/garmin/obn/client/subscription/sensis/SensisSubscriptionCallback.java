package com.garmin.obn.client.subscription.sensis;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.Platform;

import java.io.IOException;

import unnamed.CodedException;

/**
 * An AuthListener implementation that saves received subscription data and retries on I/O errors.
 */
final class SensisSubscriptionCallback implements AuthListener {

	/** Number of times the initialization has failed due to IOException */
	private int failureCount;

	public final void onError (Throwable error) {
		// Coded errors are reported to the user and are not retried.
		if (error instanceof CodedException) {
			Platform.getActiveNavApp ().handleError (error);
		}
		else if (error instanceof IOException) {
			// Allows up to three retries, after waits of 5, 10 and 15 seconds on this thread. The
			// fourth I/O failure becomes the load error.
			if (failureCount++ < 3) {
				try {
					Thread.sleep (5000 * failureCount);
				}
				catch (InterruptedException e) {
					// do nothing
				}
				AuthRequest request =
						new AuthRequest (this, false);
				request.createScreen ();
				return;
			}
			SensisSubscriptionManager.reportLoadError
					((SensisSubscriptionManager) SubscriptionManager.getInstance (),
							error);
		}
		else {
			SensisSubscriptionManager.reportLoadError
					((SensisSubscriptionManager) SubscriptionManager.getInstance (),
							error);
		}
	}

	public final void onSuccess (SubscriptionStatus status, String resources) {
		((SensisSubscriptionManager) SubscriptionManager.getInstance ())
				.applyStatus (resources, status);
	}

	/**
	 * This path passes false to AuthUiCallback, while the launch path in SensisAuthenticator
	 * passes true.
	 */
	public final void onTermsRequired (String termsCode) {
		ContainerPanel dialog =
				AuthScreens.buildTermsScreen (termsCode,
						new AuthUiCallback (false));
		PageManager.pushPage (dialog);
	}

}
