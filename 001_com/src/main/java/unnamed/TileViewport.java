/*
 * computeTileRange fills every field from a map state, a screen rectangle and a zoom table. It
 * projects the current position to world pixels and centers a view of the rectangle's size on that
 * point. It then turns the view into first and last tile indices, clamped to the edges of the
 * world.
 */
package unnamed;

// Range of 128-pixel tiles visible around the current map position at the current zoom level.
public final class TileViewport {

    protected int centerTileX;
    protected int centerTileY;

    protected int viewLeft;
    protected int viewTop;

    protected int firstTileX;
    protected int firstTileY;

    protected int viewOriginX;
    protected int viewOriginY;

    protected int lastTileX;
    protected int lastTileY;

    private int viewRight;
    private int viewBottom;

    protected int tileSize;

    protected int viewWidth;
    protected int viewHeight;

    protected int zoomLevel;

    protected final void computeTileRange(MapState state, ScreenRect rect, int[] zoomStepTable) {
        int i;

        int j;

        tileSize = 128;

        viewOriginX = rect.getMinX();
        viewOriginY = rect.getMinY();
        viewRight = rect.getMaxX();
        viewBottom = rect.getMaxY();

        viewWidth = viewRight - viewOriginX;
        viewHeight = viewBottom - viewOriginY;

        int[] position = state.getPosition();
        int[] pixel = new int[2];

        // The low byte of the map zoom level indexes the table, which must have an entry there;
        // the value found sets both the projection zoom and the world size.
        zoomLevel = zoomStepTable[state.getMapZoomLevel() & 0xff];
        MercatorProjection.latLonToPixel(position[0], position[1], zoomLevel, pixel, 0);
        centerTileX = pixel[0];
        centerTileY = pixel[1];

        i = viewWidth >> 1;
        j = viewHeight >> 1;

        // At zoom z the world spans 2^z pixels, so for z = 10 the largest pixel coordinate is
        // 1023.
        int maxX = (1 << zoomLevel) - 1;
        int maxY = (1 << zoomLevel) - 1;
        viewLeft = pixel[0] - i;

        // viewLeft and viewTop keep their unclamped values; only the tile range is clamped
        int left = viewLeft < 0 ? 0 : viewLeft;

        viewTop = pixel[1] - j;

        int top = viewTop < 0 ? 0 : viewTop;

        // For example, a center x of 500 with a 240-wide view gives viewLeft 380 and firstTileX 2,
        // and right 620 gives lastTileX 4.
        firstTileX = left / 128;
        firstTileY = top / 128;
        int right = pixel[0] + i;

        if (right > maxX) {
            right = maxX;
        }

        int bottom = pixel[1] + j;

        if (bottom > maxY) {
            bottom = maxY;
        }

        lastTileX = right / 128;
        lastTileY = bottom / 128;
    }

}
