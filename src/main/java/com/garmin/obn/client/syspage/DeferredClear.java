package com.garmin.obn.client.syspage;

/**
 * A task for a KeypadHandler that clears the handler's page at a later point
 * in time.
 */
final class DeferredClear implements Runnable {

    /**
     * The handler whose page is cleared.
     */
    private final KeypadHandler page;

    /**
     * Create a new DeferredClear for a KeypadHandler.
     * 
     * @param page
     *            The KeypadHandler whose page is cleared when this task is
     *            run.
     */
    DeferredClear(KeypadHandler page) {
        this.page = page;
    }

    /**
     * Cancels the handler's pending timer run, then commits its pending key.
     */
    public final void run() {
        // The timer is cancelled before the pending key is committed. If that throws, the key is
        // not committed.
        KeypadHandler.getTimer(page).reschedule();
        KeypadHandler.releasePending(page);
    }

}
