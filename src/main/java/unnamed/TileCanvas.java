/*
 * Keeps an off-screen image of the viewport's tile range, at 128 pixels per tile, along with a
 * grid of QueueItem records of what was drawn into each cell. update reallocates or shifts the
 * image when the zoom level or the tile range changes, and swaps the current buffer with a spare
 * image held by the owning TileLayer, so two images take turns. putTile draws into a cell and
 * records the tile, getTile reads that record, and draw blits the whole buffer. update and draw
 * lock on this object; putTile and getTile do not lock.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;

import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.GfxModule;
import com.garmin.obn.client.gfx.MidpGfx;
import javax.microedition.lcdui.Graphics;

final class TileCanvas {

    private GfxImage        buffer;
    private MidpGfx         bufferGraphics;
    /**
     * Zoom level the grid was built for; getTile and putTile ignore calls made for any other zoom.
     */
    private int             version;
    /**
     * Inclusive tile range of the grid: tile (x, y) occupies the cell starting at ((x - minX) *
     * 128, (y - minY) * 128) in the buffer.
     */
    private int             minX;
    private int             minY;
    private int             maxX;
    private int             maxY;
    /**
     * Size of the buffer in tiles; it starts at 0, so the first update with a non-empty range
     * takes the growth branch.
     */
    private int             tilesWide;
    private int             tilesHigh;
    private QueueItem[][]     tiles;
    private final TileLayer owner;

    public TileCanvas(TileLayer source) {
        this.owner = source;
    }


    public final void update(MapViewport viewport) {
        GfxImage oldImage;
        MidpGfx  oldGraphics;

        synchronized (this) {
            MapViewport vp = viewport;
            int         right  = 0;
            int         bottom = 0;

            right  = vp.maxTileX - vp.minTileX + 1;
            bottom = vp.maxTileY - vp.minTileY + 1;

            // The buffer is created only once here; later size changes go through the swap
            // branches below.
            if (buffer == null) {
                buffer = GfxModule.createBlankImage( right * vp.tileSize, bottom * vp.tileSize);
                bufferGraphics = buffer.getGraphics();
            }

            // if the zoom level changes
            // clear the canvas and
            // reinitialize the tracking tile array
            if (version != vp.zoomLevel || tiles == null) {
                // The whole buffer is cleared with colour 0xff000000, and the grid is resized to
                // the larger of the old and new spans, so every record from the old zoom is lost.
                bufferGraphics.setColor(0xff000000);
                bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());

                tiles = new QueueItem[Math.max(maxX - minX, vp.maxTileX - vp.minTileX) + 1][Math.max(maxY - minY, vp.maxTileY - vp.minTileY) + 1];
            }

            // if our canvas is smaller we need to make it bigger
            if (tilesWide < right || tilesHigh < bottom) {
                // Growth branch: the owner's spare image is made exactly the size of the new
                // range, cleared, and given the old buffer's pixels at its tile offset; if the old
                // minX is 10 and the new minTileX is 9, the old contents land at x = 128.
                System.out.println("bad width or height!");
                int neededWidth = right * vp.tileSize;
                int neededHeight = bottom * vp.tileSize;
                // do we need to reinitialize the canvas?
                if (TileLayer.getCanvasImage(owner) == null || TileLayer.getCanvasImage(owner).getWidth() != neededWidth ||
                                TileLayer.getCanvasImage(owner).getHeight() != neededHeight) {
                    TileLayer.setCanvasImage(owner, GfxModule.createBlankImage(neededWidth, neededHeight));
                    TileLayer.setCanvasGraphics(owner, TileLayer.getCanvasImage(owner).getGraphics());
                }
                // prepare it as a buffer
                TileLayer.getCanvasGraphics(owner).setColor(0xff000000);
                TileLayer.getCanvasGraphics(owner).fillRect(0, 0, TileLayer.getCanvasImage(owner).getWidth(), TileLayer.getCanvasImage(owner).getHeight());

                // draw the contents of the current canvas
                // store off a handle to the new canvas
                TileLayer.getCanvasGraphics(owner).drawImage(buffer, ((minX - vp.minTileX) << 7), ((minY - vp.minTileY) << 7), Graphics.TOP | Graphics.LEFT);
                // The old buffer is held so it can be handed back to the owner as the next spare.
                oldImage = buffer;
                oldGraphics = bufferGraphics;
                // swap old and new
                synchronized (this) {
                    // store off the new size
                    tilesWide = right;
                    tilesHigh = bottom;

                    buffer = TileLayer.getCanvasImage(owner);
                    bufferGraphics = TileLayer.getCanvasGraphics(owner);

                    // get the new saved tiles
                    tiles = createTiles(vp.minTileX, vp.minTileY, tilesWide, tilesHigh);

                    minX  = vp.minTileX;
                    minY  = vp.minTileY;
                    maxX  = vp.maxTileX;
                    maxY  = vp.maxTileY;

                    // assign new values since we increased the size
                    tilesWide = right;
                    tilesHigh = bottom;
                }
                // The old buffer and its graphics become the spare for the next swap.
                TileLayer.setCanvasImage(owner, oldImage);
                TileLayer.setCanvasGraphics(owner, oldGraphics);
            }

            // if the viewport has moved
            //  create a new range of tiles to display
            if (minX != vp.minTileX || minY != vp.minTileY) {

                int width = right * vp.tileSize;
                int height = bottom * vp.tileSize;

                // do we need to reinitialize the canvas?
                if (TileLayer.getCanvasImage(owner) == null || TileLayer.getCanvasImage(owner).getWidth() < width ||
                        TileLayer.getCanvasImage(owner).getHeight() < height) {
                    TileLayer.setCanvasImage(owner, GfxModule.createBlankImage(width, height));
                    TileLayer.setCanvasGraphics(owner, TileLayer.getCanvasImage(owner).getGraphics());
                } else {
                    // prepare it as a buffer
                    TileLayer.getCanvasGraphics(owner).setColor(0xff000000);
                    TileLayer.getCanvasGraphics(owner).fillRect(0, 0, TileLayer.getCanvasImage(owner).getWidth(), TileLayer.getCanvasImage(owner).getHeight());
                }
                // The size in tiles comes from the spare image actually in use, so it can exceed
                // the viewport range when a larger spare was kept.
                int useableWidth  = TileLayer.getCanvasImage(owner).getWidth()/128;
                int useableHeight = TileLayer.getCanvasImage(owner).getHeight()/128;

                // draw the contents of the current canvas
                // store off a handle to the new canvas
                    TileLayer.getCanvasGraphics(owner).drawImage(buffer, (minX - vp.minTileX) << 7, (minY - vp.minTileY)<< 7, Graphics.TOP | Graphics.LEFT);
                    oldImage  = buffer;
                    oldGraphics = bufferGraphics;
                    // swap old and new
            
                synchronized (this) {
                    tilesWide = useableWidth;
                    tilesHigh = useableHeight;

                    // swap them!
                    buffer = TileLayer.getCanvasImage(owner);
                    bufferGraphics = TileLayer.getCanvasGraphics(owner);
                }
                TileLayer.setCanvasImage(owner, oldImage);
                TileLayer.setCanvasGraphics(owner, oldGraphics);
                // The grid is rebuilt before the range fields change, so tiles still in view keep
                // their records, as in the growth branch.
                tiles = createTiles(vp.minTileX, vp.minTileY, tilesWide, tilesHigh);
            }

            // assign the new values
            version = vp.zoomLevel;

            minX    = vp.minTileX;
            minY    = vp.minTileY;
            maxX    = vp.maxTileX;
            maxY    = vp.maxTileY;
        }
    }

    public final void putTile(int x, int y, int zoomValue, QueueItem tile, GfxImage image) {

        // Calls for another zoom or for a tile outside the grid are dropped, and nothing is drawn.
        boolean outside = zoomValue != version || x < minX || x > maxX || y < minY || y > maxY;

        if (outside)
            return;

        int mx = x - minX;
        int my = y - minY;

        QueueItem tileCheck = getTile(x, y, zoomValue);
        // The cell is redrawn when no record exists, when the tile is marked done, or when its
        // dirty flag, visited flag or path reference differs from the stored record's.
        if (tileCheck == null || tile.isDone() || tileCheck.isDirty() != tile.isDirty() ||
            tileCheck.isVisited() != tile.isVisited() || tileCheck.getPath() != tile.getPath()) {

            // Example: x = 12 with minX = 10 puts the image at x = 256; with no image the
            // 128-pixel cell is filled with colour 0xff000000.
            if (image != null) {
                bufferGraphics.drawImage(image, (mx << 7), (my << 7), Graphics.TOP | Graphics.LEFT);
            } else {
                bufferGraphics.setColor(0xff000000);
                bufferGraphics.fillRect((mx << 7), (my << 7), 128, 128);
            }

            // Clearing done means a later putTile with this same object draws nothing until
            // something marks it done again.
            tile.setDone(false);
            tiles[(x - minX)][(y - minY)] = tile;
        }
    }

    /**
     * Looks each cell up through getTile with the current version and range; a cell outside that
     * range gets null.
     */
    private QueueItem[][] createTiles(int x, int y, int width, int height) {

        QueueItem[][] tiles = new QueueItem[width][height];

        for (int n = 0; n < height; n++) {
            for (int i = 0; i < width; i++) {
                tiles[i][n] = getTile(x + (i), y + (n), version);
            }
        }

        return tiles;
    }

    public final QueueItem getTile(int x, int y, int zoomValue) {
        // Returns null for another zoom or for a position outside the grid, which callers treat as
        // a tile not yet drawn.
        boolean invalid = version != zoomValue || x < minX || x > maxX || y < minY || y > maxY;
        QueueItem tile = null;
        if (!invalid) {
            tile = tiles[x - minX][y - minY];
        }
        return tile;
    }

    public final void draw(MidpGfx graphics, MapViewport viewport) {
        final long start = System.currentTimeMillis();
        final long first;

        // lock the image while we draw it
        synchronized (this) {
            // first measures the wait for the lock and total adds the blit itself; both are logged
            // on every draw.
            first = System.currentTimeMillis() - start;
            // Example: minX = 10, viewLeft = 1300 and boundsLeft = 0 place the buffer at x = 1280
            // - 1300 = -20.
            if (buffer != null)
                graphics.drawImage(buffer, viewport.boundsLeft + ((minX << 7) - viewport.viewLeft), viewport.boundsTop + ((minY << 7) - viewport.viewTop), Graphics.TOP | Graphics.LEFT);
        }
        final long total = System.currentTimeMillis() - start;
        Logger.getInstance().info("blit: " + first + "/" + total);
    }

    /**
     * These static accessors let TileLayer read the grid origin and the buffer when it draws the
     * path onto a cell.
     */
    static int getMinX(TileCanvas source) {
        return source.minX;
    }

    static int getMinY(TileCanvas source) {
        return source.minY;
    }

    static GfxImage getBuffer(TileCanvas source) {
        return source.buffer;
    }
}
