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
     * Clears the handler's page, then resets the handler.
     */
    public final void run() {
        // The page is cleared before the handler is reset. If clear throws, resetState does not
        // run.
        KeypadHandler.getPage(page).clear();
        KeypadHandler.resetState(page);
    }

}
