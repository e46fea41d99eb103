/*
 * Callback set for route events: receipt of a route bundle, position with heading, status, errors,
 * progress, speed, distance, start, finish and cancel.
 */
package unnamed;

public interface RouteListener {
    void onRoute(TileBundle bundle);

    void onPosition(int latitude, int longitude, int heading);

    void onStatus(int status);

    void onError(int errorCode);

    void onStart();

    void onProgress(int progress);

    void onFinish();

    void onSpeed(int speed);

    void onDistance(int distance);

    void onCancel();
}
