/*
 * Runnable that closes the current page by popping it from PageManager.
 */
package com.garmin.obn.client.volumeui;

import com.garmin.obn.client.menu.PageManager;

final class VolumeTask implements Runnable {

	VolumeTask(VolumeWidget widget) {
	}

	public final void run() {
		PageManager.popPage();
	}

}
