/*
 * Holds one long value fixed at construction and returns it raw or as text from
 * UnitFormat.formatDistance.
 */
package com.garmin.obn.client.locationui;

import unnamed.UnitFormat;

public final class TimestampHolder {
    private long value = 0;
    
    public TimestampHolder(long timestamp) {
        value = timestamp;
    }
    
    public final String format() {
        return UnitFormat.formatDistance(value);
    }

    public final long getValue() {
        return value;
    }
}
