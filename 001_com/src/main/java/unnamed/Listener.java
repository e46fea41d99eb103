/*
 * Callback pair: onResult receives a result object, onError an error object.
 */
package unnamed;

public interface Listener {

    void onResult(Object o);

    void onError(Object o);
}
