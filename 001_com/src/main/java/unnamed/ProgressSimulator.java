package unnamed;

import com.garmin.obn.client.ui.ProgressBar;

/**
 * ProgressSimulator. Simulates the progress of a process of unknown length,
 * slowing the filling of the bar along the way. Progress is reported to a
 * listener in three timed phases, up to 98%.<br>
 * <br>
 */
public final class ProgressSimulator implements Runnable
{

	/** Expected milliseconds for the first phase */
	private long intervalMillis = 5000;

	/** Time at which the simulator was stopped */
	private long stopTimeMillis = 0;

	/**
	 * elapsed tick time since the progress bar's phase changed in milliseconds
	 */
	private long elapsedMillis = 0;

	/**
	 * Listener of this progress simulator. Notified when the percent complete
	 * of the process changes.
	 */
	private ProgressBar listener = null;

	/** Max. milliseconds we expect the process to take */
	private long limitMillis = 7000;

	/** Number of timer ticks */
	private int tickCount = 0;

	/** Overall percentage complete (cumulative) */
	private long percent = 0;

	/** Time at which the simulator was started */
	private long startTimeMillis = 0;

	/** Current phase status */
	private int phase = 0;
	/** Phase status flag: Idle */
	private static final int IDLE = 0;
	/** Phase status flag: Starting */
	private static final int STARTING = 1;
	/** Phase status flag: Filling the bar from 70% */
	private static final int FILLING70 = 2;
	/** Phase status flag: Filling the bar from 90% */
	private static final int FILLING90 = 3;
	/** Phase status flag: Holding at 98% */
	private static final int FILLING100 = 4;
	/** Phase status flag: Halted. Progress bar has been stopped */
	private static final int CANCELLED = 5;

	/** Timer that calls run() periodically. */
	private TaskTimer timer;

	/**
	 * New ProgressSimulator with custom expectations of the duration.
	 *
	 * @param expectedTicks
	 *                       milliseconds expected for the first phase, which
	 *                       fills the bar up to 70%; 5000 if not positive
	 * @param expectedDuration
	 *                       maximum milliseconds expected for the process; made
	 *                       longer than expectedTicks if it is not already
	 */
	public ProgressSimulator(final long expectedTicks,
			long expectedDuration)
	{
		// A non-positive first phase falls back to 5000 ms. The 7000 ms default applies only when
		// the duration is also non-positive.
		if (expectedTicks <= 0)
		{
			this.intervalMillis = 5000;
			if (expectedDuration <= 0)
			{
				// Default to a limit of 7 seconds
				expectedDuration = 7000;
			}
		}
		else
		{
			// Cap the interval
			if (expectedTicks < (Long.MAX_VALUE / 300))
			{
				// intervalMillis is capped at Long.MAX_VALUE / 300.
				this.intervalMillis = expectedTicks;
			}
			else
			{
				this.intervalMillis = (Long.MAX_VALUE / 300);
			}
		}
		// Keeps limitMillis above intervalMillis, since FILLING70 divides by their difference. For
		// example, 8000 and 7000 give a limit of 12000.
		if (this.intervalMillis >= expectedDuration)
		{
			// Add 1/2 of the interval onto the duration
			// so the duration stays longer than the interval.
			expectedDuration = this.intervalMillis + this.intervalMillis / 2;
		}
		if (expectedDuration < (Long.MAX_VALUE / 200))
		{
			this.limitMillis = expectedDuration;
		}
		else
		{
			// limitMillis is capped at Long.MAX_VALUE / 200.
			this.limitMillis = (Long.MAX_VALUE / 200);
		}
	}

	/**
	 * New ProgressSimulator with default expectations: 5 seconds for the first
	 * phase and up to 7 seconds overall.
	 */
	public ProgressSimulator()
	{
		this(5000, 7000);
	}

	/**
	 * Run method. Advances the simulated progress by one tick and notifies the
	 * listener if the percentage changed.
	 */
	public final void run()
	{
		// Every tick counts as another 10 seconds
		tickCount++;
		// Simulated time advances 10000 per tick, independent of the real clock.
		elapsedMillis += 10 * 1000;

		final long oldPercent = percent;

		switch (phase)
		{
			case STARTING:
			{
				// Fill up to 70% based on the expected interval
				percent = (elapsedMillis / intervalMillis);
				percent = (percent * 7) / 10;

				if (percent >= 70)
				{
					percent = 70;
					// The phase clock restarts at one tick, not zero.
					elapsedMillis = 10 * 1000;
					phase = FILLING70;
				}
				break;
			}
			case FILLING70:
			{
				// Fill from 70% up to 90% over the rest of the expected time
				percent = 70 + (elapsedMillis / (limitMillis - intervalMillis)) / 10;

				if (percent >= 90)
				{
					percent = 90;
					elapsedMillis = 10 * 1000;
					phase = FILLING90;
				}
				break;
			}
			case FILLING90:
			{
				// Creep from 90% up to 98%
				percent = 90 + (elapsedMillis / limitMillis << 3) / 100;

				if (percent >= 98)
				{
					percent = 98;
					elapsedMillis = 0;

					// Suspend the TaskTimer and hold at 98%
					timer.pause();
					// From here on, and when idle or cancelled, ticks change nothing.
					phase = FILLING100;
				}
				break;
			}
			default:
			{
				break;
			}
		}

		// Only trigger an update if its really different...
		if (percent != oldPercent)
		{
			if (listener != null)
			{
				listener.setProgress((int) percent);
			}
		}
	}

	/**
	 * Starts the progress simulator if it is idle.
	 *
	 * @throws IllegalStateException
	 *                                   if the simulator has been stopped
	 */
	public final void start()
	{
		if (phase == CANCELLED)
		{
			throw new IllegalStateException(
					"Cannot start ProgressSimulator because it has been stopped");
		}
		// Starting while running is a no-op, so only one timer is ever created.
		if (phase == IDLE)
		{
			this.phase = STARTING;
			timer = new TaskTimer(this, 100, "ProgressSimulator", Thread.NORM_PRIORITY, true);
			timer.start();

			this.startTimeMillis = System.currentTimeMillis();
		}
	}

	/**
	 * Stops the simulator. It cannot be started again.
	 */
	public final void stop()
	{
		if (timer != null)
		{
			timer.pause();
		}
		// Stopping before start still prevents a later start, and getElapsedMillis keeps returning
		// -1.
		phase = CANCELLED;

		this.stopTimeMillis = System.currentTimeMillis();
	}

	/**
	 * Returns the number of milliseconds since the simulator was started, up
	 * to the time it was stopped if it has been stopped.
	 *
	 * @return the count of elapsed milliseconds, or -1 if never started.
	 */
	public final long getElapsedMillis()
	{
		long ret = -1;

		// 0 marks a time that has not been set.
		if (startTimeMillis != 0)
		{
			if (stopTimeMillis == 0)
			{
				ret = System.currentTimeMillis() - startTimeMillis;
			}
			else
			{
				ret = stopTimeMillis - startTimeMillis;
			}
		}
		return ret;
	}

	/**
	 * Sets the listener notified of progress changes.
	 *
	 * @param l
	 *              the listener
	 */
	public final void setListener(final ProgressBar l)
	{
		this.listener = l;
	}

}
