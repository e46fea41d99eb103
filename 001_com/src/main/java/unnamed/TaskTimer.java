package unnamed;

/**
 * Repeats a short task on a DelayTimerWorker thread. The static accessors at the end expose this
 * state to that worker.
 */
public final class TaskTimer {
    private boolean active;
    private boolean idle;
    private DelayTimerWorker worker;
    private Thread thread;
    private Runnable task;
    private long lastRun;
    private long startTime;
    private long delay;

    /**
     * This is a special class for executing occasional tasks.
     * This class differs from the standart java.util.Timer by
     * supporting pausing and resuming of the periodic task.
     * <p/>
     * IMPORTANT: This class expects that the specified task
     * will run in VERY SHORT PERIOD OF TIME.
     *
     * @param task	    task to run
     * @param delay	    delay between runs in milliseconds
     */
    public TaskTimer(final Runnable task, final long delay) {
        // Defaults: no thread name, priority 5 and a dedicated thread.
        this(task, delay, null, 5, false);
    }

    /**
     * This is a special class for executing occasional tasks.
     * This class differs from the standart java.util.Timer by
     * supporting pausing and resuming of the periodic task.
     * <p/>
     * IMPORTANT: This class expects that the specified task
     * will run in VERY SHORT PERIOD OF TIME.
     *
     * @param task	    task to run
     * @param delay	    delay between runs in milliseconds
     * @param name  	task name
     * @param priority	thread priority
     * @param reuse	    optimization for reusing of the Thread objects
     */
    public TaskTimer(final Runnable task, final long delay, final String name, final int priority, final boolean reuse) {
        // The worker is launched at once, but the timer starts idle until start() is called.
        this.active = true;
        this.idle = true;
        // -1 marks "no run yet" and "not started".
        this.lastRun = -1;
        this.startTime = -1;
        if (task == null) {
            throw new IllegalArgumentException("task is null");
        }
        // Delays under 100 ms are rejected, including zero and negative values.
        if (delay < 100) {
            throw new IllegalArgumentException("delay is non-positive number or too small");
        }
        this.task = task;
        this.delay = delay;
        this.worker = new DelayTimerWorker(this, null);
        // With reuse the worker runs on the shared ThreadPool; name and priority are then neither
        // used nor checked, and thread stays null.
        if (reuse) {
            ThreadPool.getInstance().execute(worker);
        } else if (priority >= 1 && priority <= 10) {
            // A null or blank name falls back to the default thread name.
            if (name != null && name.trim().length() > 0) {
                this.thread = new Thread(worker, name);
            } else {
                this.thread = new Thread(worker);
            }
            this.thread.setPriority(priority);
            this.thread.start();
        } else {
            throw new IllegalArgumentException("invalid thread priority");
        }
    }

    public final boolean isActive() {
        return active;
    }

    public final void start() {
        // A null worker means the timer was stopped through clearWorker, and start() then throws.
        if (worker != null) {
            // State changes are made while holding the worker's monitor, which notifyAll requires.
            synchronized (worker) {
                if (idle) {
                    idle = false;
                    startTime = System.currentTimeMillis();
                    try {
                        worker.notifyAll();
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            throw new RuntimeException("Unable to start task: the timer has been stopped");
        }
    }

    public final void pause() {
        if (worker != null) {
            synchronized (worker) {
                // After a pause, active stays false; nothing in this class sets it true again.
                if (active) {
                    active = false;
                    idle = true;
                    try {
                        worker.notifyAll();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public final void resume() {
        if (worker != null) {
            synchronized (worker) {
                if (!idle) {
                    idle = true;
                    try {
                        worker.notifyAll();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    static boolean readActive(final TaskTimer taskTimer) { return taskTimer.active; }

    static long writeLastRun(final TaskTimer taskTimer, final long l) { return taskTimer.lastRun = l; }

    /**
     * The second argument is ignored and the worker is always cleared, so later start() calls
     * throw.
     */
    static DelayTimerWorker clearWorker(final TaskTimer taskTimer, final DelayTimerWorker delayTimerWorker) { return taskTimer.worker = null; }

    static boolean readIdle(final TaskTimer taskTimer) { return taskTimer.idle; }

    static long readStartTime(final TaskTimer taskTimer) { return taskTimer.startTime; }

    static long readDelay(final TaskTimer taskTimer) { return taskTimer.delay; }

    static long readLastRun(final TaskTimer taskTimer) { return taskTimer.lastRun; }

    static Runnable readTask(final TaskTimer taskTimer) { return taskTimer.task; }

    static Runnable clearTask(final TaskTimer taskTimer, final Runnable runnable) { return taskTimer.task = null; }

    static Thread clearThread(final TaskTimer taskTimer, final Thread thread) { return taskTimer.thread = null; }
}
