package com.garmin.obn.client.ui;

import unnamed.PooledTask;

/**
 * Waits for the owner's time-out, then shows the owner's parent screen,
 * or pops the screen stack if there is none.
 */
final class TimeoutWatchdog extends PooledTask {

    private final ScrollableList owner;
    private boolean running;

    private TimeoutWatchdog(ScrollableList barmenu) {
        owner = barmenu;
        running = true;
    }

    /**
     * Cancels a pending timeout task.
     */
    public final synchronized void cancel() {
        running = false;
        notify();
    }

    // From java.lang.Runnable
    public final void run() {
        synchronized (this) {
            if (running) {
                try {
                    // Waits the owner's timeout, converted from seconds to milliseconds. cancel()
                    // wakes the wait early and clears running, so no screen change follows. A
                    // timeout of 0 waits until notified.
                    wait(ScrollableList.getTimeout(owner) * 1000);
                } catch (InterruptedException e) {
                }
            }
        }
        // Reached after the timeout and also after an interrupt. Only a cancel() stops the screen
        // change.
        if (running) {
            if (ScrollableList.getParentScreen(owner) == null) {
                ScreenManager.popBar();
            } else {
                ScreenManager.setCurrentBar(ScrollableList.getParentScreen(owner));
            }
        }
    }

    // Synthetic constructor for compiler-generated inner-class dispatch.
    TimeoutWatchdog(ScrollableList barmenu, EmptyHolder access) {
        this(barmenu);
    }
}
