/*
 * Process-wide worker pool whose six PoolWorker threads start idle when the class loads. execute
 * gives a task to the most recently idled worker, starts a new worker while fewer than 10 are
 * busy, or else queues it; finished workers report through releaseThread and then take the oldest
 * queued task, wait as idle, or stop. New workers start only when none are idle, so at most 10
 * workers exist.
 */
package unnamed;

import java.util.Vector;

public final class ThreadPool {
    private static ThreadPool INSTANCE = new ThreadPool();
    private Vector pendingTasks = new Vector(10);
    private Vector idleThreads = new Vector();
    private Vector busyThreads = new Vector();

    public static ThreadPool getInstance() {
        return INSTANCE;
    }

    private ThreadPool() {
        for (int i = 0; i < 6; ++i) {
            PoolWorker worker = new PoolWorker(this);
            this.idleThreads.addElement(worker);
            worker.start();
        }
    }

    public final synchronized void execute(Runnable task) {
        // Null tasks are dropped silently.
        if (task == null) {
            return;
        }
        int size = this.idleThreads.size();
        if (size > 0) {
            // Taking from the end reuses the last worker to go idle first.
            PoolWorker worker = (PoolWorker) this.idleThreads.elementAt(size - 1);
            this.idleThreads.removeElementAt(size - 1);
            this.busyThreads.addElement(worker);
            PoolWorker.assignTask(worker, task);
        } else if (this.busyThreads.size() < 10) {
            PoolWorker worker = new PoolWorker(this);
            this.busyThreads.addElement(worker);
            PoolWorker.assignTask(worker, task);
            worker.start();
        } else {
            // Queued tasks wait for a finishing worker and are taken in arrival order.
            this.pendingTasks.addElement(task);
        }
    }

    private synchronized void onThreadIdle(PoolWorker worker) {
        if (this.pendingTasks.size() > 0) {
            Runnable task = (Runnable) this.pendingTasks.elementAt(0);
            this.pendingTasks.removeElementAt(0);
            PoolWorker.assignTask(worker, task);
        } else if (this.idleThreads.size() >= 6) {
            this.busyThreads.removeElement(worker);
            PoolWorker.stopWorker(worker);
        } else {
            this.busyThreads.removeElement(worker);
            this.idleThreads.addElement(worker);
        }
    }

    /**
     * Static entry so PoolWorker can reach the private synchronized handler when it finishes a
     * task.
     */
    static void releaseThread(ThreadPool pool, PoolWorker worker) {
        pool.onThreadIdle(worker);
    }
}
