/*
 * A worker thread for ThreadPool that waits on its own monitor until it is handed a task or told
 * to stop. It runs a PooledTask through execute() and any other task through run(), and prints any
 * Throwable so the thread survives. It then clears the task and hands itself back through
 * ThreadPool.releaseThread. The pool reaches the private assign and shutdown methods only through
 * the static assignTask and stopWorker methods, and both of them call notify under the lock to
 * wake the waiting loop.
 */
package unnamed;

final class PoolWorker extends Thread
{
    private final ThreadPool pool;
    private boolean running;
    private Runnable task;
    
    PoolWorker(final ThreadPool pool) {
        super("ThreadPool.WorkerThread");
        this.pool = pool;
        this.running = true;
    }
    
    private synchronized void shutdown() {
        this.running = false;
        this.notify();
    }
    
    /**
     * A worker holds one task at a time, so assigning to a worker whose task has not yet been
     * cleared after its run throws IllegalStateException.
     */
    private synchronized void assign(final Runnable task) {
        if (this.task != null) {
            throw new IllegalStateException("Already have a task!");
        }
        this.task = task;
        this.notify();
    }
    
    public final void run() {
        while (this.running) {
            synchronized (this) {
                while (this.task == null && this.running) {
                    try {
                        this.wait();
                    }
                    catch (final InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            try {
                if (this.task instanceof PooledTask) {
                    ((PooledTask)this.task).execute();
                }
                else {
                    this.task.run();
                }
            }
            catch (final Throwable t) {
                t.printStackTrace();
            }
            // The task is cleared before the worker is released, because the pool may assign a new
            // task as soon as the worker is released, and assign rejects a worker that still holds
            // a task.
            this.task = null;
            ThreadPool.releaseThread(this.pool, this);
        }
    }
    
    public final String toString() {
        return new StringBuffer().append("WorkerThread: ").append((this.task != null) ? this.task.toString() : "<null>").toString();
    }
    
    static void assignTask(final PoolWorker poolWorker, final Runnable runnable) {
        poolWorker.assign(runnable);
    }
    
    static void stopWorker(final PoolWorker poolWorker) {
        poolWorker.shutdown();
    }
}
