/*
 * Counting semaphore built on this object's monitor: acquire takes one permit, and when wait is
 * true it blocks in wait() until release adds a permit and wakes one waiter. It returns false when
 * no permit is free and wait is false, or when the wait is interrupted.
 */
package unnamed;

public final class CountingSemaphore {
    private int permits;

    public CountingSemaphore(int permits) {
        this.permits = permits;
    }

    public CountingSemaphore() {
        this(0);
    }

    public final boolean acquire(boolean wait) {
        synchronized (this) {
            // Rechecks the count after every wake-up.
            do {
                if (this.permits > 0) {
                    --this.permits;
                    return true;
                }

                if (!wait) {
                    return false;
                }

                try {
                    this.wait();
                    continue;
                } catch (InterruptedException ie) {
                    return false;
                }
            } while (true);
        }
    }

    public final void release() {
        synchronized (this) {
            ++this.permits;
            this.notify();
        }
    }
}
