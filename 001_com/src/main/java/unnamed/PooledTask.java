/*
 * Runnable base whose execute calls run, optionally under a CountingSemaphore that caps how many
 * execute calls on this object run at once, logging and swallowing any Exception from run. submit
 * hands the task to the shared ThreadPool.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;

public abstract class PooledTask
implements Runnable {
    private CountingSemaphore threadLimiter;
    private boolean blocking;

    public PooledTask() {
        this(1, true);
    }

    public PooledTask(int threads, boolean flag) {
        blocking = flag;
        // A count of zero or less leaves no limiter, so execute runs without a cap.
        if (threads > 0) {
            threadLimiter = new CountingSemaphore(threads);
        }
    }

    protected final void execute() {
        if (threadLimiter == null) {
            try {
                run();
            } catch (Exception exception) {
                exception.printStackTrace();
                Logger.getInstance().info((new StringBuffer()).append("ThreadPool: ").append(exception.getClass().getName()).toString());
            }
        } else if (threadLimiter.acquire(blocking)) {
            try {
                run();
            } catch (Exception exception) {
                exception.printStackTrace();
                Logger.getInstance().info((new StringBuffer()).append("ThreadPool: ").append(exception.getClass().getName()).toString());
            } finally {
                threadLimiter.release();
            }
        }
    }

    public abstract void run();

    public final void submit() {
        ThreadPool.getInstance().execute(this);
    }
}
