/*
 * Turns an asynchronous load into a blocking call. awaitResult submits the Loadable while holding
 * the lock and waits up to delay for onResult2 or onError to store an outcome and notify. A
 * callback that arrives during submit blocks on the lock until wait releases it. A stored error is
 * rethrown unchecked.
 */
package unnamed;

public final class BlockingResult implements CallbackListener {
    private Object lock = new Object();
    private Object value = null;
    private Throwable error;

    public final Object awaitResult(Loadable loadable, long delay) {
        try {
            synchronized (this.lock) {
                loadable.submit();
                this.lock.wait(delay);

                // A null value with no error counts as a timeout, so a callback delivering null
                // also cancels and returns null.
                if (this.value == null && this.error == null) {
                    loadable.cancel();
                    return null;
                } else if (this.error != null) {
                    throw this.error;
                } else {
                    return this.value;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void onResult2(Object value) {
        synchronized (this.lock) {
            this.value = value;
            this.lock.notify();
        }
    }

    public final void onError(Throwable error) {
        synchronized (this.lock) {
            this.error = error;
            this.lock.notify();
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
