package unnamed;

/**
 * Ordering of the parsed reply records and list items: compareTo returns a negative number, zero or a
 * positive number as this item sorts before, with or after the other (ArrayUtil.mergeSort).
 */
public interface Ordered {
    int compareTo(Object other);
}
