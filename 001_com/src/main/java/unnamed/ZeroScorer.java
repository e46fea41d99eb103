/*
 * Scores every object as 0 and ignores the bytes it is built with.
 */
package unnamed;

public final class ZeroScorer implements Callback {
    public ZeroScorer(final byte[] data) {
    }

    public final int score(final Object object) {
        return 0;
    }
}
