package com.garmin.obn.client.rms;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;

/**
 * A long record comparator.
 */
public final class LongRecordComparator implements RecordComparator {
    /**
     * TRUE == Compare in descending order. FALSE == Compare in ascending order.
     */
    private boolean descending = false;

    /**
     * Constructor sets the direction for the comparisons.
     * 
     * @param descending TRUE == Comapre in descending order. FALSE == (Default) Compare in ascending order.
     */
    public LongRecordComparator(boolean descending) {
        // Only the first 8 bytes of each record are compared, read as a big-endian long. Any
        // further bytes are ignored.
        this.descending = descending;
    }

    /**
     * Implements RecordCompartor interface. Compares two long records.
     * 
     * @param recordA record
     * @param recordB another record
     * @return Result result.
     */

    public int compare(byte[] recordA, byte[] recordB) {
        // Assume they are equal
        int result = RecordComparator.EQUIVALENT;

        // Convert value A and B from bytes representation to Long types
        ByteArrayInputStream inputA = new ByteArrayInputStream(recordA);
        DataInputStream dataInputA = new DataInputStream(inputA);
        ByteArrayInputStream inputB = new ByteArrayInputStream(recordB);
        DataInputStream dataInputB = new DataInputStream(inputB);

        // A record shorter than 8 bytes makes readLong throw, and the pair counts as EQUIVALENT.
        try {
            long recA = dataInputA.readLong();
            long recB = dataInputB.readLong();

            // Compare value A and B.
            if (recA > recB) {
                // Set result depending on the sort order.
                result = descending ? RecordComparator.PRECEDES : RecordComparator.FOLLOWS;
            } else if (recA < recB) {
                // Set result depending on the sort order.
                result = descending ? RecordComparator.FOLLOWS : RecordComparator.PRECEDES;
            }
        } catch (Exception e) {
            // Do nothing. The result is defaulted with EQUIVALENT.
        }

        // Return the result.
        return result;
    }
}
