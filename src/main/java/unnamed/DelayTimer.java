package unnamed;

/**
 * A low overhead class for scheduling repeating tasks.
 * When scheduled, the provided Runnable will run repeatedly with a fixed delay
 * time between executions.
 * <p>
 * Timed events are executed by the ThreadPool. The runnable methods specified
 * for the execution of this class should be designed to terminate quickly so
 * the ThreadPool and clock thread will operate properly.
 * <p>
 * All provided DelayTimers share a single ThreadPool and a single
 * TimerScheduler instance that manages scheduling and posting of timed events.
 */
public final class DelayTimer extends PoolTask
{
   /**
    * Smallest delay in milliseconds the constructor accepts; anything below it, including zero and
    * negative values, is rejected.
    */
   private static final int TIME_DIFF_MIN = 10;
   private static final int DEFAULT_PRIORITY = Thread.NORM_PRIORITY;

   /**
    * Created only by getScheduler() and shared by every DelayTimer in the process.
    */
   private static TimerScheduler s_scheduler = null;

   /**
    * Fetches the scheduler for all DelayTimers. The scheduler will be
    * created and its thread started on the first call to this method.
    * 
    * @return the single scheduler for this process
    */
   private static synchronized TimerScheduler getScheduler()
   {
      // The class lock makes concurrent first calls create exactly one scheduler and one thread.
      if (s_scheduler == null)
      {
         s_scheduler = new TimerScheduler();
         Thread t = new Thread(s_scheduler, "DelayTimerMaster");
         t.start();
      }
      return s_scheduler;
   }

   private Runnable m_task;
   private long m_delay;
   /**
    * Long.MAX_VALUE keeps remainingTime() positive, so nothing runs until schedule() or runNow()
    * sets a real time.
    */
   private long m_nextRunTime = Long.MAX_VALUE;
   private boolean m_active = true;
   /**
    * False while a run is pending: schedule() clears it, while stop() and reschedule() set it to
    * cancel that run.
    */
   private boolean m_scheduled = true;
   /**
    * True from the hand-off to the ThreadPool until run() finishes, so an expired timer is posted
    * only once.
    */
   private boolean m_runnerActive = false;

   /**
    * Constructs a new DelayTimer. The delay time specifies the duration between
    * successive invocations of this timer.
    * 
    * @param task the task to run at each expiration
    * @param delay the delay (in milliseconds) between invocations
    * @throws IllegalArgumentException if task is null
    * @throws IllegalArgumentException if delay is less than 10 milliseconds
    */
   public DelayTimer(Runnable task, long delay)
   {
      this(task, delay, DEFAULT_PRIORITY);
   }

   /**
    * Constructs a new DelayTimer with a specific thread priority. The delay
    * time specifies the duration between successive invocations of this timer.
    * 
    * @param task the task to run at each expiration
    * @param delay the delay (in milliseconds) between invocations
    * @param priority the thread priority for operations associated with this
    *           timer
    * @throws IllegalArgumentException if delay is less than 10 milliseconds
    * @throws IllegalArgumentException if priority is not in the range
    *            [MIN_PRIORITY, MAX_PRIORITY]
    * @throws IllegalArgumentException if task is null
    */
   public DelayTimer(Runnable task, long delay, int priority)
   {
      // One slot, waited for: a hand-off that comes while the last run still gives back its slot
      // runs after it, where a skipped run would leave m_runnerActive set for good.
      super(Thread.MIN_PRIORITY, true);
      if (task == null)
         throw new IllegalArgumentException("task is null");
      if (delay < TIME_DIFF_MIN)
         throw new IllegalArgumentException("delay is non-positive number or too small");
      m_task = task;
      m_delay = delay;
      if (priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY)
         throw new IllegalArgumentException("invalid thread priority");
   }

   /**
    * Determines whether this DelayTimer can be scheduled again (via
    * schedule()). A DelayTimer is active until stop() is called. Only an
    * active process can be (re)scheduled.
    * 
    * @return true if the timer can be (re)scheduled
    */
   public final boolean isActive()
   {
      return m_active;
   }

   /**
    * Schedules this DelayTimer to run with its delay between runs.
    *
    * @throws IllegalStateException if this DelayTimer has been stopped (via stop())
    */
   public final void schedule()
   {
      // Every method locks the scheduler first and then this timer; keeping that order keeps the
      // two locks from deadlocking.
      synchronized (getScheduler())
      {
         synchronized (this)
         {
            if (!m_active)
               throw new IllegalStateException("Already stopped.");
            // A run is already pending, so repeated calls do not push its time back.
            if (!m_scheduled)
               return;
            // For example, a delay of 500 at time 1000 gives a next run at 1500.
            m_nextRunTime = System.currentTimeMillis() + m_delay;
            m_scheduled = false;
            TimerScheduler.addTask(getScheduler(), this);
         }
      }
   }

   /**
    * Cancels this DelayTimer.
    */
   public final void stop()
   {
      synchronized (getScheduler())
      {
         synchronized (this)
         {
            if (!m_active)
               return;
            m_active = false;
            // Cancel pending run, if any.
            m_scheduled = true;
            getScheduler().removeTask(this);
         }
      }
   }

   /**
    * Cancels the pending run of this DelayTimer, if it is scheduled, without
    * stopping it. It can be scheduled again with schedule().
    */
   public final void reschedule()
   {
      synchronized (getScheduler())
      {
         synchronized (this)
         {
            if (m_scheduled)
               return;
            m_scheduled = true;
            getScheduler().removeTask(this);
         }
      }
   }

   /**
    * Start running immediately. The next run time is set to 0 and the
    * scheduler is woken up.
    */
   public final void runNow()
   {
      synchronized (getScheduler())
      {
         synchronized (this)
         {
            // Zero makes remainingTime() non-positive, so the scheduler's next check hands this
            // timer off. notify() needs the scheduler's monitor, which the outer block holds.
            m_nextRunTime = 0;
            getScheduler().notify();
         }
      }
   }
   
   public final void run()
   {
      // Taken before the task runs, so the next run counts from this start. With a 500 ms delay, a
      // start at 1000 and a 30 ms task, the next run is at 1500.
      long currentTime = System.currentTimeMillis();
      try
      {
         m_task.run();
      }
      finally
      {
         // Runs even if the task throws; otherwise m_runnerActive would stay true and
         // remainingTime() would never post the timer again.
         synchronized (getScheduler())
         {
            synchronized (this)
            {
               m_runnerActive = false;
               // Only a timer that is still pending and not stopped gets a new run time.
               if (!m_scheduled && m_active)
               {
                  // Schedule the next timeout.
                  getScheduler().notify();
                  m_nextRunTime = currentTime + m_delay;
               }
            }
         }
      }
   }

   /**
    * Returns the time left until the next run, relative to currentTime. Once
    * the time has expired, this DelayTimer is handed to the ThreadPool. While
    * a run is in progress, 0 is returned.
    */
   public final long remainingTime(long currentTime)
   {
      synchronized (this)
      {
         if (m_runnerActive)
            return 0;
         long remainingTime = m_nextRunTime - currentTime;
         if (remainingTime <= 0)
         {
            // The flag is set under this timer's lock, so a second check cannot post the same
            // timer again while it runs.
            ThreadPool.getInstance().execute(this);
            m_runnerActive = true;
         }
         return remainingTime;
      }
   }

   public final String toString()
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append("DelayTimer: ");
      buffer.append(m_task);
      return buffer.toString();
   }
}
