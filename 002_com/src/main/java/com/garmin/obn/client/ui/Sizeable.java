/*
 * Measures against given bounds and later reports the measured size.
 */
package com.garmin.obn.client.ui;

import unnamed.Graphics;

public interface Sizeable {
    public int measure(Graphics g, int w, int h);

    public int getMeasuredSize();
}
