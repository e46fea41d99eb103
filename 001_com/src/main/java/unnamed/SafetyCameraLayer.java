/*
 * Marker layer that rebuilds its markers on each route change from the service's current camera
 * list, one shared icon per camera, and then tells its listener the layer changed. The other route
 * callbacks do nothing.
 */
package unnamed;

import java.util.Vector;

public final class SafetyCameraLayer extends MarkerLayer implements RouteListener {

    private static Bitmap safetyCameraIcon;
    private LayerListener listener;

    public SafetyCameraLayer(LayerListener listener) {
        super(new Marker[0]);
        this.listener = listener;
        // The icon is static and loaded by the first instance that finds it null; if loading
        // throws, it stays null and the next instance tries again.
        if (safetyCameraIcon == null) {
            try {
                safetyCameraIcon = ImageFactory.loadImage("/D_mobile_waypoints_24x24 _safetycamera2.png");
            } catch (Exception exception) {
            }
        }
    }

    public final void onCancel() {
    }

    public final void onProgress(int i) {
    }

    public final void onSpeed(int i) {
    }

    public final void onPosition(int xPos, int yPos, int zoomLevel) {
    }

    public final void onRoute(Route route) {
        // A null route clears every marker.
        if (route == null) {
            super.elements = new Marker[0];
        } else {
            CameraData routeSummary = ServiceManager.getInstance().getCameraData();
            // When the service has no camera data, the markers from before stay in place, but the
            // listener is still notified.
            if (routeSummary != null) {
                Vector geocacheList = routeSummary.getCameras();
                if (geocacheList == null) {
                    super.elements = new Marker[0];
                } else {
                    int numCaches = geocacheList.size();
                    super.elements = new Marker[numCaches];
                    for (int elemIndex = 0; elemIndex < numCaches; elemIndex++) {
                        CameraPoint routeElement = (CameraPoint) geocacheList.elementAt(elemIndex);
                        // Each camera's x and y become a marker with no label and the shared icon.
                        super.elements[elemIndex] = Marker.create(routeElement.getX(), routeElement.getY(), null, safetyCameraIcon);
                    }

                }
            }
        }
        listener.onLayerChanged();
    }

    public final void onFinish() {
    }

    public final void onDistance(int i) {
    }

    public final void onStart() {
    }

    public final void onError(int i) {
    }

    public final void onStatus(int i) {
    }

}
