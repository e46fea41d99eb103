/*
 * A single shared pool that starts with six idle worker threads and hands each task to the first
 * available of: an idle worker, a parked waiting runner, a new worker while threadCount is below
 * 10, or else a FIFO queue. Workers that finish a task call nextTaskFor to collect queued work or
 * to be parked or stopped. All of this state is changed only inside synchronized methods on the
 * pool.
 */
package unnamed;

import java.util.Vector;

import com.garmin.obn.client.sys.Logger;

public final class ThreadPool {
    private static ThreadPool instance = new ThreadPool();
    private Vector queuedTasks = new Vector(10);
    private int threadCount;
    private Vector idleThreads = new Vector();
    private Vector activeTasks = new Vector();

    public static ThreadPool getInstance() {
        return instance;
    }

    private ThreadPool() {
        int i = 0;
        while (i < 6) {
            PoolWorker worker = new PoolWorker(this, null);
            this.idleThreads.addElement(worker);
            worker.start();
            i++;
        }
    }

    /**
     * threadCount is raised when an idle or new worker takes a task, but not when a waiting runner
     * takes one. A null task is ignored. The last idle worker added is the first one reused.
     */
    public final synchronized void execute(Runnable task) {
        int size;
        if (task == null) {
            return;
        } else if ((size = this.idleThreads.size()) > 0) {
            PoolWorker worker = (PoolWorker) this.idleThreads.elementAt(size - 1);
            this.idleThreads.removeElementAt(size - 1);
            this.threadCount++;
            PoolWorker.assignTask(worker, task);
            return;
        } else if ((size = this.activeTasks.size()) > 0) {
            WaitingRunner waiting = (WaitingRunner) this.activeTasks.elementAt(size - 1);
            this.activeTasks.removeElementAt(size - 1);
            WaitingRunner.submitTo(waiting, task);
            return;
        } else if (this.threadCount < 10) {
            PoolWorker worker = new PoolWorker(this, null);
            PoolWorker.assignTask(worker, task);
            try {
                worker.start();
                this.threadCount++;
                return;
            } catch (Throwable t) {
                // If the new thread cannot start, the error is logged and the task falls through
                // to the queue.
                Logger.getInstance().error(new StringBuffer().append("ThreadPool: couldn't start thread: ").append(t).toString());
            }
        }
        System.out.println(" - queued");
        this.queuedTasks.addElement(task);
    }

    /**
     * A finished waiting runner is first removed from activeTasks. Then queued work is served
     * oldest first. With fewer than six idle workers, the worker is parked as idle and gets null.
     * A worker whose waiting runner has ended is stopped. Otherwise it is given a new
     * WaitingRunner, registered in activeTasks, which execute can later hand a task to.
     */
    private synchronized Runnable nextTask(PoolWorker worker, Runnable completed) {
        Runnable next;
        if (completed instanceof WaitingRunner) {
            this.activeTasks.removeElement(completed);
        }
        if (this.queuedTasks.size() > 0) {
            next = (Runnable) this.queuedTasks.elementAt(0);
            this.queuedTasks.removeElementAt(0);
            return next;
        } else if (this.idleThreads.size() < 6) {
            this.threadCount--;
            this.idleThreads.addElement(worker);
            return null;
        } else if (completed instanceof WaitingRunner) {
            this.threadCount--;
            PoolWorker.stopWorker(worker);
            return null;
        } else {
            WaitingRunner waiting = new WaitingRunner(this, worker, null);
            this.activeTasks.addElement(waiting);
            return waiting;
        }
    }

    /**
     * Static bridge that lets worker code reach the private nextTask.
     */
    static Runnable nextTaskFor(ThreadPool pool, PoolWorker worker, Runnable completed) {
        return pool.nextTask(worker, completed);
    }
}
