package unnamed;

public final class ArrayUtil {

    /**
     * Compares two arrays of the same length, ignoring the leading version
     * identification bytes and assuming all other bytes will be the same.
     *
     * @param x first array to compare
     * @param y second array to compare
     * @param headerLength Unused; the first 8 bytes are always skipped.
     * @return true if arrays are equal
     */
    public static boolean equalsAfterHeader(byte[] x, byte[] y, int headerLength) {
        // Unequal lengths never match. Equal-length arrays of 8 bytes or fewer always match.
        if (x.length != y.length) return false;
        boolean same = true;
        for (int i = 8; i < x.length; i++) {
            // skip the 8-byte versionID at the beginning
            if (x[i] != y[i]) {
                same = false;
                break;
            }
        }
        return same;
    }

    /**
     * Generic merge-sort of an array treating each element as Ordered.
     *
     * @param array array of elements to sort which must be ordered.
     * @param start Unused; sorting always starts at index 0.
     * @param size Number of elements to sort.
     */
    public static void mergeSort(Object[] array, int start, int size) {
        // Sized to the whole array, so any merged run fits.
        Object [] aux = new Object[array.length];
        int width, i;
        // Bottom-up merge: runs of width 1, 2, 4, … are merged pairwise until one run covers size.
        for (width = 1; width < size; width <<= 1) {
            // i < size - width guarantees a non-empty second run. A lone trailing run is left in
            // place for a later pass.
            for (i = 0; i < size - width; i += width << 1) {
                int r = i;                         // start of segment 1
                int s = i + width;                 // start of segment 2
                int rs = width, ss = width;        // remaining elements in each sorted segment
                // Clips the second run at size. For example, size 10 and width 8 give s = 8 and ss
                // = 2.
                if (s + ss >= size) ss = size-s;
                int d = rs + ss, e = 0;            // merged length and destination index
                while (rs > 0 && ss > 0) {
                    // Takes from the second run only when strictly greater, so equal elements keep
                    // their order.
                    if (((Ordered)array[r]).compareTo(array[s]) > 0) {
                        aux[e++] = array[s++]; --ss;
                    } else {
                        aux[e++] = array[r++]; --rs;
                    }
                }
                if (rs > 0)
                    System.arraycopy(array, r, aux, e, rs);
                else if (ss > 0)
                    System.arraycopy(array, s, aux, e, ss);
                // Writes the merged run of d elements back over positions i..i+d-1.
                System.arraycopy(aux, 0, array, i, d);
            }
        }
    }
}
