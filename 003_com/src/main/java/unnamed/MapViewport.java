package unnamed;

public final class MapViewport {
    protected int centerX;
    protected int centerY;

    protected int originX;
    protected int originY;
    protected int firstTileX;
    protected int firstTileY;
    protected int left;
    protected int top;
    private int right;
    private int bottom;
    protected int lastTileX;
    protected int lastTileY;
    protected int tileSize;
    protected int width;
    protected int height;
    protected int level;

    protected final void update(MapViewState mapViewState, RotatedRect mapArea, int[] levels)
    {
    // Fixed at 128 to match the tile divisions below.
    this.tileSize = 128;
    this.left = mapArea.getCornerX1();
    this.top = mapArea.getCornerY1();
    this.right = mapArea.getCornerX2();
    this.bottom = mapArea.getCornerY2();

    this.width = (this.right - this.left);
    this.height = (this.bottom - this.top);

    final int[] center = mapViewState.getCenter();
    final int[] pixel = new int[2];

    // The zoom level is masked to 0..255; levels must have an entry at that index or this throws.
    this.level = levels[mapViewState.getMapZoomLevel() & 255];

    FixedMath.fillTrigTable(center[0], center[1], this.level, pixel, 0);

    this.centerX = pixel[0];
    this.centerY = pixel[1];

    final int halfWidth = this.width >> 1;
    final int halfHeight = this.height >> 1;
    // largest pixel coordinate at this level
    final int max = (1 << this.level) - 1;

    // The origin may be negative; only the tile range is clamped, e.g. center 100 and width 320
    // give origin -60 and first tile 0.
    this.originX = pixel[0] - halfWidth;
    int startX = this.originX;
    if(startX < 0) startX = 0;

    this.originY = pixel[1] - halfHeight;
    int startY = this.originY;
    if(startY < 0) startY = 0;

    this.firstTileX = (startX / 128);
    this.firstTileY = (startY / 128);

    int endX = pixel[0] + halfWidth;
    // Clamped to max=(1<<level)-1, e.g. level 8 gives 255 and last tile 1.
    if(endX > max) endX = max;

    int endY = pixel[1] + halfHeight;
    if(endY > max) endY = max;

    this.lastTileX = (endX / 128);
    this.lastTileY = (endY / 128);
    }
}
