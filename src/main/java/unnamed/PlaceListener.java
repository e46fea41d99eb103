/*
 * Callback pair for an operation that ends either in success or in failure, each case receiving an
 * untyped object.
 */
package unnamed;

public interface PlaceListener {
    void onSuccess(Object obj);

    void onFailure(Object obj);
}
