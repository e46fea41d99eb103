/*
 * Builds the map display from cached tile images: updateTiles gathers every tile in the viewport's
 * range, ranks the changed tiles by their distance from the view, loads images from the TileCache,
 * and draws the route path over each tile it redraws. Tile records come from the TileCanvas grid,
 * so a tile that is already drawn and still carries the same path array is skipped. Tiles the
 * cache cannot supply yet are collected and handed to submitTiles at the end of each call. paint
 * only blits the canvas. The canvas image fields are a spare that TileCanvas takes and returns
 * through the static accessors.
 */
package unnamed;

import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.GfxModule;
import com.garmin.obn.client.gfx.MidpGfx;

import java.util.Vector;

/**
 *
 * TileLayer keeps a GfxImage canvas with pre-drawn tiles and the path drawn over them.
 * On a paint call, the canvas is blitted to the screen.
 *
 */

public final class TileLayer {

    private TileCanvas tileCanvas    = new TileCanvas(this);
    /**
     * Spare image for TileCanvas; after each swap it holds the canvas's previous buffer so it can
     * be reused.
     */
    private GfxImage   canvasImage;
    private MidpGfx    canvasGraphics;
    private GfxImage   emptyTile;
    /**
     * Highest cache sequence seen; when the cache reports a higher one, the canvas is thrown away.
     */
    private int        lastVersion;
    /**
     * One {x, y, zoom} entry per tile the cache could not supply; it is emptied at the start of
     * every updateTiles.
     */
    private Vector     pendingTiles  = new Vector();
    /**
     * Reused work array that only grows; slots past the current count keep tiles from earlier
     * calls.
     */
    private QueueItem[] tiles        = new QueueItem[0];
    private TileCache  tileCache;

    public TileLayer(TileCache tileCache) {
        this.tileCache = tileCache;

        this.emptyTile  = GfxModule.createBlankImage(128, 128);
        emptyTile.getGraphics();
    }

    public final void paint(MidpGfx graphics, MapViewport viewport) {
        TileCanvas tileCanvas;
        // The field is read once into a local, so the null check and the draw call see the same
        // object.
        if ((tileCanvas = this.tileCanvas) != null)
            tileCanvas.draw(graphics, viewport);
    }

    public final void updateTiles(int[] path, MapViewport viewport, boolean[] updateRange) {

        final int TILE_SIZE = 128;
        int maxSequence;

        // Example: if the cache reports sequence 7 while lastVersion is 5, the canvas is dropped
        // and every tile in range is treated as new.
        if ((maxSequence = tileCache.getMaxSequence()) > lastVersion) {
            lastVersion  = maxSequence;
            tileCanvas   = null;
        }

        if (tileCanvas == null)
            tileCanvas = new TileCanvas(this);

        tileCanvas.update(viewport);

        MapViewport vp       = viewport;
        int zoomLevel        = vp.zoomLevel;

        pendingTiles.setSize(0);

        int minX, minY, maxX, maxY;
        int   viewX, viewY;
        int   zoom;
        minX  = vp.minTileX;
        minY  = vp.minTileY;
        maxX  = vp.maxTileX;
        maxY  = vp.maxTileY;

        viewX = vp.tileX;
        viewY = vp.tileY;
        zoom  = vp.zoomLevel;

        QueueItem tile;
        int     tx, ty;
        int     score;

        // Count of tiles in the range, not a perimeter: a 3 by 2 range gives 6.
        int perimeter = (maxX - minX + 1) * (maxY - minY + 1);
        if (tiles.length < perimeter)
            tiles = new QueueItem[perimeter];
        QueueItem[] queue = tiles;
        int i = 0;

        for (tx = minX; tx <= maxX; tx++) {
            for (ty = minY; ty <= maxY; ty++) {
                boolean isNew        = false;
                boolean needsRefresh = false;

                tile = null;
                if (tileCanvas != null) {
                    tile = tileCanvas.getTile(tx, ty, zoom);
                }

                if (tile == null) {
                    isNew        = true;
                    needsRefresh = true;
                    tile = new QueueItem(this, zoom, tx, ty);
                }
                queue[i++] = tile;

                // Paths are compared by reference, so a new array with the same points still
                // counts as a change.
                if (tile.getPath() != path) {
                    if (tile.getPath() == null)
                        needsRefresh = true;
                    else
                        isNew = true;
                }

                if (isNew || needsRefresh) {
                    // tiles nearer the view centre sort first
                    int deltaX = (viewX - ((tx << 7) + (TILE_SIZE >> 1)));
                    int deltaY = (viewY - ((ty << 7) + (TILE_SIZE >> 1)));
                    // Example: tile 10 has its centre at x = 1344, so with viewX = 1400 its deltaX
                    // is 56. Tiles that are unchanged keep the score from an earlier call.
                    score = deltaX * deltaX + deltaY * deltaY;
                    tile.setScore(score);
                }
            }
        }

        // Only the first i entries, the ones filled in this call, are sorted.
        ArrayUtil.mergeSort(queue, 0, i);

        // Runs to the count filled above; slots past it hold tiles of an earlier pass.
        for (perimeter = i, i = 0; i < perimeter; i++) {
            tile = queue[i];
            if (tile == null)
                continue;

            // a tile whose path has changed has to be redrawn
            boolean needsRefresh = false;
            boolean isFailed     = false;
            if (tile.getPath() != path) {
                if (tile.getPath() == null)
                    isFailed = true;
                else
                    needsRefresh = true;
            }

            // A visited tile whose path reference has not changed needs no work.
            if (!needsRefresh && !isFailed && tile.isVisited())
                continue;

            // While updateRange[0] is false, no tile is loaded or drawn and submitTiles receives
            // an empty vector.
            if (!updateRange[0])
                continue;

            GfxImage image = null;
            // A successful first load sets isFailed, so the tile is drawn with the path; a miss
            // queues its coordinates for the cache.
            if (!tile.isVisited()) {
                if ((image = loadTileImage(tile)) != null) {
                    tile.setVisited(true);
                    needsRefresh = false;
                    isFailed     = true;
                } else {
                    pendingTiles.addElement(new int[]{
                                                tile.getX(), tile.getY(), vp.zoomLevel
                                            });
                }
            }

            // A path change forces a reload. On a miss the tile is unmarked as visited, so a later
            // call loads it again.
            if (needsRefresh) {
                image = loadTileImage(tile);
                if (image != null) {
                    tile.setVisited(true);
                } else {
                    pendingTiles.addElement(new int[]{
                                                tile.getX(), tile.getY(), vp.zoomLevel
                                            });
                    tile.setVisited(false);
                }
                isFailed = true;
            }

            if (isFailed) {
                // Path points are shifted right by 24 - zoom; at zoom 16 a value of 332800 becomes
                // 1300 pixels.
                int scale      = 24 - vp.zoomLevel;

                tileCanvas.putTile(tile.getX(), tile.getY(), zoomLevel, tile, image);

                // The origin shifts path pixels into buffer coordinates, so a point at minX * 128
                // lands at x = 0.
                int originX    = -(TileCanvas.getMinX(tileCanvas) << 7);
                int originY    = -(TileCanvas.getMinY(tileCanvas) << 7);
                int tileScreenX = ((tile.getX() - TileCanvas.getMinX(tileCanvas)) << 7);
                int tileScreenY = ((tile.getY() - TileCanvas.getMinY(tileCanvas)) << 7);

                // draw the path as a wide background line with a narrower line on top
                final GfxImage canvas = TileCanvas.getBuffer(tileCanvas);
                final GfxImage base;
                final MidpGfx buffer;

                if (path != null){

                    // The test box reaches 3 pixels past the tile, so segments that end just
                    // outside it are still drawn.
                    final int cacheMinX = tileScreenX - 3;
                    final int cacheMaxX = tileScreenX + TILE_SIZE + 3;
                    final int cacheMinY = tileScreenY - 3;
                    final int cacheMaxY = tileScreenY + TILE_SIZE + 3;

                    base = FontFactory.makeMutable(canvas);
                    buffer = base.getGraphics();

                    // The clip keeps the strokes inside this tile's cell.
                    buffer.setClip(tileScreenX, tileScreenY, TILE_SIZE, TILE_SIZE);                  

                    int len = (path.length >> 1);
                    buffer.setColor(ColorPalette.getColor(true, 2));
                   
                    // path holds x,y pairs, and an odd trailing value is ignored. An array with
                    // fewer than two elements throws here.
                    int prevX = (path[0] >> scale) + originX;
                    int prevY = (path[1] >> scale) + originY;
                    for (int point = 1; point < len; point++) {
                        int currentX = (path[(point << 1)    ] >> scale) + originX;
                        int currentY = (path[(point << 1) + 1] >> scale) + originY;                        

                        // A segment is skipped when both of its ends lie beyond the same edge of
                        // the test box; zero-length segments are skipped as well.
                        if (((prevX < cacheMinX) && (currentX < cacheMinX)) ||
                            ((prevX > cacheMaxX) && (currentX > cacheMaxX)) ||
                            ((prevY < cacheMinY) && (currentY < cacheMinY)) ||
                            ((prevY > cacheMaxY) && (currentY > cacheMaxY)))
                        {
                                prevX = currentX;
                                prevY = currentY;
                                continue;
                        }
                        if ((prevX == currentX) && (prevY == currentY)){
                            prevX = currentX;
                            prevY = currentY;
                            continue;
                        }
                        buffer.drawThickLine(prevX, prevY, currentX, currentY, 6);
                        prevX = currentX;
                        prevY = currentY;
                    }
                    buffer.setColor(ColorPalette.getColor(true, 1));
                    
                    prevX = (path[0] >> scale) + originX;
                    prevY = (path[1] >> scale) + originY;
                    for (int point = 1; point < len; point++) {
                        int currentX = (path[(point << 1)    ] >> scale) + originX;
                        int currentY = (path[(point << 1) + 1] >> scale) + originY;

                        if (((prevX < cacheMinX) && (currentX < cacheMinX)) ||
                            ((prevX > cacheMaxX) && (currentX > cacheMaxX)) ||
                            ((prevY < cacheMinY) && (currentY < cacheMinY)) ||
                            ((prevY > cacheMaxY) && (currentY > cacheMaxY)))
                        {
                                prevX = currentX;
                                prevY = currentY;
                                continue;
                        }
                        if ((prevX == currentX) && (prevY == currentY)){
                            prevX = currentX;
                            prevY = currentY;
                            continue;
                        }
                        buffer.drawThickLine(prevX, prevY, currentX, currentY, 3);
                        prevX = currentX;
                        prevY = currentY;                       
                    }
                    // The clip is reset to the whole image so later drawing is not limited to this
                    // cell.
                    buffer.setClip(0, 0, base.getWidth(), base.getHeight());
                }   
                // The path is recorded even when it is null, so the next call sees no change for
                // this tile.
                tile.setPath(path);
            }

            // When the call above has already stored this same object, every compared field
            // matches and nothing is redrawn; a tile not yet tracked is drawn here from its image
            // or as a filled cell.
            tileCanvas.putTile(tile.getX(), tile.getY(), zoomLevel, tile, image);
        }
        // Tiles missing from the cache are requested in one call, in the sorted order they were
        // found.
        tileCache.submitTiles(pendingTiles);
    }

    private GfxImage loadTileImage(QueueItem tile) {
        GfxImage image;

        // On a hit the tile is marked visited, its dirty flag is cleared and it is marked done, so
        // the next putTile redraws its cell.
        if ((image = tileCache.getTile(tile.getX(), tile.getY(), tile.getZoom(), true)) != null) {
            tile.setVisited(true);
            tile.clearDirty(false);
            tile.setDone(true);
        }
        return image;
    }

    /**
     * TileCanvas uses these accessors to borrow and return the spare image and its graphics.
     */
    static GfxImage getCanvasImage(TileLayer source) {
        return source.canvasImage;
    }

    static GfxImage setCanvasImage(TileLayer source, GfxImage image) {
        return source.canvasImage = image;
    }

    static MidpGfx setCanvasGraphics(TileLayer source, MidpGfx graphics) {
        return source.canvasGraphics = graphics;
    }

    static MidpGfx getCanvasGraphics(TileLayer source) {
        return source.canvasGraphics;
    }
}
