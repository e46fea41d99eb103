/*
 * Keeps an off-screen bitmap holding the 128-pixel tiles of a rectangular tile range at one zoom,
 * plus a TileImage grid for that range. update re-fits the range to each viewport, clearing on
 * zoom change and copying still-visible pixels into a bitmap borrowed from the owning
 * MapTileRenderer, whose old bitmap is handed back as the spare; putTile paints arriving tiles and
 * blit draws the whole bitmap. update and blit lock this object, so blit never sees a half-swapped
 * image.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;

final class TileCanvas {

    /**
     * Lends its image and canvas as the spare buffer that update swaps with this one.
     */
    private final MapTileRenderer owner;
    private int minX;
    private int minY;

    /**
     * Indexed [tileX - minX][tileY - minY] and valid only for zoomLevel.
     */
    private TileImage[][] tiles;

    private Bitmap image;
    private Graphics2 canvas;

    private int zoomLevel;
    private int maxX;
    private int maxY;
    /**
     * Bitmap size in tiles, which can exceed the viewport's tile span after a scroll.
     */
    private int tilesWide;
    private int tilesHigh;

    public TileCanvas(MapTileRenderer owner) {
        this.owner = owner;
    }

    public final void update(TileViewport viewport) {
        int columnCount;
        int rowCount;
        int requiredWidth;
        int requiredHeight;
        int expandedColumns;
        int expandedRows;
        Bitmap retiredImage;
        Graphics2 retiredCanvas;

        synchronized (this) {
            // Tile spans are inclusive: tiles 3 through 5 give 3 columns.
            columnCount = viewport.lastTileX - viewport.firstTileX + 1;
            rowCount = viewport.lastTileY - viewport.firstTileY + 1;

            if (image == null) {
                image = ImageLoader.createImage(columnCount * viewport.tileSize, rowCount * viewport.tileSize);
                canvas = image.getGraphics();
            }

            // A new zoom makes every cached pixel and tile stale, so the bitmap is painted black
            // and the grid recreated empty.
            if (zoomLevel != viewport.zoomLevel || tiles == null) {
                canvas.setColor(-16777216);
                canvas.fillRect(0, 0, image.getWidth(), image.getHeight());
                tiles = new TileImage[Math.max(maxX - minX, viewport.lastTileX - viewport.firstTileX) + 1][Math.max(maxY - minY, viewport.lastTileY - viewport.firstTileY) + 1];
            }

            // The buffer is smaller than the viewport: the owner's image is sized to fit, old
            // pixels are copied shifted by the tile offset times 128 (minX 10 and firstTileX 9 put
            // them 128 pixels right), and the two bitmaps trade places.
            if (tilesWide < columnCount || tilesHigh < rowCount) {
                System.out.println("bad width or height!");

                requiredWidth = columnCount * viewport.tileSize;
                requiredHeight = rowCount * viewport.tileSize;

                if (MapTileRenderer.getImage(owner) == null || MapTileRenderer.getImage(owner).getWidth() != requiredWidth || MapTileRenderer.getImage(owner).getHeight() != requiredHeight) {
                    MapTileRenderer.setImage(owner, ImageLoader.createImage(requiredWidth, requiredHeight));
                    MapTileRenderer.setCanvas(owner, MapTileRenderer.getImage(owner).getGraphics());
                }

                MapTileRenderer.getCanvas(owner).setColor(-16777216);
                MapTileRenderer.getCanvas(owner).fillRect(0, 0, MapTileRenderer.getImage(owner).getWidth(), MapTileRenderer.getImage(owner).getHeight());
                MapTileRenderer.getCanvas(owner).drawImage(image, minX - viewport.firstTileX << 7, minY - viewport.firstTileY << 7, 20);

                retiredImage = image;
                retiredCanvas = canvas;

                synchronized (this) {
                    tilesWide = columnCount;
                    tilesHigh = rowCount;
                    image = MapTileRenderer.getImage(owner);
                    canvas = MapTileRenderer.getCanvas(owner);
                    // loadTiles runs before minX and minY change, so getTile still maps old
                    // coordinates and carried-over tiles stay in the grid.
                    tiles = loadTiles(viewport.firstTileX, viewport.firstTileY, tilesWide, tilesHigh);
                    minX = viewport.firstTileX;
                    minY = viewport.firstTileY;
                    maxX = viewport.lastTileX;
                    maxY = viewport.lastTileY;
                    tilesWide = columnCount;
                    tilesHigh = rowCount;
                }

                MapTileRenderer.setImage(owner, retiredImage);
                MapTileRenderer.setCanvas(owner, retiredCanvas);
            }

            // The viewport scrolled: the owner's image is reused when large enough, otherwise
            // replaced, then old content is copied at its new offset and the bitmaps swap.
            if (minX != viewport.firstTileX || minY != viewport.firstTileY) {
                requiredWidth = columnCount * viewport.tileSize;
                requiredHeight = rowCount * viewport.tileSize;

                if (MapTileRenderer.getImage(owner) == null || MapTileRenderer.getImage(owner).getWidth() < requiredWidth || MapTileRenderer.getImage(owner).getHeight() < requiredHeight) {
                    MapTileRenderer.setImage(owner, ImageLoader.createImage(requiredWidth, requiredHeight));
                    MapTileRenderer.setCanvas(owner, MapTileRenderer.getImage(owner).getGraphics());
                } else {
                    MapTileRenderer.getCanvas(owner).setColor(-16777216);
                    MapTileRenderer.getCanvas(owner).fillRect(0, 0, MapTileRenderer.getImage(owner).getWidth(), MapTileRenderer.getImage(owner).getHeight());
                }

                // Tile counts come from the real bitmap size at 128 pixels per tile, so a larger
                // reused image widens the grid beyond columnCount.
                expandedColumns = MapTileRenderer.getImage(owner).getWidth() / 128;
                expandedRows = MapTileRenderer.getImage(owner).getHeight() / 128;

                MapTileRenderer.getCanvas(owner).drawImage(image, minX - viewport.firstTileX << 7, minY - viewport.firstTileY << 7, 20);

                retiredImage = image;
                retiredCanvas = canvas;

                synchronized (this) {
                    tilesWide = expandedColumns;
                    tilesHigh = expandedRows;
                    image = MapTileRenderer.getImage(owner);
                    canvas = MapTileRenderer.getCanvas(owner);
                }

                MapTileRenderer.setImage(owner, retiredImage);
                MapTileRenderer.setCanvas(owner, retiredCanvas);
                // The grid is again rebuilt before the range fields move, so surviving tiles are
                // looked up in the old range.
                tiles = loadTiles(viewport.firstTileX, viewport.firstTileY, tilesWide, tilesHigh);
            }

            // Each pass ends by recording the viewport's range, which putTile and getTile use to
            // reject out-of-range tiles.
            zoomLevel = viewport.zoomLevel;
            minX = viewport.firstTileX;
            minY = viewport.firstTileY;
            maxX = viewport.lastTileX;
            maxY = viewport.lastTileY;
        }
    }

    public final void putTile(int tileX, int tileY, int zoom, TileImage tile, Bitmap pixelImage) {
        // Tiles for another zoom or outside the range are dropped silently.
        if (zoom != zoomLevel || tileX < minX || tileX > maxX || tileY < minY || tileY > maxY) {
            return;
        }

        int offsetX = tileX - minX;
        int offsetY = tileY - minY;
        TileImage previous = getTile(tileX, tileY, zoom);

        // Redrawing is skipped when a tile is already stored, the new one is not loaded, and its
        // dirty and visible flags and pixels match the stored ones.
        if (previous != null && !TileImage.isLoaded(tile) && TileImage.isDirty(previous) == TileImage.isDirty(tile) && TileImage.isVisible(previous) == TileImage.isVisible(tile) && TileImage.getPixels(previous) == TileImage.getPixels(tile)) {
            return;
        }

        if (pixelImage != null) {
            canvas.drawImage(pixelImage, offsetX << 7, offsetY << 7, 20);
        } else {
            // Without pixels the 128-pixel cell is cleared to black so no stale tile shows
            // through.
            canvas.setColor(-16777216);
            canvas.fillRect(offsetX << 7, offsetY << 7, 128, 128);
        }

        TileImage.setLoaded(tile, false);
        tiles[tileX - minX][tileY - minY] = tile;
    }

    private TileImage[][] loadTiles(int firstTileX, int firstTileY, int tileColumns, int tileRows) {
        TileImage[][] tileArray = new TileImage[tileColumns][tileRows];

        for (int row = 0; row < tileRows; ++row) {
            for (int column = 0; column < tileColumns; ++column) {
                tileArray[column][row] = getTile(firstTileX + column, firstTileY + row, zoomLevel);
            }
        }

        return tileArray;
    }

    /**
     * Returns null for another zoom or coordinates outside minX..maxX, minY..maxY.
     */
    public final TileImage getTile(int tileX, int tileY, int zoom) {
        if (zoomLevel != zoom || tileX < minX || tileX > maxX || tileY < minY || tileY > maxY) {
            return null;
        }

        return tiles[tileX - minX][tileY - minY];
    }

    public final void blit(Graphics2 graphics, TileViewport viewport) {
        long start = System.currentTimeMillis();
        long imageReadyAt = 0L;
        long finishAt = 0L;

        synchronized (this) {
            imageReadyAt = System.currentTimeMillis() - start;

            if (image != null) {
                // Tile coordinates times 128 give world pixels; subtracting the view origin places
                // the bitmap on screen.
                graphics.drawImage(image, (minX << 7) - viewport.viewLeft, (minY << 7) - viewport.viewTop, 20);
            }
        }

        finishAt = System.currentTimeMillis() - start;
        Logger.getInstance().info(new StringBuffer().append("blit: ").append(imageReadyAt).append("/").append(finishAt).toString());
    }

    static int getMinX(TileCanvas canvas) {
        return canvas.minX;
    }

    static int getMinY(TileCanvas canvas) {
        return canvas.minY;
    }

    static Bitmap getImage(TileCanvas canvas) {
        return canvas.image;
    }
}
