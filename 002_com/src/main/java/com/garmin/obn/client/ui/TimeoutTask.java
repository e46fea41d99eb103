/*
 * Background task that waits a number of seconds taken from its ListScreen, then navigates away.
 * It goes to the owner's back screen if one exists, otherwise back one step. Calling cancel clears
 * active and wakes the wait, so run returns without navigating.
 */
package com.garmin.obn.client.ui;

import unnamed.PooledTask;

final class TimeoutTask extends PooledTask {
    private boolean active;
    private final ListScreen owner;

    TimeoutTask(ListScreen listScreen) {
        this.owner = listScreen;
        this.active = true;
    }

    public final synchronized void cancel() {
        this.active = false;
        notify();
    }

    @Override
    public final void run() {
        synchronized (this) {
            if (this.active) {
                try {
                    // The delay is in seconds: 5 gives 5000 ms. A delay of 0 blocks until cancel
                    // is called.
                    wait(ListScreen.getTimerDelay(this.owner) * 1000);
                } catch (InterruptedException e) {
                }
            }
        }
        // active is read again after waking, so a cancel during the wait suppresses navigation.
        if (this.active) {
            if (ListScreen.getBackScreen(this.owner) == null) {
                ScreenManager.goBack();
            } else {
                ScreenManager.show(ListScreen.getBackScreen(this.owner));
            }
        }
    }
}
