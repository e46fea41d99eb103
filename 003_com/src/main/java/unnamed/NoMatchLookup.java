package unnamed;

/**
 * A Keyed that never matches: lookup always returns -1, and the constructor ignores its arguments.
 */
public final class NoMatchLookup implements Keyed {
    public NoMatchLookup(byte typeId, byte[] data) {
    }

    @Override
    public final int lookup(Object info) {
        return -1;
    }
}
