/*
 * Runnable whose run blocks for up to one second until submitTo hands a task to the worker. Both
 * methods synchronize on this runner; submitTask clears pending and notifies the waiting thread.
 */
package unnamed;

final class WaitingRunner implements Runnable
{
	private PoolWorker target;
	private boolean pending;

	private WaitingRunner(ThreadPool pool, PoolWorker worker)
	{
		target = worker;
		pending = true;
	}

	private synchronized void submitTask(Runnable task)
	{
		PoolWorker.assignTask(this.target, task);
		pending = false;
		notify();
	}

	public final synchronized void run()
	{
		// Once a task has been submitted, run returns at once without waiting.
		if (pending)
		{
			try
			{
				// wait up to 1s
				wait(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	static void submitTo(WaitingRunner runner, Runnable task)
	{
		runner.submitTask(task);
	}

	WaitingRunner(ThreadPool pool, PoolWorker worker, Object unused)
	{
		this(pool, worker);
	}

}
