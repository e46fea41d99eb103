package unnamed;

import com.garmin.obn.client.sys.DebugLog;

/**
 * Runs one task at a time. setTask hands a task in, and after each run the worker asks the pool
 * for the next one.
 */
final class PoolWorker extends Thread
{
    // A worker thread of the thread pool.

    private final ThreadPool pool;
    private boolean running;
    private Runnable task;

    private PoolWorker(ThreadPool pool)
    {
        super("ThreadPool.WorkerThread");
        this.pool = pool;
        this.running = true;
    }

    private synchronized void stopWorker()
    {
        this.running = false;
        this.notify();
    }

    private synchronized void setTask(Runnable task)
    {
        // A pending task may only be replaced when it is a BlockedTask; otherwise a second
        // hand-over throws.
        if ((this.task != null) && !(this.task instanceof BlockedTask))
        {
            throw new IllegalStateException("Already have a task!: " + this.task + " (" + task + ")");
        }

        this.task = task;
        this.notify();
    }

    public final void run()
    {
        while (this.running)
        {
            Runnable myTask = null;
            
            synchronized (this)
            {
                // Wait for a task to run or for the worker to stop.

                while (this.task == null)
                {
                    if (!this.running)
                    {
                        return; // we are stopping (shutting down).
                    }

                    try
                    {
                        this.wait();
                    }
                    catch (InterruptedException e)
                    {
                        // Ignore. We're here because we were interrupted.
                    }
                }
                
                myTask = this.task;
                // Cleared under the lock before running, so setTask can queue the next task
                // meanwhile.
                this.task = null;
            }

            // Execute the task.
            try
            {
                // PooledTasks run through execute(), plain Runnables through
                // run().

                if (myTask instanceof PooledTask)
                {
                    ((PooledTask) myTask).execute();
                }
                else
                {
                    myTask.run();
                }
            }
            catch (Throwable t)
            {
                // Throwable is caught so that one failing task does not end the worker thread.
                DebugLog.getInstance().log("ThreadPool: " + myTask + ": " + t);
                t.printStackTrace();
            }

            // Ask the pool for the next task.
            synchronized (this.pool)
            {
                // Lock order is pool, then worker. Any code taking both locks must keep this order
                // to avoid deadlock.
                synchronized (this)
                {
                    // extra check just in case "task" changed!
                    if (this.task == null)
                    {
                        // Asks the pool only when setTask has not already delivered a task during
                        // the run.
                        this.task = ThreadPool.nextTaskFor(this.pool, this,
                                myTask);
                    }
                }
            }
        }
    }

    PoolWorker(ThreadPool pool, PoolAccess access)
    {
        this(pool);
    }

    static void assignTask(PoolWorker worker, Runnable task)
    {
        worker.setTask(task);
    }

    static void shutdown(PoolWorker worker)
    {
        worker.stopWorker();
    }
}
