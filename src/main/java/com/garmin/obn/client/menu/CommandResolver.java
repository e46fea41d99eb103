package com.garmin.obn.client.menu;

/**
 * Base interface for classes that inspect a component's current selection
 * and return the Page to open for it.
 */
public interface CommandResolver {

    /**
     * Implementations are attached to a component through Component.setProvider.
     */
    Page getCommand( Component subject );
}
