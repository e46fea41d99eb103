package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;

/**
 * Class for comparing two records that contains long value.
 *
 */
public final class LongRecordComparator implements RecordComparator {
    /**
     * When ascending is true, the record with the larger leading long precedes: 5 comes before 3.
     */
    private boolean ascending = false;

    public LongRecordComparator(boolean ascending) {
        this.ascending = ascending;
    }


    /**
     * Compares two records.
     * This method return's EQUIVALENT when a record can't be read.
     *
     * @param rec1 the first record.
     * @param rec2 the second record.
     * @return RecordComparator.EQUIVALENT if the two records are equivalent,
     *  or
     * RecordComparator.FOLLOWS if rec1 should follow rec2, or
     * RecordComparator.PRECEDES if rec1 should precede rec2.
     */
    public final int compare(byte rec1[], byte rec2[]) {
        ByteArrayInputStream bais1 = new ByteArrayInputStream(rec1);
        DataInputStream dis1 = new DataInputStream(bais1);

        ByteArrayInputStream bais2 = new ByteArrayInputStream(rec2);
        DataInputStream dis2 = new DataInputStream(bais2);

        // 0, 1 and -1 are RecordComparator's EQUIVALENT, FOLLOWS and PRECEDES.
        int retVal = 0;

        try {
            // Only the first 8 bytes are compared. A shorter record throws EOFException, which is
            // caught and gives EQUIVALENT.
            final long id1 = dis1.readLong();
            final long id2 = dis2.readLong();

            if (id1 > id2) {
                if (ascending) {
                    retVal = -1;
                } else {
                    retVal = 1;
                }
            } else if (id1 < id2) {
                if (ascending) {
                    retVal = 1;
                } else {
                    retVal = -1;
                }
            }
        } catch (Exception ex) {
            // Do nothing
        }
        return retVal;
    }

}
