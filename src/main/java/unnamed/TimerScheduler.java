package unnamed;

import java.util.Vector;

/**
 * Runnable that keeps track of pending DelayTimers and waits until
 * the earliest one is due.
 */
final class TimerScheduler implements Runnable
{
    /**
     * A vector of pending Timers.  Used for looking if a
     * specified Timer was registered and pending.
     */
    private Vector tasks = new Vector();

    /**
     * Default constructor, used by DelayTimer.
     */
    TimerScheduler()
    {
    }
    
    /**
     * Run method handling timer callbacks.
     */
    public final void run()
    {
	DelayTimer timer;
	long waitTime;
        int count;

	while (true)
	{
            // With no timer due in the future, the wait is unbounded until addTask notifies.
            waitTime = Long.MAX_VALUE;

            synchronized(this)
            {
                // determine the time of the next callback
                long time = System.currentTimeMillis();
                count = tasks.size();
                for (int i = 0; i < count; i++)
                {
                    timer = (DelayTimer)tasks.elementAt(i);
                    long remaining = timer.remainingTime(time);
                    // Timers with no remaining time are left out when choosing the wait.
                    if (remaining > 0 && remaining < waitTime)
                        waitTime = remaining;
                }

                try{
                    // wait releases the lock, so addTask and removeTask can run meanwhile. Any
                    // wakeup just recomputes the next wait.
                    wait(waitTime);
                }
                catch (InterruptedException e){ e.printStackTrace(); }
            }
	}
    }

    /**
     * Registers a timer if it is not pending yet and wakes up the
     * scheduler.
     */
    static void addTask(TimerScheduler handler, DelayTimer timer)
    {
        synchronized(handler)
        {
            // A timer that is already pending is not added twice and does not wake the scheduler.
            if (!handler.tasks.contains(timer))
            {
                handler.tasks.addElement(timer);
                handler.notify();
            }
        }
    }

    public final void removeTask(DelayTimer timer)
    {
        synchronized(this)
        {
            // There is no notify here, so the scheduler may still wake at the removed timer's due
            // time and then recompute.
            tasks.removeElement(timer);
        }
    }
}
