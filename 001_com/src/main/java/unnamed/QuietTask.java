/*
 * Runnable that calls execute on a Game and swallows any Exception; the two-argument constructor
 * ignores its second argument.
 */
package unnamed;

final class QuietTask implements Runnable {
    private final Game target;

    private QuietTask(final Game target) {
        this.target = target;
    }

    public final void run() {
        try {
            this.target.execute();
        } catch (Exception ex) {
            // failures are deliberately ignored
        }
    }

    QuietTask(final Game game, final ht ht) {
        this(game);
    }
}
