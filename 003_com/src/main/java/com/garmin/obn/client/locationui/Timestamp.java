package com.garmin.obn.client.locationui;

import unnamed.GeoUtil;

/**
 * Holds a millisecond count set at construction; there is no setter.
 */
public final class Timestamp {
    private long millis = 0L;

    public Timestamp(long millis) {
        this.millis = 0L;
        this.millis = millis;
    }

    public final String formatTime() {
        return GeoUtil.formatDistance(millis);
    }

    public final long getMillis() {
        return millis;
    }
}
