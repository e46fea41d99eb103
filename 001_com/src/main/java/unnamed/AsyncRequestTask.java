/*
 * Queues requests for execution on a pooled task, keeping only the newest one pending. submit
 * overwrites the slot and enqueues the task, and run takes and clears the slot under the same
 * lock.
 */
package unnamed;

public final class AsyncRequestTask extends PooledTask {

    private Request pendingRequest;
    private ResponseCallback callback;

    public AsyncRequestTask(ResponseCallback callback) {
        super(1, false);

        this.callback = callback;
    }

    public final void run() {
        Request request;

        synchronized (this) {
            request = pendingRequest;
            pendingRequest = null;
        }
        if (request == null) {
            return;
        }
        try {
            RequestExecutor.execute(request, request.getCallback(), false);
        } catch (Exception exception) {
            // Execution failures go to the callback given at construction, not to the request's
            // own callback.
            this.callback.onError(exception);
        }
        // A request submitted while the previous one executed is still in the slot, so the task
        // queues itself again to run it.
        synchronized (this) {
            if (pendingRequest != null) {
                TaskQueue.getInstance().enqueue(this);
            }
        }
    }

    public final void submit(Request request) {
        synchronized (this) {
            pendingRequest = request;

            TaskQueue.getInstance().enqueue(this);
        }
    }
}
