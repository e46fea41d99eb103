/*
 * Works out which 128-pixel map tiles a screen rectangle covers at the current zoom. It centres
 * the rectangle on the projected focus point, clamps the edges to the world's pixel range and
 * divides by the tile size. The fields keep the results for later use.
 */
package unnamed;

public final class MapViewport {
    protected int tileX;
    protected int tileY;

    protected int viewLeft;
    protected int viewTop;
    protected int minTileX;
    protected int minTileY;
    protected int boundsLeft;
    protected int boundsTop;
    private int right;
    private int bottom;
    protected int maxTileX;
    protected int maxTileY;
    protected int tileSize;
    protected int viewWidth;
    protected int viewHeight;
    protected int zoomLevel;

    protected final void updateTileRange(MapViewState mapViewState, RotatedRect mapArea, int[] levels)
    {
    this.tileSize = 128;
    this.boundsLeft = mapArea.getMinX();
    this.boundsTop = mapArea.getMinY();
    this.right = mapArea.getMaxX();
    this.bottom = mapArea.getMaxY();

    this.viewWidth = (this.right - this.boundsLeft);
    this.viewHeight = (this.bottom - this.boundsTop);

    final int[] center = mapViewState.getMapFocusPoint();
    final int[] pixel = new int[2];

    // The stored zoom level is looked up through levels, indexed by the low 8 bits of the view
    // state's zoom.
    this.zoomLevel = levels[mapViewState.getMapZoomLevel() & 255];

    MercatorProjection.latLonToPixel(center[0], center[1], this.zoomLevel, pixel, 0);

    this.tileX = pixel[0];
    this.tileY = pixel[1];

    final int halfWidth = this.viewWidth >> 1;
    final int halfHeight = this.viewHeight >> 1;
    // largest pixel coordinate at this level
    final int max = (1 << this.zoomLevel) - 1;

    // viewLeft and viewTop keep the unclamped, possibly negative, edges, while only the tile range
    // uses the clamped copies.
    this.viewLeft = pixel[0] - halfWidth;
    int startX = this.viewLeft;
    if(startX < 0) startX = 0;

    this.viewTop = pixel[1] - halfHeight;
    int startY = this.viewTop;
    if(startY < 0) startY = 0;

    // A focus x of 100 in a view 320 wide gives viewLeft -60, clamped to 0, so minTileX is 0; endX
    // is 260, so maxTileX is 2 when the clamp allows it.
    this.minTileX = (startX / 128);
    this.minTileY = (startY / 128);

    int endX = pixel[0] + halfWidth;
    if(endX > max) endX = max;

    int endY = pixel[1] + halfHeight;
    if(endY > max) endY = max;

    this.maxTileX = (endX / 128);
    this.maxTileY = (endY / 128);
    }
}
