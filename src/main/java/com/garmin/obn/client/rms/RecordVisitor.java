package com.garmin.obn.client.rms;

/**
 * Receives the ids of records while a record store is enumerated.
 */
public interface RecordVisitor {
    /**
     * Visit a record.
     *
     * @param recordId
     *            the id of the record
     */
    public void onRecord(int[] recordId);
}
