/*
 * Accepts an owner and an id but stores nothing, so construction has no effect.
 */
package com.garmin.obn.client.mpm.threed;

final class Sentinel {
    public Sentinel(final PolygonBuilder owner, final int id) {
    }
}
