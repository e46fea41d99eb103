/*
 * Runs submitted runnables on a singleton pool that starts six idle worker threads. Work goes
 * first to an idle worker, then to a parked blocked task, then to a new worker while fewer than
 * ten are active, and otherwise waits in a queue. When a worker finishes, it calls takeNextTask,
 * which hands out queued work in FIFO order before parking or ending that worker.
 */
package unnamed;

import com.garmin.obn.client.sys.Log;

import java.util.Vector;

/**
 * Thread pooling system for app
 */
public final class ThreadPool {
	private static final int MAX_OS_THREADS = 6;
	private static final int MAX_THREADS = 10;
	
	private static ThreadPool instance;	
	
	/** Thread pool singleton */
	public static ThreadPool getInstance(){
		return instance;
	}
	
	static{
		instance = new ThreadPool();
	}
	
	private int activeCount;
	private Vector pendingRunnables = new Vector(MAX_THREADS);
	private Vector idleWorkers = new Vector();
	private Vector blockedTasks = new Vector();
	
	private ThreadPool(){
		
		for (int i = 0; i < MAX_OS_THREADS; ++i){
			PoolWorker worker = new PoolWorker(this, null);
			idleWorkers.addElement(worker);
			worker.start();
		}
	}
	
	/**
	 * Execute a thread
	 * @param run Thread to execute
	 */
	public synchronized void execute(Runnable run) {
		int size = 0;
		
		if (run == null)
			return;
		
		// Takes the worker that went idle most recently and counts it as active.
		if ((size = idleWorkers.size()) > 0){
			PoolWorker worker = (PoolWorker)idleWorkers.elementAt(size - 1);
			idleWorkers.removeElementAt(size - 1);
		    activeCount = activeCount + 1;
			PoolWorker.assign(worker, run);
			return;
		}
		
		// Reuses a worker parked in a blocked task; activeCount is not raised here.
		if ((size = blockedTasks.size()) > 0){
			BlockedTask obj = (BlockedTask)blockedTasks.elementAt(size - 1);
			blockedTasks.removeElementAt(size - 1);
			BlockedTask.assign(obj, run);
			return;
		}
		
		if (activeCount < MAX_THREADS) {
			PoolWorker pworker = new PoolWorker(this, null);
			Thread worker = pworker;
			PoolWorker.assign(pworker, run);
			try {
			  worker.start();
		      // The worker is counted only if start succeeds; if start throws, the runnable is
		      // queued instead.
		      activeCount = activeCount + 1;
			  return;
			} catch (Throwable t) {
				Log.getInstance().error("ThreadPool: couldn't start thread: " + t);
			}
		}
		System.out.println(" - queued");
		pendingRunnables.addElement(run);		
	}
	
	
	private synchronized Runnable nextTaskFor(PoolWorker worker, Runnable task){
		
		if (task instanceof BlockedTask)
			blockedTasks.removeElement(task);
		
		if (pendingRunnables.size() > 0) {
			Runnable runnable = (Runnable) pendingRunnables.elementAt(0);
			pendingRunnables.removeElementAt(0);
			return runnable;
		}
		
		// The worker is parked as idle and gets null, so no more than six workers are ever idle.
		if (idleWorkers.size() < MAX_OS_THREADS){
			activeCount = activeCount - 1;
			idleWorkers.addElement(worker);
			return null;			
		}
		
		// A worker that was running a blocked task and finds no work is terminated rather than
		// parked again.
		if (task instanceof BlockedTask) {
			activeCount = activeCount - 1;
			PoolWorker.terminate(worker);
			return null;
		}
		
		// Otherwise the worker gets a new blocked task to run, registered so that execute can hand
		// it the next runnable.
		BlockedTask localTask = new BlockedTask(this, worker, null);
		blockedTasks.addElement(localTask);
		return localTask;
	}
	
	
	/** Gives a worker its next task */
	static Runnable takeNextTask(ThreadPool pool, PoolWorker worker, Runnable task) {
		return pool.nextTaskFor(worker, task);
	}
	
}
