package com.garmin.obn.client.locationui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

import unnamed.PlaceRecord;

/**
 * Class comparing two standard data records.
 *
 */
public final class LocationRecordComparator implements RecordComparator {
    /**
     * ascending indicator: true - ascending sort; false - descending sort.
     */
    private boolean ascending = false;
    /**
     * Comparison mode to use.
     */
    private int compareMode = 0;

    /**
     * Create a comparator that compares the title first, and then the full
     * place records. Both arguments are currently ignored: the comparator
     * always uses mode 0 and sorts in ascending order.
     * 
     * @param compareMode
     *            requested comparison mode (ignored).
     * @param ascending
     *            requested sort direction (ignored).
     */
    public LocationRecordComparator(int compareMode, boolean ascending) {
        // compare() throws for any mode other than 0, so this field must stay 0.
        this.compareMode = 0;
        this.ascending = true;
    }

    /**
     * Compare two database records. The records are stored in the byte arrays
     * rec1 and rec2. Returns RecordComparator.EQUIVALENT if rec1 and rec2 are
     * equal, RecordComparator.PRECEDES if rec1 should occur earlier than rec2,
     * and RecordComparator.FOLLOWS if rec1 should follow rec2.
     * 
     * @param rec1
     *            record 1, to be compared with record rec2
     * @param rec2
     *            record 2, to be compared with record rec1
     * @return int 1 if rec1 should occur later than rec2, -1 if rec1 should
     *         occur earlier than rec2, and equivalent otherwise
     */
    public final int compare(byte[] rec1, byte[] rec2) {
        switch (compareMode) {
        case 0:
            return compareRecords(rec1, rec2);

        default:
            throw new IllegalStateException(
                    "illegal comparison mode set [" + compareMode + "]");

        }
    }

    /**
     * Compare two database records. Rank them first by title, then by the
     * comparison of the full place records.
     * 
     * @param rec1
     *            first record to compare.
     * @param rec2
     *            second record to compare.
     * @return An integer less than zero if 'rec1' ranks before 'rec2'. An
     *         integer greater than zero if 'rec1' ranks after 'rec2'. Zero if
     *         the two records rank the same.
     */
    private int compareRecords(byte[] rec1, byte[] rec2) {
        DataInputStream ds1 = null;
        DataInputStream ds2 = null;
        int result = RecordComparator.EQUIVALENT;
        try {
            ByteArrayInputStream bs1 = new ByteArrayInputStream(rec1);
            ds1 = new DataInputStream(bs1);
            // Each record must start with a modified UTF-8 title with a two-byte length prefix;
            // only that title is read here.
            String title1 = ds1.readUTF();

            ByteArrayInputStream bs2 = new ByteArrayInputStream(rec2);
            ds2 = new DataInputStream(bs2);
            String title2 = ds2.readUTF();

            // Descending order swaps the operands rather than negating the result.
            if (ascending) {
                result = title1.compareTo(title2);
            } else {
                result = title2.compareTo(title1);
            }

            // On equal titles, both records are parsed again from their first byte with fresh
            // streams, because ds1 and ds2 have already consumed the titles.
            if (result == 0) {
                PlaceRecord o1 = new PlaceRecord(new DataInputStream(
                        new ByteArrayInputStream(rec1)), null,
                        PlaceRecord.KIND_FAVORITES);
                PlaceRecord o2 = new PlaceRecord(new DataInputStream(
                        new ByteArrayInputStream(rec2)), null,
                        PlaceRecord.KIND_FAVORITES);
                result = (ascending) ? o1.compareTo2(o2) : o2.compareTo2(o1);
            }
        } catch (IOException e) {
            result = RecordComparator.EQUIVALENT;
        }

        // Only the sign counts: a compareTo result of -5 becomes PRECEDES and 3 becomes FOLLOWS.
        if (result != 0) {
            return (result < 0) ? RecordComparator.PRECEDES : RecordComparator.FOLLOWS;
        }
        return RecordComparator.EQUIVALENT;
    }
}
