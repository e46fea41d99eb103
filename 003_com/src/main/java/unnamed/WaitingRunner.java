package unnamed;

/**
 * run blocks up to one second until submitTask clears pending. A task submitted before run starts
 * skips the wait.
 */
final class WaitingRunner implements Runnable
{
	private PoolWorker target;
	private boolean pending;

	private WaitingRunner(ThreadPool q, PoolWorker w)
	{
		target = w;
		pending = true;
	}

	private synchronized void submitTask(Runnable r)
	{
		PoolWorker.assignTask(this.target, r);
		pending = false;
		notify();
	}

	public final synchronized void run()
	{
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

	static void submitTo(WaitingRunner r, Runnable p)
	{
		r.submitTask(p);
	}

	WaitingRunner(ThreadPool q, PoolWorker w, Object m)
	{
		this(q, w);
	}

}
