/*
 * Runs as a pool task that waits the owner's delay in seconds and then leaves the owner page. It
 * returns to the parent panel, or pops the history when there is none.
 */
package com.garmin.obn.client.menu;

import unnamed.PoolTask;

final class AutoDismissTask extends PoolTask {
	private boolean notified;
	private final PagedListPanel owner;

	AutoDismissTask(PagedListPanel owner) {
		this.owner = owner;
		this.notified = true;
	}

	/**
	 * Clears notified, so a pending run ends its wait early and skips leaving the page.
	 */
	public final synchronized void wake() {
		notified = false;
		notify();
	}

	public final void run() {
		synchronized (this) {
			if (notified) {
				try {
					wait(PagedListPanel.getDelay(owner) * 1000L);
				} catch (InterruptedException e) {
					// no op
				}
			}
		}

		if (notified) {
			if (PagedListPanel.getParentPanel(owner) == null) {
				PageManager.popPage();
			} else {
				PageManager.setCurrentPage(PagedListPanel.getParentPanel(owner));
			}
		}
	}
}
