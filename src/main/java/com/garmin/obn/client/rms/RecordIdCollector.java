package com.garmin.obn.client.rms;

import java.util.Vector;

/**
 * Helper class that collects each visited record id pair into a vector.
 * 
 */
final class RecordIdCollector implements RecordVisitor {
    private final Vector ids;

    RecordIdCollector(RecordCacheFile store, Vector ids) {
        // The store argument is not kept. Pairs are added as given.
        this.ids = ids;
    }

    public void onRecord(int[] pair) {
        ids.addElement(pair);
    }

}
