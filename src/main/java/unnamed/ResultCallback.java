/*
 * Receives either an operation's result or the failure that stopped it.
 */
package unnamed;

public interface ResultCallback {
    void onSuccess(Object obj);

    void onError(Throwable th);
}
