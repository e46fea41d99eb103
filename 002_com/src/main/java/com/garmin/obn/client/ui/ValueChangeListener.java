package com.garmin.obn.client.ui;

/**
 * Callback for a changed value, given the value and an int.
 */
public interface ValueChangeListener {
    void valueChanged(Object obj, int i);
}
