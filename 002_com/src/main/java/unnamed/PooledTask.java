/*
 * Runs a task's work either directly or under a slot pool that limits how many run at once. Any
 * Exception from run() is printed, logged and swallowed. With zero slots no pool is created.
 * Otherwise a failed acquire skips the run, and a successful one releases its slot in a finally
 * block.
 */
package unnamed;

import com.garmin.obn.client.sys.DebugLog;

public abstract class PooledTask implements Runnable {

	private SlotPool pool;
	private boolean blocking;

	public PooledTask() {
		this(0, true);
	}

	public PooledTask(final int slots, final boolean blocking) {
		this.blocking = blocking;

		if (slots > 0) {
			this.pool = new SlotPool(slots);
		}
	}

	protected final void execute() {
		if (pool == null) {
			try {
				run();
			} catch (final Exception e) {
				e.printStackTrace();
				DebugLog.getInstance().log(
						"ThreadPool: " + e.getClass().getName());
			}
		} else if (pool.acquire(blocking)) {
			try {
				run();
			} catch (final Exception e) {
				e.printStackTrace();
				DebugLog.getInstance().log(
						"ThreadPool: " + e.getClass().getName());
			} finally {
				pool.release();
			}
		}
	}
	public final void submit() { ThreadPool.getInstance().execute(this); }

	public abstract void run();

}
