package unnamed;

import com.garmin.obn.client.menu.ProgressPage;

/**
 * <p>The <code>ProgressSimulator</code> class is
 * a simple timer-based pseudo progress reporting tool.  The simulated
 * percentage advances through three phases (up to 70%, 90% and 98%)
 * and the listener is notified whenever the percentage changes.</p>
 */
public final class ProgressSimulator implements Runnable
{
    /* Mainly used in the expected processing wait phase */
    private long expectedMillis = 5000;

    /**
     * The stopping time is set when <code>stop()</code> method is called.
     */ 
    private long stopTime = 0;

    /**
     * Simulated time accumulated in the current phase.
     */ 
    private long accumulatedMillis = 0;

    /**
     * Associated progress indicator listener
     */
    private ProgressPage listener = null;
    
    /**
     * Total simulated time; used in the second and third phases.
     */ 
    private long totalMillis = 7000;

    /**
     * Number of timer ticks received.
     */ 
    private int tickCount = 0;

    /**
     * The current simulated percentage complete.
     */ 
    private long percent = 0;

    /**
     * The starting time is set when <code>start()</code> method is called.
     */ 
    private long startTime = 0;

    /**
     * 0: idle; 1: first phase; 2: second phase; 3: third phase; 4:
     * finished; 5: stopped
     */ 
    private int phase = 0;

    /**
     * The timer associated with this simple ad-hoc progress simulator.
     */
    private DelayTimer task;
    
    /* The upper limit of the total simulated time. */
    private static final long maxSimulationTime = 46116860184273879L;
    
    /**
     * Construct an absolute-time progress simulator based on expected
     * time of middle processing.
     *
     * <p>If the specified expected middle-processing time is less than
     * or equal to zero, the default value -- "5000" -- will be used
     * instead.  If the expected middle-processing time is not less
     * than <code>30744573456182586</code>, 30744573456182586
     * will be used.</p>
     * 
     * <p>If the total time is not greater than the expected time, the
     * total time will be reset to be <code>expectedMillis +
     * 0.5*expectedMillis</code>.  If the total time is not less than
     * <code>46116860184273879</code>, 46116860184273879 will
     * be used instead.</p>
     *
     * @param expectedMillis the expected time spent doing middle-processing
     * @param extraMillis the total simulated time
     */
    public ProgressSimulator(long expectedMillis, long extraMillis)
    {
        // A zero or negative expected time falls back to 5000 ms. The total then falls back to
        // 7000 ms unless a positive total was given.
        if (expectedMillis <= 0)
        {
            // If zero (or negative), use the default expected and total time
            this.expectedMillis = 5000;
            if (extraMillis <= 0)
                extraMillis = 7000;
        }
        else if (expectedMillis < 30744573456182586L)
        {
            this.expectedMillis = expectedMillis;
        }
        else
        {
            // cap the expected time
            this.expectedMillis = 30744573456182586L;
        }

        // This compares the stored field, so the total stays above it. For example, expected 4000
        // with total 3000 gives a total of 4000 + 2000 = 6000.
        if (this.expectedMillis >= extraMillis)
        {
            // If the total time is not longer than the expected time,
            // use one and a half times the expected time.
            extraMillis = this.expectedMillis + (this.expectedMillis >> 1);
        }

        if (extraMillis < maxSimulationTime)
        {
            this.totalMillis = extraMillis;
        }
        else
        {
            this.totalMillis = maxSimulationTime;
        }
    }
   
    /**
     * Construct a new ProgressSimulator based on defaults.
     */
    public ProgressSimulator()
    {
        this(5000, 7000);
    }

    /**
     * Called whenever the progress simulator interval timer expires.
     * Essentially, there are three phases here:
     *
     * <blockquote>
     *     1. (0% -> 70%) based on <code>expectedMillis</code>
     *     2. (70% -> 90%) based on <code>totalMillis - expectedMillis</code>
     *     3. (90% -> 98%) based on <code>totalMillis</code>; the timer
     *                    is stopped when 98% is reached
     * </blockquote>
     */
    public final void run()
    {
	tickCount++;
	// Each tick adds a fixed 10000 simulated ms, regardless of real elapsed time.
	accumulatedMillis += 10000;
	long oldPercent = percent;
	
        switch (phase)
        {
        case 1: // early wait phase
            // Uses integer division. With expected 5000, the first tick gives 10000/5000 = 2, then
            // 2*7/10 = 1%.
            percent = (accumulatedMillis/expectedMillis * 7L / 10L);
            if (percent >= 70)
            {
                percent = 70;
                // Each new phase restarts its count at one tick of simulated time.
                accumulatedMillis = 10000;
                phase = 2;
            }
            break;
        case 2: // final wait phase
            // With expected 5000 and total 7000 the divisor is 2000. The next tick's 20000 then
            // gives 70 + 10/10 = 71%.
            percent = 70L + ((accumulatedMillis / (totalMillis - expectedMillis)) / 10L);
            if (percent >= 90)
            {
                percent = 90;
                accumulatedMillis = 10000;
                phase = 3;
            }
            break;
        case 3: // pre-stopped phase
            // With total 7000, the percentage stays at 90 until accumulated reaches 100000:
            // 100000/7000 = 14, shifted left by 3 gives 112, and 112/100 = 1, so 91%.
            percent = 90L + (((accumulatedMillis / totalMillis) << 3 ) / 100L);
            if (percent >= 98)
            {
                percent = 98;
                accumulatedMillis = 0;
                // The timer stops at 98%, so this class never reports 100% by itself.
                task.stop();
                phase = 4;
            }
            break;
        default: // nothing to do, finished here.
            break;
        }

        // notify the listener if the percentage complete has changed
        if(percent != oldPercent && listener != null)
            listener.setProgress((int) percent);
    }
    
    /**
     * Start the simulation timer.
     */
    public final void start()
    {
        // A simulator stopped even before start() can never be started.
        if (phase == 5)
        {
            // a stopped progress simulator cannot be restarted
            throw new IllegalStateException("Cannot start ProgressSimulator because it has been stopped");
        }

        // only start once
        if (phase == 0)
        {
            phase = 1; // wait phase
            task = new DelayTimer(this, 100, 5);
            task.schedule();
	    // A startTime of 0 means "not started" to elapsedMillis.
	    startTime = System.currentTimeMillis();
        }
    }

    /**
     * Stop the simulation timer.
     */
    public final void stop()
    {
        if (task != null)
            task.stop();

        // Phase 5 makes run() do nothing on any late tick.
        phase = 5;
	stopTime = System.currentTimeMillis();
    }

    /**
     * Returns the number of elapsed milliseconds between the call to
     * the <code>start()</code> method and the call to the
     * <code>stop()</code> method.
     *
     * @return the number of elapsed milliseconds since the call to
     * the <code>start()</code> method, up to the call to the
     * <code>stop()</code> method if it was made; if the simulator
     * was not started, -1 will be returned.
     */
    public final long elapsedMillis()
    {
	long elapsedTime = -1;

	// If stop() came before start(), startTime stays 0 and -1 is returned.
	if (startTime != 0)
	{
	    if (stopTime == 0)
	    {
		elapsedTime = System.currentTimeMillis() - startTime;
	    }
	    else
	    {
		elapsedTime = stopTime - startTime;
	    }
	}

	return elapsedTime;
    }

    /**
     * Set a progress listener for this progress simulator.
     */
    public final void setListener(ProgressPage listener)
    {
        this.listener = listener;
    }
}
