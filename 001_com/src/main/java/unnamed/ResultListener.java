/*
 * Callback pair that receives either a result object or the error that prevented one.
 */
package unnamed;

public interface ResultListener {

	void onResult(Object result);

	void onError(Throwable error);
}
