/*
 * Adapts a Task to Runnable: run calls perform and silently discards any Exception it throws.
 */
package unnamed;

final class SafeRunnable implements Runnable {

    /** The task being protected */
    private final Task r;


    private SafeRunnable (Task r) {
        this.r = r;
    }

    public final void run () {
        try {
            r.perform();
        } catch (Exception e) {
            // Throw away
        }
    }

}
