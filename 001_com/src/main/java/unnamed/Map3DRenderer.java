/*
 * Draws map tiles flat or in tilted perspective using 16.16 fixed-point math. updateView derives a
 * camera from zoom, tilt, heading and rotation mode, and multiplies it with a perspective
 * projection into viewMatrix. It also records in visibleTileMask which tile bounds the visible
 * ground area touches. paint calls updateView and then walks the tiles in Drawable.drawOrder. For
 * each tile, paintPolygons keeps the links whose mask meets visibleTileMask, projects their vertex
 * strips and fills the triangles, either one at a time or merged into polygons. transformVertices
 * and unprojectPoints map points to the screen and back with the same matrix. The static buffers
 * are shared by every instance, and resetAll must run before a polygon-mode paint.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;

public final class Map3DRenderer extends MapOverlay2 {
    /**
     * Copied from MpmClasses.usePolygons by resetAll; when true, triangles are merged through
     * polygonMerger and filled as polygons instead of one fillTriangle per triangle.
     */
    private static boolean usePolygons;
    private Matrix4 viewMatrix;
    private static int[] tmpVertex = new int[4];
    private static boolean initialized = false;

    // Polygon buffers; the buffer at index n holds n entries.
    private static int[][] polygonVertexBuffers = null;
    private static int[][] polygonIndexBuffers = null;
    /**
     * Collects consecutive triangles; addSegment's return value selects the buffer pair to export
     * into, and the chain is reset after each export.
     */
    private static BoundedChain polygonMerger = null;

    /**
     * Set by resetAll: maxZoomScale is 65/100 (0.65) and perspectiveScale is 160/100 (1.6) as
     * 16.16 values; both stay zero until resetAll runs.
     */
    private static int maxZoomScale, perspectiveScale;
    // Strip buffers; growArrays doubles them when they are full.
    private static int[][] intVertexStrips = new int[1024][];
    private static short[][] shortVertexStrips = new short[1024][];
    private static int[] stripOffsets = new int[1024];
    private static int[] stripLengths = new int[1024];

    private ProjectionMatrix projectionHelper;
    /**
     * Ground area the camera sees, rebuilt by every updateView; the side triangles stay null
     * except in rotation mode 9.
     */
    private RotatedRect orientedBox;
    private Triangle triangleLeft;
    private Triangle triangleRight;

    /**
     * Loads the global settings into the static state; the polygon merger and its buffers are
     * allocated only here, so this must precede a polygon-mode paint.
     */
    public static void resetAll() {
        maxZoomScale = FixedMath.divideFixed(4259840, 6553600);
        perspectiveScale = FixedMath.divideFixed(10485760, 6553600);

        usePolygons = MpmClasses.usePolygons;
        Logger.getInstance().info("usePolygonsFor3D: " + usePolygons);
        if (usePolygons) {
            // Buffer n has exactly n entries, for n from 0 to 99, so an export picks the pair
            // whose length equals mergeIndex.
            polygonVertexBuffers = new int[100][];
            polygonIndexBuffers = new int[100][];
            for (int i = 0; i < polygonVertexBuffers.length; i++) {
                polygonVertexBuffers[i] = new int[i];
                polygonIndexBuffers[i] = new int[i];
            }
            polygonMerger = new BoundedChain();
        }

        MapOverlay2.resetAll();
    }

    /**
     * The source must be a Map3DRenderer or the cast throws. With flag set the matrix object is
     * shared, but updateView assigns a new Matrix4 rather than changing it, so later updates on
     * either renderer leave the other alone.
     */
    protected final void copyFrom(Drawable source, boolean flag) {
        super.copyFrom(source, flag);

        // Share the view matrix when requested.

        Map3DRenderer other = (Map3DRenderer) source;
        if (flag) {
            viewMatrix = other.viewMatrix;
        }
    }

    protected final boolean configure(MapViewState e) {
        boolean hasChanged = super.configure(e);

        // Links the pairs 10/9, 12/11, 8/7 and 6/5 after the superclass has configured tileSource;
        // the result is only the superclass's change flag.
        Drawable.linkLayers(tileSource, 10, 9);
        Drawable.linkLayers(tileSource, 12, 11);

        Drawable.linkLayers(tileSource, 8, 7);
        Drawable.linkLayers(tileSource, 6, 5);

        return hasChanged;
    }

    /**
     * transformVertices and unprojectPoints dereference viewMatrix, so after this they need
     * updateView first; paint runs updateView itself.
     */
    protected final void reset() {
        super.reset();
        viewMatrix = null;
    }

    protected final void paint(Graphics2 g1, Bitmap bitmap, MapViewState e) {
        viewWidth = g1.getWidth();
        viewHeight = g1.getHeight();

        // Draw the loading sign.
        if (mapData == null) {
            g1.setColor(ThemeColors.getColor(e.isDaytimeColorMode(), 0));
            g1.fillRect(0, 0, viewWidth, viewHeight);
            return;
        }

        try
        {
            updateView(e);

            // Clear the canvas from any previous rendering on it.
            g1.setColor(ThemeColors.getColor(e.isDaytimeColorMode(), 0));
            g1.fillRect(0, 0, viewWidth, viewHeight);

            System.currentTimeMillis();

            // Put this matrix on the stack instead of copying it every time.
            int matrix[] = new int[16];
            this.viewMatrix.copyTo(matrix);

            // Get the bit masks of the links.
            long linkMasks[] = tileSource.getTileMasks();

            // Draw all the polygons and lines, in the configured draw order.
            // The overlay is drawn once, before the first tile with an id above 14.
            boolean hasDrawn = false;

            int drawOrder[] = Drawable.drawOrder;
            for (int i = 0; i < drawOrder.length; i++) {
                final RouteTileData tile;
                if ((tile = tileSource.getTile(drawOrder[i])) != null) {

                    short tileId = tile.getTileId();
                    int rotationMode = e.getRotationMode();

                    // Tile -2 is skipped in rotation mode 9; tile -1 is drawn only when showRoutes
                    // is set and the mode is not 9.
                    switch (tileId) {
                        case -2:
                            if (rotationMode == 9) {
                                continue;
                            }
                            break;
                        case -1:
                            if (!showRoutes){
                                continue; // don't draw, unless its in route view
                            }
                            if (rotationMode == 9) {
                                continue;
                            }
                            break;
                    }

                    // In view mode 2 this never fires, so the overlay is drawn after all tiles
                    // instead.
                    if ((!hasDrawn) && (tile.getTileId() > 14) && (e.getViewMode() != 2)) {
                        System.currentTimeMillis();
                        drawOverlay(g1, e, viewWidth, viewHeight);
                        hasDrawn = true;
                        System.currentTimeMillis();
                    }

                    // hasIntPolygons decides whether the tile's strips come from int polygons or
                    // from the short edge array.
                    if (Drawable.hasIntPolygons(tileId)) {
                        paintPolygons(g1, null, tile, linkMasks, matrix, e, true);
                    } else {
                        paintPolygons(g1, null, tile, linkMasks, matrix, e, false);
                    }
                }
            }

            // Draw the overlay if no tile triggered it.
            if (!hasDrawn) {
                System.currentTimeMillis();
                drawOverlay(g1, e, viewWidth, viewHeight);
                System.currentTimeMillis();
            }

            // Draw the POI label.
            System.currentTimeMillis();
            int poiPosition[] = e.getPoiPosition();

            if (!isHidden(poiPosition[0], poiPosition[1], e)) {
                Drawable.labelRenderer.drawLabel(g1, e.getPoiLabel(), poiPosition[0], poiPosition[1],
                        0, 0, e.isDaytimeColorMode(), this);
            }

            // Remember where the cursor marker goes.
            int cursorPosition[] = e.getCursorPosition();
            if (!isHidden(cursorPosition[0], cursorPosition[1], e)) {
                // The third entry keeps the cursor's heading except in rotation modes 9 and 3,
                // where it is zero.
                cursorMarker = new int[] {
                        cursorPosition[0],
                        cursorPosition[1],
                        e.getRotationMode() != 9 && e.getRotationMode() != 3 ? cursorPosition[2] : 0
                };
                return;
            } else {
                cursorMarker = null;
            }

        } catch (Exception ex) {
            // Any exception ends this frame early after logging, leaving what was drawn so far;
            // cursorMarker then keeps its previous value.
            ex.printStackTrace();
            Logger.getInstance().info("M3GMpmState paint: " + ex.getMessage() + " / " + ex.getClass().getName());
        }
    }

    /**
     * Doubles all four strip arrays together, copying the existing references; callers holding
     * local copies of the static fields must reload them, as paintPolygons does.
     */
    private static void growArrays() {

        // grow intVertexStrips
        int newLen = shortVertexStrips.length * 2;
        int[][] newIntStrips = new int[newLen][];
        System.arraycopy(intVertexStrips, 0, newIntStrips, 0, shortVertexStrips.length);
        intVertexStrips = newIntStrips;

        // grow stripOffsets
        int[] newOffsetStrips = new int[newLen];
        System.arraycopy(stripOffsets, 0, newOffsetStrips, 0, stripOffsets.length);
        stripOffsets = newOffsetStrips;

        // grow stripLengths
        int[] newLengthsStrips = new int[newLen];
        System.arraycopy(stripLengths, 0, newLengthsStrips, 0, stripLengths.length);
        stripLengths = newLengthsStrips;

        // grow shortVertexStrips
        short[][] newShortStrips = new short[newLen][];
        System.arraycopy(shortVertexStrips, 0, newShortStrips, 0, shortVertexStrips.length);
        shortVertexStrips = newShortStrips;
    }

    /**
     * Draws one tile in two passes: it gathers the strips of visible links into the static strip
     * arrays, then projects each strip and treats every vertex from the third on as a triangle
     * with the two before it. A non-null sink receives merged polygons instead of g1; paint passes
     * null.
     */
    private void paintPolygons(Graphics2 g1, PolygonCanvas sink, RouteTileData tile, long linkMasks[], int matrix[],
                               MapViewState e, boolean useIntPolys) {

        short tileId = tile.getTileId();

        g1.setColor(Drawable.getTileColor(e.isDaytimeColorMode(), tileId));
        if (sink != null) {
            sink.setColor(Drawable.getTileColor(e.isDaytimeColorMode(), tileId));
        }

        // Get the rest of the information from the tile.

        int[][][] polygons = tile.getTileIndex();

        // One vertex count per link; in short mode each link's x,y pairs follow the previous
        // link's inside edgeVertices.
        short vertexCounts[] = tile.getNodeIds();
        int count = polygons.length;

        short edgeVertices[] = tile.getEdgeIds();
        int vertexOffset = 0;
        // A null linkIds array keeps every link regardless of the masks.
        short linkIds[] = tile.getLinkIds();

        if (useIntPolys) {
            loadIntPolygons(tileSource, tileId, visibleTileMask);
        }

        // collect strips where the corresponding link has a set bit
        // in the visible tile mask
        int[][] intVertexStrips = Map3DRenderer.intVertexStrips;
        // Local copies of the static arrays for the loops; growArrays replaces the static arrays,
        // so these are reloaded after each growth.
        short[][] shortVertexStrips = Map3DRenderer.shortVertexStrips;
        int[] stripOffsets = Map3DRenderer.stripOffsets;
        int[] stripLengths = Map3DRenderer.stripLengths;

        int stripCount = 0;
        for (int i = 0; i < count; i++) {
            // linkMasks is indexed by link id; a link is kept when its mask shares any bit with
            // visibleTileMask, e.g. 0b0110 & 0b0010.
            if ((linkIds == null) || ((linkMasks[linkIds[i]] & visibleTileMask) != 0L)) {
                if (useIntPolys) {
                    int[][] polys;
                    if ((polys = polygons[i]) != null) {

                        int polysLength = polys.length;
                        for (int n = 0; n < polysLength; n++) {
                            if (stripCount == intVertexStrips.length) {
                                // extend arrays
                                growArrays();

                                // reset references
                                intVertexStrips = Map3DRenderer.intVertexStrips;
                                shortVertexStrips = Map3DRenderer.shortVertexStrips;
                                stripOffsets = Map3DRenderer.stripOffsets;
                                stripLengths = Map3DRenderer.stripLengths;
                            }

                            int[] poly = polys[n];
                            intVertexStrips[stripCount] = poly;
                            stripOffsets[stripCount] = 0;
                            // An int strip holds x,y pairs from index 0, so a 10-entry array is 5
                            // vertices, giving 3 triangles.
                            stripLengths[stripCount] = poly.length >> 1;

                            stripCount++;
                        }
                    }
                } else {
                    if (stripCount == shortVertexStrips.length) {
                        // extend arrays
                        growArrays();

                        // reset references
                        intVertexStrips = Map3DRenderer.intVertexStrips;
                        shortVertexStrips = Map3DRenderer.shortVertexStrips;
                        stripOffsets = Map3DRenderer.stripOffsets;
                        stripLengths = Map3DRenderer.stripLengths;
                    }

                    shortVertexStrips[stripCount] = edgeVertices;
                    stripOffsets[stripCount] = vertexOffset;
                    stripLengths[stripCount] = vertexCounts[i];
                    stripCount++;
                }
            }

            // The offset advances for every link, kept or not, by two shorts per vertex: counts 3
            // and 4 put the second link at offset 6 and the third at 14.
            vertexOffset += vertexCounts[i] << 1;
        }

        // Move these definitions outside the loop for performance reasons.
        int screenHeight = g1.getHeight();
        int screenWidth = g1.getWidth();
        long scaleX = viewWidth << 16;
        long scaleY = viewHeight << 16;
        // Margin of defaultDelay pixels around the view; outside tile -1, a triangle with any
        // vertex on or past it is dropped.
        int minX = -MapOverlay2.defaultDelay;
        int maxX = viewWidth + MapOverlay2.defaultDelay;
        int minY = -MapOverlay2.defaultDelay;
        int maxY = viewHeight + MapOverlay2.defaultDelay;
        int mergeIndex = 0;
        // Clip-space and screen values of the previous two vertices, index 0 being the older; the
        // first two vertices of each strip refresh them before any triangle reads them.
        long cx0 = 0L;
        long cy0 = 0L;
        long cw0 = 0L;
        int x0 = 0;
        int y0 = 0;
        long cx1 = 0L;
        long cy1 = 0L;
        long cw1 = 0L;
        int x1 = 0;
        int y1 = 0;
        // Only the x, y and w rows are needed, and input z is zero, so column 2 is skipped. A
        // 16.16 entry times a 16.16 coordinate has 32 fraction bits, so the translation terms (w =
        // 1.0) are pre-shifted by 16 before the sum returns to 16.16.
        long m00 = matrix[0];
        long m01 = matrix[1];
        long m03 = (long) matrix[3] << 16;
        long m10 = matrix[4];
        long m11 = matrix[5];
        long m13 = (long) matrix[7] << 16;
        long m30 = matrix[12];
        long m31 = matrix[13];
        long m33 = (long) matrix[15] << 16;

        // Draw all the polygons and lines, according to the order in which it
        // was defined.
        for (int stripIndex = 0; stripIndex < stripCount; stripIndex++) {

            /* Get the current strip. */
            int verticeOffset = stripOffsets[stripIndex];
            int intVertices[] = null;
            short shortVertices[] = null;

            if (useIntPolys) {
                intVertices = intVertexStrips[stripIndex];
            } else {
                shortVertices = shortVertexStrips[stripIndex];
            }

            int verticesInStrip = stripLengths[stripIndex];
            for (int vertexIndex = 0; vertexIndex < verticesInStrip; vertexIndex++) {
                long vx;
                long vy;
                if (intVertices != null) {
                    vx = intVertices[verticeOffset++];
                    vy = intVertices[verticeOffset++];
                } else {
                    // Short coordinates are whole units and become 16.16 here; int strip
                    // coordinates are used as already 16.16.
                    vx = shortVertices[verticeOffset++] << 16;
                    vy = shortVertices[verticeOffset++] << 16;
                }

                /* Apply the matrix */
                long cx2 = (int) (m00 * vx + m01 * vy + m03 >> 16);
                long cy2 = (int) (m10 * vx + m11 * vy + m13 >> 16);
                long cw2 = (int) (m30 * vx + m31 * vy + m33 >> 16);

                /* Apply perspective projection */
                long projected = (cx2 << 32) / cw2;
                // x/w arrives with 32 fraction bits; shifting to 16.16, adding 1.0 and halving
                // maps -1..1 to 0..1, and multiplying by the width gives pixels. cx2 = cw2 yields
                // the full width, cx2 = 0 the center.
                projected >>= 16;
                projected += 65536L;
                projected >>= 1;
                int x2 = (int) (projected * scaleX >> 32);
                projected = (cy2 << 32) / cw2;
                projected >>= 16;
                projected += 65536L;
                projected >>= 1;
                int y2 = viewHeight - (int) (projected * scaleY >> 32);

                if (vertexIndex >= 2) {
                    boolean addToPolygon = false;

                    // Triangles crossing the clip plane or leaving the screen margins are dropped.
                    // Tile id -1 skips these checks.
                    boolean validInClipView = true;
                    // A vertex with w at or below zero lies behind the camera, so its triangle is
                    // dropped.
                    if ((tileId != -1) && ((cw0 <= 0L) || (cw1 <= 0L) || (cw2 <= 0L))) {
                        validInClipView = false;
                    }
                    // The triangle passes this check if at least one vertex has x or y within
                    // -w..w.
                    if (tileId != -1 && !(((-cw0 <= cx0) && (cx0 <= cw0)) || ((-cw0 <= cy0) && (cy0 <= cw0)) ||
                            ((-cw1 <= cx1) && (cx1 <= cw1)) || ((-cw1 <= cy1) && (cy1 <= cw1)) ||
                            ((-cw2 <= cx2) && (cx2 <= cw2)) || ((-cw2 <= cy2) && (cy2 <= cw2)))) {
                        validInClipView = false;
                    }
                    if (tileId != -1 && ((x0 <= minX) || (x0 >= maxX) || (y0 <= minY) || (y0 >= maxY)
                            || (x1 <= minX) || (x1 >= maxX) || (y1 <= minY) || (y1 >= maxY)
                            || (x2 <= minX) || (x2 >= maxX) || (y2 <= minY) || (y2 >= maxY))) {
                        validInClipView = false;
                    }

                    // Also skipped: triangles with two coincident screen points, and triangles
                    // lying wholly left of, above, right of or below the screen.
                    final boolean skipDrawing =
                            !validInClipView ||
                                    ((x0 == x1) && (y0 == y1)) ||
                                    ((x1 == x2) && (y1 == y2)) ||
                                    ((x0 == x2) && (y0 == y2)) ||
                                    (((x0 < 0) && (x1 < 0) && (x2 < 0)) || ((y0 < 0) && (y1 < 0) && (y2 < 0)) ||
                                            ((x0 > screenWidth) && (x1 > screenWidth) && (x2 > screenWidth))
                                            || ((y0 > screenHeight) && (y1 > screenHeight) && (y2 > screenHeight)));

                    // calculate bounding box of polygon
                    long bbRight = x0;
                    if (x1 > bbRight) {
                        bbRight = x1;
                    }
                    if (x2 > bbRight) {
                        bbRight = x2;
                    }
                    long bbLeft = x0;
                    if (x1 < bbLeft) {
                        bbLeft = x1;
                    }
                    if (x2 < bbLeft) {
                        bbLeft = x2;
                    }
                    // bbTop ends as the largest y and bbBottom as the smallest, so bbTop -
                    // bbBottom is the height.
                    long bbTop = y0;
                    if (y1 > bbTop) {
                        bbTop = y1;
                    }
                    if (y2 > bbTop) {
                        bbTop = y2;
                    }
                    long bbBottom = y0;
                    if (y1 < bbBottom) {
                        bbBottom = y1;
                    }
                    if (y2 < bbBottom) {
                        bbBottom = y2;
                    }

                    // Draw the triangle of the current and last two points.
                    // Narrow, tall triangles of tiles 13 and 14 are left out.
                    if (!skipDrawing) {
                        // For tiles 13 and 14, triangles at most 5 pixels wide and at least 200
                        // tall are left out: 3 by 250 is skipped, 6 by 250 is drawn.
                        if ((tileId != 13 && tileId != 14) || bbRight - bbLeft > 5L || bbTop - bbBottom < 200L) {
                            if (usePolygons) {
                                // collect into polygon, will be drawn on polygon end
                                addToPolygon = true;
                            } else {
                                // draw immediately
                                g1.fillTriangle(x0, y0, x1, y1, x2, y2);
                            }
                        }
                    }

                    //  polygon is ended when a triangle is not added, or vertice buffer is exhausted
                    if (usePolygons) {
                        if (addToPolygon) {
                            // mergeIndex takes addSegment's return value, which later selects the
                            // buffer pair of that length for export.
                            mergeIndex = polygonMerger.addSegment(x0, y0, x1, y1, x2, y2);
                        }
                        // The merged polygon is flushed when a triangle was not added, ending the
                        // run, or when mergeIndex reaches 99, the largest buffer index.
                        if (mergeIndex > 0 && (!addToPolygon || mergeIndex >= polygonVertexBuffers.length - 1)) {
                            // export
                            int[] vertices = polygonVertexBuffers[mergeIndex];
                            int[] indices = polygonIndexBuffers[mergeIndex];

                            polygonMerger.exportSegments(vertices, indices);

                            // draw
                            if (sink != null) {
                                sink.fillPolygon(vertices, indices);
                            } else {
                                g1.fillPolygon(vertices, indices);
                            }

                            // reset
                            polygonMerger.reset();
                            mergeIndex = 0;
                        }
                    }
                }

                /* Advance to the next vertex. */
                x0 = x1;
                y0 = y1;
                cx0 = cx1;
                cy0 = cy1;
                cw0 = cw1;
                y1 = y2;
                x1 = x2;
                cx1 = cx2;
                cy1 = cy2;
                cw1 = cw2;
            }

            // Dump polygon.
            if (mergeIndex > 0) {
                // A strip's final run is flushed here, so merged polygons never join triangles
                // from two strips.
                int[] vertices = polygonVertexBuffers[mergeIndex];
                int[] indices = polygonIndexBuffers[mergeIndex];

                polygonMerger.exportSegments(vertices, indices);

                // draw
                if (sink != null) {
                    sink.fillPolygon(vertices, indices);
                } else {
                    g1.fillPolygon(vertices, indices);
                }

                // reset
                polygonMerger.reset();
                mergeIndex = 0;
            }
        }
    }

    /**
     * Computes the screen coordinates of the points (x,y). The result will be
     * stored in screenPoints.
     */
    public final void transformVertices(int points[], int screenPoints[]) {
        // Takes x,y pairs in whole units, so an odd trailing entry is ignored; screenPoints needs
        // 2 * count entries. Each point gets the full 4x4 transform with z = 0 and w = 1.0 and the
        // same screen mapping as paintPolygons.
        int count = points.length / 2;
        int vertex[] = Map3DRenderer.tmpVertex;
        int outIndex = 0;
        int inIndex = 0;
        long scaleX = viewWidth << 16;
        long scaleY = viewHeight << 16;
        for (int i = 0; i < count; i++) {
            vertex[0] = points[inIndex++] << 16;
            vertex[1] = points[inIndex++] << 16;
            vertex[2] = 0;
            vertex[3] = 65536;
            Matrix4 matrix = this.viewMatrix;
            int m[] = matrix.elements;
            // tmpVertex holds one vector, so this loop runs once; inputs are read into locals
            // first because each output row uses all four.
            int vectors = vertex.length >> 2;
            for (int j = 0; j < vectors; j++) {
                int base = j << 2;
                long vx = vertex[base++];
                long vy = vertex[base++];
                long vz = vertex[base++];
                long vw = vertex[base];
                vertex[j << 2] = (int) (m[0] * vx + m[1] * vy + m[2] * vz
                        + m[3] * vw >> 16);
                vertex[(j << 2) + 1] = (int) (m[4] * vx + m[5] * vy
                        + m[6] * vz
                        + m[7] * vw >> 16);
                vertex[(j << 2) + 2] = (int) (m[8] * vx + m[9] * vy
                        + m[10] * vz
                        + m[11] * vw >> 16);
                vertex[(j << 2) + 3] = (int) (m[12] * vx + m[13] * vy
                        + m[14] * vz
                        + m[15] * vw >> 16);
            }

            long clipX = vertex[0];
            long clipY = vertex[1];
            long clipW = vertex[3];


            long projected = (clipX << 32) / clipW;
            projected >>= 16;
            projected += 65536L;
            projected >>= 1;
            screenPoints[outIndex++] = (int) (projected * scaleX >> 32);
            projected = (clipY << 32) / clipW;
            projected >>= 16;
            projected += 65536L;
            projected >>= 1;
            screenPoints[outIndex++] = viewHeight - (int) (projected * scaleY >> 32);
        }
    }

    /**
     * Inverse of transformVertices for points on the z = 0 plane: each screen point gives two
     * linear equations in map x and y, which are solved and written as whole map units.
     */
    protected final void unprojectPoints(int screenPoints[], int pointOffset, int count, int mapPoints[], int outOffset) {
        for (int n = 0; n < count; n++) {
            int m[] = new int[16];
            viewMatrix.copyTo(m);
            // Screen coordinates become 16.16; the next lines map 0..width to -1..1, so width/2
            // gives 0, with y flipped as in the forward projection.
            int sx = screenPoints[pointOffset++] << 16;
            int sy = screenPoints[pointOffset++] << 16;

            // Normalized device coordinates.
            long ndcX = (sx << 1) / viewWidth - 65536;
            long ndcY = 65536 - (sy << 1) / viewHeight;

            // From ndcX = (m0 x + m1 y + m3) / (m12 x + m13 y + m15), moving terms gives a0 x + b0
            // y = c0; the next three lines do the same for y.
            long a0 = m[0] - (ndcX * m[12] >> 16);
            long b0 = m[1] - (ndcX * m[13] >> 16);
            long c0 = (ndcX * m[15] >> 16) - m[3];
            long a1 = m[4] - (ndcY * m[12] >> 16);
            long b1 = m[5] - (ndcY * m[13] >> 16);
            long c1 = (ndcY * m[15] >> 16) - m[7];


            // Eliminating with the larger leading coefficient keeps the ratio at most 1.0 and
            // avoids dividing by a zero a0 when a1 is nonzero.
            if (Math.abs(a1) > Math.abs(a0)) {
                // swap if bad pivot
                long tmp = a0;
                a0 = a1;
                a1 = tmp;
                tmp = b0;
                b0 = b1;
                b1 = tmp;
                tmp = c0;
                c0 = c1;
                c1 = tmp;
            }

            // Solve the 2x2 system for the point on the ground plane.
            long factor = (a1 << 32) / a0 >> 16;
            // factor is a1/a0 in 16.16; subtracting factor times the first equation removes x from
            // the second, leaving y, and back-substitution gives x.
            long rhs = c1 - (factor * c0 >> 16);
            long y = (rhs << 16) / (b1 - (factor * b0 >> 16));
            long x = ((c0 << 16) - b0 * y) / a0;
            mapPoints[outOffset++] = (int) (x >> 16);
            mapPoints[outOffset++] = (int) (y >> 16);
        }
    }

    /**
     * Updates the matrix
     */
    protected final void updateView(MapViewState e) {
        // Builds viewMatrix as projection times camera, so vertices get the camera transform
        // first; it also sets orientedBox, the side triangles and visibleTileMask.
        if (projectionHelper == null) {
            projectionHelper = new ProjectionMatrix();
        }

        Object obj1 = null;
        Object obj2 = null;

        // Camera transform and projection, both starting as identity.
        Matrix4 cam = new Matrix4();
        cam.setIdentity();
        Matrix4 projection = new Matrix4();
        projection.setIdentity();

        // Get the camera location.
        int cam_loc[] = getCameraLocation(e);

        // Get the zoom arrays matching the current map collection.
        int mapZoomLevel = e.getMapZoomLevel();
        // The low byte is the zoom index; bit 0x1000000 is a separate flag read below.
        int zoomIndex = mapZoomLevel &0x000000FF;
        String mapCollection = MapConfig.getLevel(mapLevel).levels;
        String levelArray = MapConfig.getLevel(zoomIndex).levels;
        // When the two level strings are not the same object, zoomIndex is clamped to the
        // collection's range, e.g. 15 in 3..12 becomes 12.
        if (mapCollection != levelArray) {
            int zoomRange[] = (int[]) Drawable.zoomRanges.get(mapCollection);
            if (zoomIndex < zoomRange[0])
                zoomIndex = zoomRange[0];
            else if (zoomIndex > zoomRange[1])
                zoomIndex = zoomRange[1];
        }

        float zoomScale[] = (float[]) Drawable.zoomScales.get(mapCollection);
        // Camera distance in 16.16 from the collection's scale at this zoom; the flag bit scales
        // it by maxZoomScale, and it never drops below the scale at index 0.
        int distance = (int) (zoomScale[zoomIndex] * 65536F);
        if ((mapZoomLevel & 0x1000000) != 0) {
            distance = FixedMath.multiplyFixed(distance, maxZoomScale);
        }
        if (distance < (int) (zoomScale[0] * 65536F)) {
            distance = (int) (zoomScale[0] * 65536F);
        }

        // Convert the tilt angle from degrees to fixed-point angle units (32768 = 180 degrees).
        int tilt = (int) (Drawable.tiltAngles[zoomIndex] / 180D * 32768D);

        // Aspect ratio of the view in 16.16 fixed point.
        int aspect = FixedMath.divideFixed(viewWidth << 16, viewHeight << 16);

        // Heading of the map.
        int heading = e.getHeading();

        // Get the map rotation type and set the camera parameters accordingly.
        int rotationMode = e.getRotationMode();
        // Mode 3 is a top-down view turned by heading, mode 9 a tilted view, and any other mode a
        // top-down view with no rotation.
        switch (rotationMode) {
            case 3: {
                // Distance is scaled by perspectiveScale (1.6); viewSize is 1.15 times that, with
                // the box width also scaled by aspect.
                distance = FixedMath.multiplyFixed(perspectiveScale, distance);
                int viewSize = FixedMath.multiplyFixed(FixedMath.divideFixed(75366400, 65536000), distance);
                int viewSizeX = FixedMath.multiplyFixed(viewSize, aspect) >> 16;
                int viewSizeY = viewSize >> 16;
                // The upper-left corner relative to the camera is rotated by 32768 - heading so
                // the box turns with the map; at heading 0 it is (-width/2, +height/2).
                int[] corner = {-viewSizeX >> 1, viewSizeY >> 1};
                PathDecoder.rotatePoints(32768 - heading, corner, corner);
                orientedBox = new RotatedRect(cam_loc[0] + corner[0], cam_loc[1] + corner[1], viewSizeX, viewSizeY,
                        32768 - heading);
                triangleLeft = null;
                triangleRight = null;
                cam.setRotationAbout(heading, 0, 0, 65536);
                cam.setTranslation(-(cam_loc[0] << 16), -(cam_loc[1] << 16), -distance);
                break;
            }

            case 9: {
                // 16384 is 90 degrees in the units of tilt, so pitch falls as tilt grows.
                int pitch = 16384 - tilt + 3276; //camera pitch
                // The camera sits groundDistance = distance * cos(pitch) from cam_loc, opposite
                // the (sin heading, cos heading) direction, at height distance * sin(pitch), both
                // cut to whole units.
                int groundDistance = FixedMath.cosFixed(pitch);
                groundDistance = FixedMath.multiplyFixed(groundDistance, distance); // distance to ground
                int offsetX = FixedMath.sinFixed(heading);
                offsetX = FixedMath.multiplyFixed(groundDistance, offsetX);
                offsetX >>= 16;
                int offsetY = FixedMath.cosFixed(heading);
                offsetY = FixedMath.multiplyFixed(groundDistance, offsetY);
                offsetY >>= 16;
                int height = FixedMath.sinFixed(pitch);
                height = FixedMath.multiplyFixed(height, distance); //use original distance, not ground distance as above
                height >>= 16;
                cam.setRotationAbout(-tilt, 65536, 0, 0);
                cam.setRotationAbout(heading, 0, 0, 65536);
                cam.setTranslation(-((cam_loc[0] - offsetX) << 16), -((cam_loc[1] - offsetY) << 16), -(height << 16));

                // Visible area: a box plus a triangle on each side, scaled by the camera height.
                int widthFactor = FixedMath.multiplyFixed(65536000, aspect) >> 16;
                // 65536000 and 183500800 are 1000.0 and 2800.0, so width is aspect * height and
                // width2 is 2.8 * aspect * height; depth is 2.55 * height, offset 0.25 * height.
                // Height 100 at aspect 1.0 gives 100, 280, 255 and 25.
                int width2Factor = FixedMath.multiplyFixed(183500800, aspect) >> 16;
                int depth = height * 2550 / 1000;
                int width = widthFactor * height / 1000;
                int width2 = width2Factor * height / 1000;
                int offset = height * 250 / 1000;
                int[] points = new int[]{-width >> 1, offset, -width >> 1, offset - depth, -width2 >> 1, offset - depth, width >> 1, offset, width >> 1, offset - depth, width2 >> 1, offset - depth};

                PathDecoder.rotatePoints(32768 - heading, points, points);
                orientedBox = new RotatedRect(cam_loc[0] + points[0], cam_loc[1] + points[1], width, depth, 32768 - heading);
                triangleLeft = new Triangle(points[0] + cam_loc[0], points[1] + cam_loc[1], points[2] + cam_loc[0], points[3] + cam_loc[1], points[4] + cam_loc[0], points[5] + cam_loc[1]);
                triangleRight = new Triangle(points[6] + cam_loc[0], points[7] + cam_loc[1], points[8] + cam_loc[0], points[9] + cam_loc[1], points[10] + cam_loc[0], points[11] + cam_loc[1]);
                break;
            }

            default: {
                distance = FixedMath.multiplyFixed(perspectiveScale, distance);
                int viewSize = FixedMath.divideFixed(75366400, 65536000);
                viewSize = FixedMath.multiplyFixed(viewSize, distance);
                int viewSizeX = FixedMath.multiplyFixed(viewSize, aspect) >> 16;
                int viewSizeY = viewSize >> 16;
                orientedBox = new RotatedRect(cam_loc[0] + (-viewSizeX >> 1), cam_loc[1] + (viewSizeY >> 1), viewSizeX,
                        viewSizeY);
                triangleLeft = null;
                triangleRight = null;
                cam.setRotationAbout(0, 0, 0, 65536);
                cam.setTranslation(-(cam_loc[0] << 16), -(cam_loc[1] << 16), -distance);
                break;
            }
        }

        // Near and far planes are distance / 10 and 3 * distance in whole units; distance 200.0
        // gives 20 and 600.
        int near = distance / 10 >> 16;
        projectionHelper.setPerspective(10922, aspect, near, distance * 3 >> 16);
        long visible = 0L;
        // Each tile bound meeting the box or either side triangle adds its bits, so paintPolygons
        // draws only links of those tiles.
        for (int i = 0; i < Drawable.tileBounds.length; i++) {
            if (orientedBox.intersects(Drawable.tileBounds[i])
                    || triangleLeft != null && triangleLeft.intersects(Drawable.tileBounds[i])
                    || triangleRight != null && triangleRight.intersects(Drawable.tileBounds[i])) {
                visible |= Drawable.tileBits[i];
            }
        }

        visibleTileMask = visible;

        /* Get the projection matrix. */
        projectionHelper.apply(projection);
        // A new matrix is assigned rather than changing the old one, which copyFrom may share with
        // another renderer.
        this.viewMatrix = new Matrix4(projection);
        this.viewMatrix.multiply(cam);
    }
}
