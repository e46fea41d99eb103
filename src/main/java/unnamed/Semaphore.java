/*
 * Counting semaphore on the object's own monitor: acquire takes a permit, waiting if asked, and
 * release returns one and wakes a single waiter.
 */
package unnamed;

public final class Semaphore {

    private int permits;

    public Semaphore(int count) {
        permits = count;
    }

    public Semaphore() {
        this(0);
    }

    public final boolean acquire(boolean blocking) {
        synchronized (this) {
            // The loop rechecks after each wake because another thread may have taken the permit
            // first.
            while (true) {
                if (permits > 0) {
                    permits--;
                    return true;
                }
                if (!blocking) {
                    return false;
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
    }

    public final void release() {
        synchronized (this) {
            permits++;
            notify();
        }
    }

}
