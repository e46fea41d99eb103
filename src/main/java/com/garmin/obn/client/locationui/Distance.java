package com.garmin.obn.client.locationui;

import unnamed.GeoUtil;

/**
 * Holds a distance in meters set at construction; there is no setter.
 */
public final class Distance {
    private long meters = 0L;

    public Distance(long meters) {
        this.meters = 0L;
        this.meters = meters;
    }

    public final String format() {
        return GeoUtil.formatDistance(meters);
    }

    public final long getMeters() {
        return meters;
    }
}
