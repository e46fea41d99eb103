/*
 * Base for work handed to ThreadPool through submit. runPooled calls run directly, or, when a slot
 * limit was given, only while holding a Semaphore permit. Exceptions from run are printed and
 * logged, not rethrown.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;

public abstract class PoolTask implements Runnable {

	private Semaphore slots;
	private boolean waitForSlot;

	public PoolTask() {
		this(0, true);
	}

	public PoolTask(int maxSlots, boolean wait) {
		this.waitForSlot = wait;
		if (maxSlots > 0) {
			slots = new Semaphore(maxSlots);
		}
	}

	protected final void runPooled() {
		if (slots == null) {
			try {
				run();
			} catch (Exception e) {
				Exception error = e;
				e.printStackTrace();
				Logger.getInstance().info(new StringBuffer().append("ThreadPool: ").append(error.getClass().getName()).toString());
			}
			return;
		}
		// When not waiting and no permit is free, the run is skipped silently.
		if (slots.acquire(waitForSlot)) {
			try {
				run();
			} catch (Exception e) {
				Exception error = e;
				e.printStackTrace();
				Logger.getInstance().info(new StringBuffer().append("ThreadPool: ").append(error.getClass().getName()).toString());
			} finally {
				slots.release();
			}
		}
	}

	public final void submit() {
		ThreadPool.getInstance().execute(this);
	}

	public abstract void run();

}
