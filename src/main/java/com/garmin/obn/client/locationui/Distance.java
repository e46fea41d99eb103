package com.garmin.obn.client.locationui;

import unnamed.GeoUtil;

/**
 * Holds a distance in meters set at construction; there is no setter.
 */
public final class Distance {
    private long meters;

    public Distance(long meters) {
        this.meters = meters;
    }

    public final String format() {
        return GeoUtil.formatDistance(meters);
    }

    public final long getMeters() {
        return meters;
    }
}
