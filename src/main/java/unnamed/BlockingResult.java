package unnamed;

/**
 * Runs a task and blocks until its result or error arrives, or the timeout
 * passes.
 */
public final class BlockingResult implements ResultCallback {

    private Object result;
    private Throwable exception;
    private final Object monitor = new Object();
    private static final long DEFAULT_TIMEOUT = 30000;

	/**
	 * Run specified task synchronously and return its results.
	 * 
	 * @param task task to run
	 * @return results of the task, or null on timeout (30 sec.)
	 */
	public final Object await(Loadable task) {
		return awaitWithTimeout(task, DEFAULT_TIMEOUT);
	}

	/**
	 * Run specified task synchronously and return its results.
	 * 
	 * @param task task to run
	 * @param timeoutMillis timeout (msec.)
	 * @return results of the task, or null on timeout
	 */
	private Object awaitWithTimeout(Loadable task, long timeoutMillis) {
		Object localResult;
		// The task is submitted while holding the monitor, so a callback cannot notify before wait
		// starts and the result is not lost.
		synchronized (monitor) {
			task.submit();
			try {
				monitor.wait(timeoutMillis);
			} catch (InterruptedException e) {
				// The interrupt is rethrown unchecked.
				throw sneakyThrow(e);
			}
			localResult = result;
			
			// A successful null result looks the same as a timeout: the task is reset and null is
			// returned.
			if ((localResult == null) && (exception == null)) {
				// Timed out without a result
				task.reset();
				return null;
			}
			
			if (exception != null) {
				throw sneakyThrow(exception);
			}
		}
		return localResult;
	}

    public final void onSuccess(Object o) {
        synchronized(monitor) {
            result = o;
            monitor.notify();
        }
    }

    public final void onError(Throwable t) {
    	synchronized (monitor) {
    		exception = t;
    		monitor.notify();
    	}
    }

    /** Throws the given throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked generic cast means the compiler does not require a declaration. The
        // original throwable propagates unchanged.
        throw (T) thrown;
    }
}
