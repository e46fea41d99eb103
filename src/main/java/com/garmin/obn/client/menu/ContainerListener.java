package com.garmin.obn.client.menu;

/**
 * Interface used to register listeners on a page.
 *
 * @see ContainerPanel
 */
public interface ContainerListener {

    /**
     * Called when a panel leaves the screen.
     *
     * @param page object reference to the leaving panel
     */
    void onScreenLeave( ContainerPanel page );

    /**
     * Called when a panel enters the screen.
     *
     * @param page object reference to the entering panel
     */
    void onScreenEnter( ContainerPanel page );
}
