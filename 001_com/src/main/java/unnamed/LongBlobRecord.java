/*
 * A Callback whose constructor ignores its bytes and whose indexOf always returns -1.
 */
package unnamed;

public final class LongBlobRecord implements Callback {

    public LongBlobRecord(byte[] inputBytes) {
    }

    public final int indexOf(Object o) {
        return -1;
    }
}
