package com.garmin.obn.client.menu;

/**
 * Observer interface to allow Widgets to be alerted when an important value
 * has changed.
 */
public interface ValueListener {

    /**
     * Invoked by the subclass when an important value changes.
     *
     * @param updated object containing updated value
     * @param index index of updated value
     */
    void onValueChanged( Object updated, int index );
}
