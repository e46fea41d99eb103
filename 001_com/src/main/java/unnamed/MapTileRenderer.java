/*
 * Builds the map view from 128-pixel tiles kept on a TileCanvas and draws a route polyline over
 * each tile it newly places. renderTiles starts a new canvas when the cache scale rises and
 * collects every tile in the viewport, reusing tiles the canvas already holds. It then sorts them
 * and loads the missing bitmaps, queuing the coordinates of any the cache cannot supply. At the
 * end it hands all queued requests to the cache in one call. onViewChanged only blits the current
 * canvas. The static accessors let other classes read and set the image and graphics fields.
 */
package unnamed;

import java.util.Vector;

/**
 * Map rendering.
 * Renders the map tiles of a viewport and draws the route on top of them.
 */
public final class MapTileRenderer
{
    public MapTileRenderer(TileCache2 tileCache2) {
        m_mapCache = tileCache2;
        m_tileScratch = ImageLoader.createImage(128, 128);
        m_tileScratch.getGraphics();
    }


    public final void onViewChanged(Graphics2 g,
                                    TileViewport viewport)
    {
        TileCanvas canvas = m_tileCanvas;
        if (canvas != null) {
            canvas.blit(g, viewport);
        }
    }


    public final void renderTiles(int[] decodedGeometry,
                                  TileViewport viewport,
                                  boolean[] needReload)
    {
        // Only a rise in scale resets the canvas. If the scale goes from 3 to 5, the canvas is
        // rebuilt; if it then drops to 4, the canvas is kept and m_lastScale stays 5. m_lastScale
        // starts at 0, so the first positive scale replaces the canvas made by the constructor.
        int scale = m_mapCache.getScale();

        // A newer scale invalidates the tile canvas.
        if (scale > m_lastScale) {
            m_lastScale = scale;
            m_tileCanvas = null;
        }
        
        if (m_tileCanvas == null) {
            m_tileCanvas = new TileCanvas(this);
        }

        m_tileCanvas.update(viewport);

        int zoomLevel = viewport.zoomLevel;

        // The request list is emptied and rebuilt on every call.
        m_requests.setSize(0);

        // Collect the tiles of the viewport, reusing those the canvas already holds.
        TileCanvas canvas = m_tileCanvas;
        int minTileX = viewport.minTileX;
        int maxTileX = viewport.maxTileX;
        int minTileY = viewport.minTileY;
        int maxTileY = viewport.maxTileY;
        int centerX = viewport.centerX;
        int centerY = viewport.centerY;
        int tileZoom = viewport.zoomLevel;
        // The tile ranges include both ends. Tiles 2..4 by 5..6 give 3 × 2 = 6. The scratch array
        // only ever grows; entries beyond arrayIndex are left from earlier calls and are never
        // read.
        int tileCount = (maxTileX - minTileX + 1) * (maxTileY - minTileY + 1);
        TileImage[] source = m_tileArrayScratch;
        if (source.length < tileCount) {
            source = new TileImage[tileCount];
            m_tileArrayScratch = source;
        }

        int arrayIndex = 0;
        for (int tileX = minTileX; tileX <= maxTileX; ++tileX) {
            for (int tileY = minTileY; tileY <= maxTileY; ++tileY) {
                boolean changed = false;
                TileImage tile = canvas != null ? canvas.getTile(tileX, tileY, tileZoom) : null;
                if (tile == null) {
                    tile = new TileImage(this, tileZoom, tileX, tileY);
                    changed = true;
                }
                source[arrayIndex++] = tile;
                // This compares references, not contents. A tile drawn with a different route
                // array counts as changed even if the points are equal.
                if (TileImage.getPixels(tile) != decodedGeometry) {
                    changed = true;
                }
                // Squared distance of the tile center from the viewport center.
                if (changed) {
                    // A tile's centre in pixels is tile × 128 + 64. With tileX 3 the centre is
                    // 448, and with centerX 500, dx is 52. The sort key is dx² + dy².
                    int dx = centerX - ((tileX << 7) + 64);
                    int dy = centerY - ((tileY << 7) + 64);
                    TileImage.setDistance(tile, dx * dx + dy * dy);
                }
            }
        }

        ArraySorter.sort(source, 0, arrayIndex);

        int len = arrayIndex;
        for (int i = 0; i < len; ++i) {
            TileImage tile = source[i];
            if (tile != null) {
                boolean tileIsNew = false;
                boolean decodedMatches = false;


                // A tile with no route array counts as new. A tile holding another non-null array
                // gets decodedMatches set, meaning its route must be redrawn. A tile already
                // holding decodedGeometry gets neither flag.
                if (TileImage.getPixels(tile) != decodedGeometry) {
                    if (TileImage.getPixels(tile) == null) {
                        tileIsNew = true;
                    }
                    else {
                        decodedMatches = true;
                    }
                }

                // Work is done only for tiles that are new, need a route redraw or are not
                // visible, and only when needReload[0] is true. Otherwise nothing is loaded or
                // drawn.
                if (tileIsNew || decodedMatches || !TileImage.isVisible(tile)) {
                    if (needReload[0]) {
                        Bitmap b = null;

                        // If a hidden tile's bitmap loads, the tile is treated as new so the route
                        // gets drawn on it. If the load fails, {x, y, zoom} is queued for the
                        // cache.
                        if (!TileImage.isVisible(tile)) {
                            b = loadTile(tile);
                            if (b != null) {
                                TileImage.setVisible(tile, true);
                                decodedMatches = false;
                                tileIsNew = true;
                            } else {
                                int[] nameAndScale = { 
                                    TileImage.getX(tile), TileImage.getY(tile), viewport.zoomLevel };
                                m_requests.addElement(nameAndScale);
                            }
                        }

                        // When the route changed, the bitmap is reloaded. If that fails, the tile
                        // is queued and hidden. In both cases the route is redrawn.
                        if (decodedMatches) {
                            b = loadTile(tile);
                            if (b != null) {
                                TileImage.setVisible(tile, true);
                            } else {
                                int[] nameAndScale = { TileImage.getX(tile), 
                                                       TileImage.getY(tile), 
                                                       viewport.zoomLevel };
                                m_requests.addElement(nameAndScale);                        
                                TileImage.setVisible(tile, false);
                            }
                            tileIsNew = true;
                        }

                        // Draw the route on top
                        if (tileIsNew) {
                            // Route points are shifted right by 24 minus the zoom. At zoom 16 the
                            // shift is 8, so coordinates are divided by 256.
                            int log_scale = ( 24 - viewport.zoomLevel );
                            m_tileCanvas.putTile(TileImage.getX(tile), TileImage.getY(tile), 
                                                 zoomLevel, tile, b);
                            
                            // The minimum tile is shifted by 128 pixels after it is negated. With
                            // minX 10 and tileX 12, xDisp is -1280 and x is 256, the tile's pixel
                            // offset in the canvas image.
                            int xDisp = -TileCanvas.getMinX(m_tileCanvas) << 7;
                            int yDisp = -TileCanvas.getMinY(m_tileCanvas) << 7;

                            int x = ((TileImage.getX(tile) - TileCanvas.getMinX(m_tileCanvas)) << 7 );
                            int y = ((TileImage.getY(tile) - TileCanvas.getMinY(m_tileCanvas)) << 7 );
                            
                            MapTileRenderer.renderTile(TileCanvas.getImage(m_tileCanvas), log_scale, y, x, yDisp, xDisp, decodedGeometry);
                            // The array is recorded so that a later call with the same array skips
                            // redrawing this tile.
                            TileImage.setPixels(tile, decodedGeometry);
                        }

                        // The image is null when no data could be loaded for the tile.
                        m_tileCanvas.putTile(TileImage.getX(tile), TileImage.getY(tile), zoomLevel, tile, b);
                    }
                }
            }
        }
        
        // The cache is called even when no tile was queued.
        m_mapCache.requestTiles(m_requests);
    }


    /**
     * Asks the cache for the tile's coordinates and id. On a hit, the tile is marked visible,
     * clean and loaded. On a miss, the tile is left unchanged and null is returned.
     */
    private Bitmap loadTile(TileImage tile) {
        Bitmap b = m_mapCache.getTile(TileImage.getX(tile), TileImage.getY(tile), TileImage.getId(tile), true);
        if (b != null) {
            TileImage.setVisible(tile, true);
            TileImage.clearDirty(tile,false);
            TileImage.setLoaded(tile, true);
        }
        return b;
    }

    /**
     * Draws the route as interleaved x,y pairs. The first pass uses width 6 in colour 2 and the
     * second width 3 in colour 1, giving an outlined line. At least one pair is needed, because
     * the first pair is read before each loop. A trailing odd value is ignored.
     */
    private static Bitmap renderTile(Bitmap mapBitmap, int drawScale, int y, int x, 
                                     int yDisp, int xDisp, int [] points )
    {
        int height = 128;
        int width = 128;
        
        // Segments are kept when they come within 3 pixels of the tile.
        int origin_x = x - 3;
        int origin_y = y - 3;
        int max_x = x + width + 3;
        int max_y = y + height + 3;
        
        Bitmap tmpMapTile;
        
        if (points != null) {
            
            // A mutable bitmap, as the tile canvas image is, comes back itself, so the route is
            // drawn on it; only an immutable one would be copied first.
            tmpMapTile = FontUtil.copyBitmap(mapBitmap);
            Graphics2 g = tmpMapTile.getGraphics();
            
            g.setClip(x, y, width, height); 
            
            int max = points.length >>1;
            // wide lines first, then the narrow lines on top
            g.setColor(ThemeColors.getColor(true, 2));
            
            // Each point is shifted by drawScale and then moved by the displacement. A segment is
            // skipped when both its ends lie past the same side of the tile widened by 3 pixels,
            // or when it has zero length. For a tile at x 256 (kept range 253 to 387), a segment
            // from 100 to 200 is skipped.
            int x1 = (points[0]>>drawScale)+xDisp;
            int y1 = (points[1]>>drawScale)+yDisp;
            int x2;
            int y2;
            for(int j=1;j<max;j++) {
                x2 = (points[j<<1]>>drawScale)+xDisp;
                y2 = (points[(j<<1)+1]>>drawScale)+yDisp;
                if((x1<origin_x && x2<origin_x) || (x1>max_x && x2>max_x) ||
                        (y1<origin_y && y2<origin_y) || ( y1>max_y && y2>max_y) ||
                        (x1==x2 && y1==y2))    {
                    // nothing to draw
                } else {
                    
                    g.drawLine(x1, y1, x2, y2, 6);
                }
                x1 = x2;
                y1 = y2;
            }
            
            g.setColor(ThemeColors.getColor(true, 1));
            x1 = (points[0]>>drawScale) + xDisp;
            y1 = (points[1]>>drawScale) + yDisp;
            for(int j=1;j<max;j++) {
                x2 = ( points[(j<<1)] >> drawScale ) + xDisp;
                y2 = ( points[(j<<1)+1]>>drawScale) + yDisp;
                if( ( x1 < origin_x && x2< origin_x)|| (x1 > max_x && x2 > max_x) ||
                        ( y1 < origin_y && y2 < origin_y)|| ( y1 > max_y && y2 > max_y) || 
                        ( x1 == x2 && y1 == y2 ) ) 
                {
                } 
                else 
                {
                    g.drawLine(x1,y1,x2,y2, 3);
                }
                x1 = x2;
                y1 = y2;
            }                  
            // The clip is restored to the whole bitmap, so later drawing on the shared canvas
            // image is not limited to this tile.
            g.setClip(0, 0, tmpMapTile.getWidth(), tmpMapTile.getHeight());
            return tmpMapTile;
        }
        return null;
    }



    static Bitmap getImage(MapTileRenderer renderer) {
        return renderer.m_image;
    }

    static Bitmap setImage(MapTileRenderer renderer, Bitmap image) {
        return renderer.m_image = image;
    }

    static Graphics2 setGraphics(MapTileRenderer renderer, Graphics2 g) {
        return renderer.m_graphics = g;
    }

    static Graphics2 getGraphics(MapTileRenderer renderer) {
        return renderer.m_graphics;
    }


    private TileCanvas m_tileCanvas = new TileCanvas(this);
    private Bitmap m_image;
    private Graphics2 m_graphics;
    private Bitmap m_tileScratch;
    private int m_lastScale;
    private TileCache2 m_mapCache;
    /**
     * Holds {x, y, zoom} arrays for tiles the cache could not supply during the current
     * renderTiles call.
     */
    private Vector m_requests = new Vector();

    // Tiles of the current viewport, sorted by distance from its center.
    private TileImage[] m_tileArrayScratch = new TileImage[0];

}
