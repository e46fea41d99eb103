/*
 * Holds a long timestamp and formats it for display through DistanceMath.formatTimestamp.
 */
package com.garmin.obn.client.locationui;

import unnamed.DistanceMath;

public final class Timestamp {
    private long timestamp = 0L;

    public Timestamp( long timestamp ) {
        this.timestamp = timestamp;
    }

    public final String formatTime() {
        return DistanceMath.formatTimestamp( timestamp );
    }

    public final long getTimestamp() {
        return timestamp;
    }
}
