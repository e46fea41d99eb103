package unnamed;

/**
 * A Feature that never matches: compareTo always returns -1, and the constructor ignores its arguments.
 */
public final class NoMatchLookup implements Feature {
    public NoMatchLookup(byte typeId, byte[] data) {
    }

    @Override
    public final int compareTo(Object info) {
        return -1;
    }
}
