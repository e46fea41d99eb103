package com.garmin.obn.client.subscription.sensis;

import unnamed.ResultCallback;

/**
 * Ignores the result of the MLM permission request.
 */
final class MlmPermissionCallback implements ResultCallback {

	/**
	 * Results and errors are dropped, and nothing waits on this request.
	 */
	MlmPermissionCallback () {
		// no-op
	}

	public final void onError (Throwable error) {
		// no-op
	}

	public final void onSuccess (Object result) {
		// no-op
	}

}
