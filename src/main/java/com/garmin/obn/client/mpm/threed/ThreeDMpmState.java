/*
 * Draws map feature blocks in a perspective view, using a 16.16 fixed-point 4x4 transform rebuilt
 * for every frame. paint calls updateViewport, which builds a model matrix for the track mode,
 * combines it with a ViewportMatrix projection into transform, and sets layerMask from the tiles
 * that meet the visible area. paint then walks the layers in order and hands each visible block to
 * drawPolygons. drawPolygons projects strip vertices and fills each consecutive triple as a
 * triangle, either one by one or merged through polygonCache. The static vertex buffers are shared
 * by every instance, and initialize must run before any drawing. transformPoints projects map
 * points to pixels with the same transform, and computeScreenCoords solves the inverse, from
 * pixels back to map points.
 */
package com.garmin.obn.client.mpm.threed;

import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.mapdata.DetailLevels;
import unnamed.ColorPalette;
import unnamed.FeatureBlock;
import unnamed.Fixed16Math;
import com.garmin.obn.client.sys.Logger;
import unnamed.MapClassLoader;
import unnamed.MapViewState;
import unnamed.RotatedRect;

/**
 * Static members are process-wide scratch state shared by every instance. Instance fields hold the
 * current transform and the visible map region that updateViewport computes.
 */
public final class ThreeDMpmState extends ThreedOverlay {
    /**
     * Copied from MapClassLoader only in initialize. When true, accepted triangles are merged into
     * polygons and filled through fillPolygon instead of fillTriangle.
     */
    private static boolean usePolygons;
    /**
     * Projection times model, built by updateViewport and read by paint, transformPoints and
     * computeScreenCoords. copyFrom shares it by reference when precomputing.
     */
    private Matrix4x4 transform;
    /**
     * Single homogeneous x, y, z, w vector reused by transformPoints, so concurrent calls on any
     * instances would overwrite each other.
     */
    private static int[] positions = new int[4];
    private static boolean initialized = false;
    private static int[][] polygonXs = null;
    private static int[][] polygonYs = null;
    private static PolygonBuilder polygonCache = null;
    /**
     * 16.16 factors set in initialize: scaleLimitX shrinks the camera distance when bit 24 of the
     * zoom is set, and scaleLimitY enlarges it in every track mode except 9.
     */
    private static int scaleLimitX;
    private static int scaleLimitY;
    /**
     * The four arrays are parallel and indexed by strip number; all start at 1024 entries and grow
     * together in growBuffers. vertexArrays holds whole int strips of 16.16 x,y pairs for cached
     * geometry.
     */
    private static int[][] vertexArrays = new int[1024][];
    /**
     * For uncached geometry each entry refers to a block's shared short coordinate array, with
     * offsets giving the first x index and counts the number of points.
     */
    private static short[][] shorts = new short[1024][];
    private static int[] offsets = new int[1024];
    private static int[] counts = new int[1024];
    /**
     * Created lazily on the first updateViewport and reused after that.
     */
    private ViewportMatrix viewMatrixHelper;
    private RotatedRect viewport;
    /**
     * Set only in track mode 9, where they add the two flared sides of the visible trapezoid to
     * the tile test; null in other modes.
     */
    private Triangle viewLeft;
    private Triangle viewRight;

    /**
     * Must run before any drawPolygons call, because polygonXs, polygonYs and polygonCache
     * stay null until here when polygons are used. The two limits are 65/100 = 0.65 and 160/100 =
     * 1.6 in 16.16.
     */
    public static void initialize() {
        scaleLimitX = Fixed16Math.divide(4259840, 6553600);
        scaleLimitY = Fixed16Math.divide(10485760, 6553600);
        // Read once here, so a later change to MapClassLoader.usePolygons has no effect until
        // initialize runs again.
        usePolygons = MapClassLoader.usePolygons;
        Logger.getInstance().info("usePolygonsFor3D: " + usePolygons);

        if (usePolygons) {
            polygonXs = new int[100][];
            polygonYs = new int[100][];

            // Entry i has length exactly i, so a merged polygon of r points is passed to
            // fillPolygon as polygonXs[r]/polygonYs[r]. That means r must stay below 100.
            for(int i = 0; i < polygonXs.length; ++i) {
                polygonXs[i] = new int[i];
                polygonYs[i] = new int[i];
            }

            polygonCache = new PolygonBuilder();
        }
        
        ThreedOverlay.initialize();
    }

    /**
     * The cast throws ClassCastException unless state is a ThreeDMpmState. Without isPrecompute
     * this instance keeps its own transform.
     */
    protected final void copyFrom(MapRenderer state, boolean isPrecompute) {
        super.copyFrom(state, isPrecompute);
        ThreeDMpmState matrixState = (ThreeDMpmState)state;
        if (isPrecompute) {
            this.transform = matrixState.transform;
        }

    }

    /**
     * The base build runs first so tileCache is populated before the four copyTile calls; the
     * base's zoom flag is returned unchanged.
     */
    protected final boolean buildWorld(MapViewState mvs) {
        boolean doZoom = super.buildWorld(mvs);
        copyTile(tileCache, 10, 9);
        copyTile(tileCache, 12, 11);
        copyTile(tileCache, 8, 7);
        copyTile(tileCache, 6, 5);
        return doZoom;
    }

    protected final void onRelease() {
        // transform is rebuilt by the next updateViewport, which paint runs whenever a projection
        // is set.
        super.onRelease();
        transform = null;
    }

    /**
     * If no projection is set, the frame is only cleared with palette colour 0. Any exception is
     * logged and swallowed, so a failed frame keeps whatever was already drawn.
     */
    protected final void paint(MidpGfx gfx, GfxImage offscreen, MapViewState mvs) {
        // width and height must be set before updateViewport, because its aspect ratio and every
        // later projection step read them.
        width = gfx.getClipWidth();
        height = gfx.getClipHeight();
        if (projection == null) {
            gfx.setColor(ColorPalette.getColor(mvs.isDaytimeColorMode(), 0));
            gfx.fillRect(0, 0, width, height);
        } else {
            try {
                // Builds transform and layerMask first, so the matrix copy and the style test
                // below see this frame's view.
                updateViewport(mvs);
                gfx.setColor(ColorPalette.getColor(mvs.isDaytimeColorMode(), 0));
                gfx.fillRect(0, 0, width, height);
                System.currentTimeMillis();
                // A plain copy of the elements, so drawPolygons reads ints without going through
                // the matrix object.
                int[] matrixElements = new int[16];
                this.transform.copyTo(matrixElements);
                // Per-style bit masks; drawPolygons indexes this array with a polygon's style and
                // tests it against layerMask.
                long[] masks = this.tileCache.getRanges();
                boolean labeled = false;
                int[] featureIds = MapRenderer.layerIds;

                for(int i = 0; i < featureIds.length; ++i) {
                    FeatureBlock block;
                    // Layers are drawn in layerIds order, so later layers paint over earlier ones;
                    // ids with no block in the cache are skipped.
                    if ((block = this.tileCache.findByKey(featureIds[i])) != null) {
                        short layer = block.getPriority();
                        int trackMode = mvs.getTrackMode();
                        // Priority -2 blocks are skipped in track mode 9. Priority -1 blocks are
                        // drawn only when the position is valid and the track mode is not 9.
                        if ((layer != -2 || trackMode != 9) && (layer != -1 || mvs.isPositionValid() && trackMode != 9)) {
                            // labels are drawn once, before the first block above priority 14
                            if (!labeled && block.getPriority() > 14 && mvs.getUserAction() != 2) {
                                System.currentTimeMillis();
                                this.notifyListener(gfx, mvs, this.width, this.height);
                                labeled = true;
                                System.currentTimeMillis();
                            }

                            // Multi-part layers take the cached int-strip path, others the shared
                            // short-coordinate path; rasterizer is null here, so all fills go to
                            // gfx.
                            if (MapRenderer.isMultiPart(layer)) {
                                this.drawPolygons(gfx, null, block, masks, matrixElements, mvs, true);
                            } else {
                                this.drawPolygons(gfx, null, block, masks, matrixElements, mvs, false);
                            }
                        }
                    }
                }

                // When no drawn block has priority above 14, labels are still drawn once, on top
                // of every layer.
                if (!labeled) {
                    System.currentTimeMillis();
                    this.notifyListener(gfx, mvs, this.width, this.height);
                    System.currentTimeMillis();
                }

                System.currentTimeMillis();
                int[] destination = mvs.getRouteDestination();
                // The finish flag is drawn only when the destination's first two values fall
                // inside the view.
                if (!this.isOutsideView(destination[0], destination[1], mvs)) {
                    MapRenderer.labelRenderer.paintFinishFlag(gfx, mvs.getPoiLabel(), destination[0], destination[1], 0, 0, mvs.isDaytimeColorMode(), this);
                }

                int[] vxPosition = mvs.getVehiclePosition();
                if (!this.isOutsideView(vxPosition[0], vxPosition[1], mvs)) {
                    // The third value is the vehicle position's third element, forced to 0 in
                    // track modes 9 and 3; outside the view routeArrow becomes null.
                    this.routeArrow = new int[]{vxPosition[0], vxPosition[1], mvs.getTrackMode() != 9 && mvs.getTrackMode() != 3 ? vxPosition[2] : 0};
                } else {
                    this.routeArrow = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.getInstance().info("M3GMpmState paint: " + e.getMessage() + " / " + e.getClass().getName());
            }

        }
    }

    /**
     * Doubles all four parallel arrays and keeps their contents, for example 1024 to 2048 entries.
     * The length is read from shorts because all four always have the same size. Callers holding
     * local references must reload them afterwards, or they keep writing into the old arrays.
     */
    private static void growBuffers() {
        int oldLength = shorts.length;
        int newLength = oldLength << 1;
        int[][] newVertices = new int[newLength][];
        System.arraycopy(vertexArrays, 0, newVertices, 0, oldLength);
        vertexArrays = newVertices;
        int[] newOffsets = new int[newLength];
        System.arraycopy(offsets, 0, newOffsets, 0, oldLength);
        offsets = newOffsets;
        int[] newCounts = new int[newLength];
        System.arraycopy(counts, 0, newCounts, 0, oldLength);
        counts = newCounts;
        short[][] newShorts = new short[newLength][];
        System.arraycopy(shorts, 0, newShorts, 0, oldLength);
        shorts = newShorts;
    }

    /**
     * Collects the visible strips first, then projects every vertex and treats each run of three
     * consecutive vertices as a triangle, as in a triangle strip. Triangles are culled by depth,
     * frustum, guard band and degeneracy, except that priority -1 skips the depth, frustum and
     * guard-band tests. Survivors are filled directly or merged into polygons when usePolygons is
     * set.
     */
    private void drawPolygons(MidpGfx gfx, EdgeRasterizer rasterizer, FeatureBlock block, long[] featureMasks, int[] matrixElements, MapViewState mvs, boolean cachedStrips) {
        short priority = block.getPriority();
        gfx.setColor(MapRenderer.colorForIndex(mvs.isDaytimeColorMode(), priority));
        if (rasterizer != null) {
            rasterizer.setColor(MapRenderer.colorForIndex(mvs.isDaytimeColorMode(), priority));
        }

        // Outer length equals the polygon count; polyLengths gives points per polygon, coords
        // holds every polygon's x,y shorts back to back, and styles may be null, which keeps all
        // polygons.
        int[][][] cachedGeometry = block.getCachedGeometry();
        short[] polyLengths = block.getPointCounts();
        int numPolys = cachedGeometry.length;
        short[] coords = block.getCoordinates();
        int i = 0;
        short[] styles = block.getStyles();
        if (cachedStrips) {
            // Only the cached-strip path calls fillTiles, with this view's layerMask and the
            // block's priority.
            fillTiles(this.tileCache, priority, this.layerMask);
        }

        // Local aliases for speed; both growth branches below reload them after growBuffers.
        int[][] vertexArrays = ThreeDMpmState.vertexArrays;
        short[][] shorts = ThreeDMpmState.shorts;
        int[] offsets = ThreeDMpmState.offsets;
        int[] counts = ThreeDMpmState.counts;
        int vertexCount = 0;

        // collect the visible strips: either cached int geometry or slices of the shared short coordinates
        for(int poly = 0; poly < numPolys; ++poly) {
            // A polygon is kept when its style's mask shares a bit with layerMask: with layerMask
            // 0b0110, a mask of 0b0100 is kept and 0b1000 is skipped.
            if (styles == null || (featureMasks[styles[poly]] & this.layerMask) != 0L) {
                if (cachedStrips) {
                    int[][] strips;
                    // A null entry has no cached strips and adds nothing.
                    if ((strips = cachedGeometry[poly]) != null) {
                        int rows = strips.length;

                        for(int j = 0; j < rows; ++j) {
                            if (vertexCount == vertexArrays.length) {
                                growBuffers();
                                vertexArrays = ThreeDMpmState.vertexArrays;
                                shorts = ThreeDMpmState.shorts;
                                offsets = ThreeDMpmState.offsets;
                                counts = ThreeDMpmState.counts;
                            }

                            int[] strip = strips[j];
                            vertexArrays[vertexCount] = strip;
                            offsets[vertexCount] = 0;
                            // Each strip is its own array, so it starts at offset 0 and holds
                            // length/2 points.
                            counts[vertexCount] = strip.length >> 1;
                            ++vertexCount;
                        }
                    }
                } else {
                    if (vertexCount == shorts.length) {
                        growBuffers();
                        vertexArrays = ThreeDMpmState.vertexArrays;
                        shorts = ThreeDMpmState.shorts;
                        offsets = ThreeDMpmState.offsets;
                        counts = ThreeDMpmState.counts;
                    }

                    // Entries share the block's coordinate array; the offset picks out this
                    // polygon's slice.
                    shorts[vertexCount] = coords;
                    offsets[vertexCount] = i;
                    counts[vertexCount] = polyLengths[poly];
                    ++vertexCount;
                }
            }

            // Advances for skipped polygons too, so offsets stay aligned: lengths 3 then 4 put the
            // second polygon at index 6.
            i += polyLengths[poly] << 1;
        }

        int clipHeight = gfx.getClipHeight();
        int clipWidth = gfx.getClipWidth();
        // Screen size in 16.16, used to scale the 0..1 projected values into pixels.
        long scaleX = width << 16;
        long scaleY = height << 16;
        // A guard band of clipMargin pixels around the screen; outside priority -1, a triangle
        // with any vertex beyond it is dropped.
        int minX = -ThreedOverlay.clipMargin;
        int maxX = width + ThreedOverlay.clipMargin;
        int minY = -ThreedOverlay.clipMargin;
        int maxY = height + ThreedOverlay.clipMargin;
        // Point count of the polygon being merged in polygonCache; 0 means nothing is pending.
        int r = 0;
        // Sliding window over the previous two vertices: clip-space x, y, w and screen x, y.
        long firstWx = 0L;
        long firstWy = 0L;
        long firstWz = 0L;
        int firstX = 0;
        int firstY = 0;
        long secondWx = 0L;
        long secondWy = 0L;
        long secondWz = 0L;
        int secondX = 0;
        int secondY = 0;
        // Only rows 0, 1 and 3 (x, y, w) are needed, and column 2 is skipped because map points
        // have z 0. The w column is shifted left 16 because w is 1, which keeps it on the same
        // 32.32 scale as the products with 16.16 coordinates.
        long x1 = matrixElements[0];
        long y1 = matrixElements[1];
        long x1c = (long)matrixElements[3] << 16;
        long x2 = matrixElements[4];
        long y2 = matrixElements[5];
        long x2c = (long)matrixElements[7] << 16;
        long x3 = matrixElements[12];
        long y3 = matrixElements[13];
        long x3c = (long)matrixElements[15] << 16;

        for(int k = 0; k < vertexCount; ++k) {
            // Each strip restarts reading at its own offset.
            int index = offsets[k];
            int[] intCoords = null;
            short[] shortCoords = null;
            if (cachedStrips) {
                intCoords = vertexArrays[k];
            } else {
                shortCoords = shorts[k];
            }

            int pointCount = counts[k];

            for(int j = 0; j < pointCount; ++j) {
                long px;
                long py;
                if (intCoords != null) {
                    px = intCoords[index++];
                    py = intCoords[index++];
                } else {
                    // Short map coordinates are widened to 16.16 so both paths feed the same
                    // arithmetic.
                    px = shortCoords[index++] << 16;
                    py = shortCoords[index++] << 16;
                }

                // Clip-space x, y and w (held in wz) in 16.16; the 32.32 sum is shifted back down
                // and truncated to int.
                long wx = (int)(x1 * px + y1 * py + x1c >> 16);
                long wy = (int)(x2 * px + y2 * py + x2c >> 16);
                long wz = (int)(x3 * px + y3 * py + x3c >> 16);
                // Perspective divide to -1..1, then (v + 1) / 2 maps it to 0..1, then it is scaled
                // by width. For wx 32768 and wz 65536 the ratio is 0.5, giving 98304 >> 1 = 49152,
                // which is 0.75, so a 240-pixel width yields x 180. A zero w throws
                // ArithmeticException, which paint catches.
                long nx = ((wx << 32) / wz >> 16) + 65536L >> 1;
                int vx = (int)(nx * scaleX >> 32);
                long ny = ((wy << 32) / wz >> 16) + 65536L >> 1;
                // Flipped because screen y grows downward.
                int vy = height - (int)(ny * scaleY >> 32);
                // every vertex after the first two closes a triangle with the previous two
                if (j >= 2) {
                    boolean emit = false;
                    // Outside priority -1, all three w must be positive and at least one vertex's
                    // x or y must lie within plus or minus its w. For every priority, no two
                    // vertices may coincide, and the triangle's bounds must overlap the clip
                    // rectangle from 0 to clipWidth and 0 to clipHeight.
                    if ((priority == -1 || firstWz > 0L && secondWz > 0L && wz > 0L)
                            && (priority == -1 || -firstWz <= firstWx && firstWx <= firstWz
                            || -firstWz <= firstWy && firstWy <= firstWz || -secondWz <= secondWx && secondWx <= secondWz
                            || -secondWz <= secondWy && secondWy <= secondWz
                            || -wz <= wx && wx <= wz || -wz <= wy && wy <= wz)
                            && (priority == -1 || firstX > minX && firstX < maxX && firstY > minY && firstY < maxY
                            && secondX > minX && secondX < maxX && secondY > minY && secondY < maxY
                            && vx > minX && vx < maxX && vy > minY && vy < maxY)
                            && (firstX != secondX || firstY != secondY)
                            && (secondX != vx || secondY != vy) && (firstX != vx || firstY != vy)
                            && (firstX >= 0 || secondX >= 0 || vx >= 0) && (firstY >= 0 || secondY >= 0 || vy >= 0)
                            && (firstX <= clipWidth || secondX <= clipWidth || vx <= clipWidth)
                            && (firstY <= clipHeight || secondY <= clipHeight || vy <= clipHeight)) {
                        // Screen bounding box of the triangle, used only by the sliver test below.
                        long boundsMaxX = firstX;
                        if (secondX > boundsMaxX) {
                            boundsMaxX = secondX;
                        }
                        if (vx > boundsMaxX) {
                            boundsMaxX = vx;
                        }

                        long boundsMinX = firstX;
                        if (secondX < boundsMinX) {
                            boundsMinX = secondX;
                        }
                        if (vx < boundsMinX) {
                            boundsMinX = vx;
                        }

                        long boundsMaxY = firstY;
                        if (secondY > boundsMaxY) {
                            boundsMaxY = secondY;
                        }
                        if (vy > boundsMaxY) {
                            boundsMaxY = vy;
                        }

                        long boundsMinY = firstY;
                        if (secondY < boundsMinY) {
                            boundsMinY = secondY;
                        }
                        if (vy < boundsMinY) {
                            boundsMinY = vy;
                        }

                        // priorities 13 and 14 skip tall, very narrow slivers
                        if (priority != 13 && priority != 14 || boundsMaxX - boundsMinX > 5L || boundsMaxY - boundsMinY < 200L) {
                            // In polygon mode the triangle is only marked for merging here and is
                            // drawn after addTriangle.
                            if (usePolygons) {
                                emit = true;
                            } else {
                                gfx.fillTriangle(firstX, firstY, secondX, secondY, vx, vy);
                            }
                        }
                    }

                    if (usePolygons) {
                        if (emit) {
                            // The returned value is taken as the merged polygon's point count and
                            // picks which fixed-length output array receives its points.
                            r = polygonCache.addTriangle(firstX, firstY, secondX, secondY, vx, vy);
                        }

                        // Flushes when a triangle was rejected, which breaks the chain of merged
                        // triangles, or when r reaches polygonXs.length - 1 (99), keeping r a
                        // valid index.
                        if (r > 0 && (!emit || r >= polygonXs.length - 1)) {
                            int[] xs = polygonXs[r];
                            int[] ys = polygonYs[r];
                            polygonCache.getPoints(xs, ys);
                            if (rasterizer != null) {
                                rasterizer.fillPolygon(xs, ys);
                            } else {
                                gfx.fillPolygon(xs, ys);
                            }

                            // Emptying the builder after each fill stops the next polygon from
                            // continuing this one.
                            polygonCache.reset();
                            r = 0;
                        }
                    }
                }

                // Shifts the window: the old second vertex becomes the first, and the new vertex
                // becomes the second. After two points of a new strip the window holds only that
                // strip's vertices.
                firstX = secondX;
                firstY = secondY;
                firstWx = secondWx;
                firstWy = secondWy;
                firstWz = secondWz;
                secondY = vy;
                secondX = vx;
                secondWx = wx;
                secondWy = wy;
                secondWz = wz;
            }

            // Flushes what is left at the end of each strip, so merged polygons never span two
            // strips.
            if (r > 0) {
                int[] xs = polygonXs[r];
                int[] ys = polygonYs[r];
                polygonCache.getPoints(xs, ys);
                if (rasterizer != null) {
                    rasterizer.fillPolygon(xs, ys);
                } else {
                    gfx.fillPolygon(xs, ys);
                }

                polygonCache.reset();
                r = 0;
            }
        }

    }

    /**
     * Projects map x,y pairs to pixels with the full matrix, using the same divide and flip as
     * drawPolygons. Each point is set to z 0 and w 1.0 (65536). The inner loop runs once, because
     * positions holds exactly four values. outputs needs room for the same number of values as the
     * pairs in inputs; an odd last input value is ignored. transform must have been built by
     * updateViewport first.
     */
    public final void transformPoints(int[] inputs, int[] outputs) {
        int vertices = inputs.length / 2;
        int[] vector = positions;
        int out = 0;
        int in = 0;
        long sx = this.width << 16;
        long sy = this.height << 16;

        for(int i = 0; i < vertices; ++i) {
            vector[0] = inputs[in++] << 16;
            vector[1] = inputs[in++] << 16;
            vector[2] = 0;
            vector[3] = 65536;
            int[] m = this.transform.elements;
            int count = vector.length >> 2;

            for(int v = 0; v < count; ++v) {
                int base = v << 2;
                long vx = vector[base++];
                long vy = vector[base++];
                long vz = vector[base++];
                long vw = vector[base];
                vector[v << 2] = (int)(m[0] * vx + m[1] * vy + m[2] * vz + m[3] * vw >> 16);
                vector[(v << 2) + 1] = (int)(m[4] * vx + m[5] * vy + m[6] * vz + m[7] * vw >> 16);
                vector[(v << 2) + 2] = (int)(m[8] * vx + m[9] * vy + m[10] * vz + m[11] * vw >> 16);
                vector[(v << 2) + 3] = (int)(m[12] * vx + m[13] * vy + m[14] * vz + m[15] * vw >> 16);
            }

            long tx = vector[0];
            long ty = vector[1];
            long tw = vector[3];
            long x = ((tx << 32) / tw >> 16) + 65536L >> 1;
            outputs[out++] = (int)(x * sx >> 32);
            long y = ((ty << 32) / tw >> 16) + 65536L >> 1;
            outputs[out++] = this.height - (int)(y * sy >> 32);
        }

    }

    /**
     * Inverts the projection for a map plane with z 0: pixel (x, y) becomes normalized fx =
     * 2x/width - 1 and fy = 1 - 2y/height, so x 120 on width 240 gives fx 0. Setting clip x / w =
     * fx gives (m0 - fx*m12)X + (m1 - fx*m13)Y = fx*m15 - m3, and the same for y with row 1. That
     * yields two linear equations, solved into whole map units.
     */
    protected final void computeScreenCoords(int[] inputs, int in, int vertices, int[] outputs, int out) {
        for(int i = 0; i < vertices; ++i) {
            int[] m = new int[16];
            this.transform.copyTo(m);
            int x = inputs[in++] << 16;
            int y = inputs[in++] << 16;
            long fx = (x << 1) / this.width - 65536;
            long fy = 65536 - (y << 1) / this.height;
            long x0 = m[0] - (fx * m[12] >> 16);
            long y0 = m[1] - (fx * m[13] >> 16);
            long z0 = (fx * m[15] >> 16) - m[3];
            long x1 = m[4] - (fy * m[12] >> 16);
            long y1 = m[5] - (fy * m[13] >> 16);
            long z1 = (fy * m[15] >> 16) - m[7];
            // Puts the row with the larger X coefficient first as the pivot, which keeps the
            // division below well-conditioned; if both X coefficients are 0, the division throws
            // ArithmeticException.
            if (Math.abs(x1) > Math.abs(x0)) {
                long tmpX = x0;
                x0 = x1;
                x1 = tmpX;
                long tmpY = y0;
                y0 = y1;
                y1 = tmpY;
                long tmpZ = z0;
                z0 = z1;
                z1 = tmpZ;
            }

            // solve the 2x2 system for the map point under the screen point
            long ratio = (x1 << 32) / x0 >> 16;
            long rest = z1 - (ratio * z0 >> 16);
            long resultY = (rest << 16) / (y1 - (ratio * y0 >> 16));
            long resultX = ((z0 << 16) - y0 * resultY) / x0;
            outputs[out++] = (int)(resultX >> 16);
            outputs[out++] = (int)(resultY >> 16);
        }

    }

    /**
     * Builds the model matrix for the track mode, the visible map region used for tile culling,
     * and the projection, then sets transform and layerMask. viewport, viewLeft and viewRight must
     * be set before the tile loop reads them.
     */
    protected final void updateViewport(MapViewState mvs) {
        if (this.viewMatrixHelper == null) {
            this.viewMatrixHelper = new ViewportMatrix();
        }

        Matrix4x4 mModel = new Matrix4x4();
        mModel.setIdentity();
        Matrix4x4 mProjection = new Matrix4x4();
        mProjection.setIdentity();
        int[] center = this.toScreen(mvs);
        int zoom = mvs.getMapZoomLevel();
        // The low 8 bits index the distance table. If the label for the full zoom value differs
        // from the label for that index, the index is clamped to the label's range, so range {3,
        // 7} turns level 9 into 7.
        int level = zoom & 255;
        String label = DetailLevels.getLevel(zoom).label;
        if (label != DetailLevels.getLevel(level).label) {
            int[] range = (int[])zoomRanges.get(label);
            if (level < range[0]) {
                level = range[0];
            } else if (level > range[1]) {
                level = range[1];
            }
        }

        float[] distances = (float[])zoomDistances.get(label);
        // Camera distance in 16.16. Bit 24 of the zoom multiplies it by 0.65, and it never falls
        // below distances[0]: a level distance of 1.2 with the bit set gives 0.78, which is raised
        // to 1.0 when distances[0] is 1.0.
        int scale = (int)(65536.0F * distances[level]);
        if ((zoom & 16777216) != 0) {
            scale = Fixed16Math.multiply(scale, scaleLimitX);
        }

        if (scale < (int)(65536.0F * distances[0])) {
            scale = (int)(65536.0F * distances[0]);
        }

        // Treats levelSizes[level] as degrees in an angle scale where 32768 is half a turn: 45
        // gives 8192.
        int zoomElevation = (int)(levelSizes[level] / 180.0 * 32768.0);
        // Width over height in 16.16, for example 240 by 320 gives 49152, which is 0.75.
        int aspect = Fixed16Math.divide(this.width << 16, this.height << 16);
        int heading = mvs.getVehicleHeading();
        switch(mvs.getTrackMode()) {
            case 3: {
                // Distance is scaled by 1.6. The visible rectangle's height is 1.15 times the
                // distance, and its width is that height times aspect. The corner offset
                // (-width/2, height/2) is rotated by half a turn minus heading so the rectangle
                // turns with the map.
                scale = Fixed16Math.multiply(scaleLimitY, scale);
                int viewHeight = Fixed16Math.multiply(Fixed16Math.divide(75366400, 65536000), scale);
                int rectWidth = Fixed16Math.multiply(viewHeight, aspect) >> 16;
                int rectHeight = viewHeight >> 16;
                int[] corner = new int[]{-rectWidth >> 1, rectHeight >> 1};
                TriStripBuilder.rotatePoints(32768 - heading, corner, corner);
                this.viewport = new RotatedRect(center[0] + corner[0], center[1] + corner[1], rectWidth, rectHeight, 32768 - heading);
                this.viewLeft = null;
                this.viewRight = null;
                // Rotates the map by heading about z, then moves the center to the origin and the
                // camera back by scale along z.
                mModel.rotate(heading, 0, 0, 65536);
                mModel.translate(-(center[0] << 16), -(center[1] << 16), -scale);
                break;
            }
            case 9: {
                // The tilt is a quarter turn minus the elevation plus 3276, about a twentieth of a
                // turn. cos of the tilt gives the ground distance behind the center along the
                // heading, and sin gives the eye height.
                int pitch = 16384 - zoomElevation + 3276;
                int ground = Fixed16Math.multiply(Fixed16Math.cos(pitch), scale);
                int offsetX = Fixed16Math.multiply(ground, Fixed16Math.sin(heading)) >> 16;
                int offsetY = Fixed16Math.multiply(ground, Fixed16Math.cos(heading)) >> 16;
                int eyeHeight = Fixed16Math.multiply(Fixed16Math.sin(pitch), scale) >> 16;
                mModel.rotate(-zoomElevation, 65536, 0, 0);
                mModel.rotate(heading, 0, 0, 65536);
                mModel.translate(-(center[0] - offsetX << 16), -(center[1] - offsetY << 16), -(eyeHeight << 16));
                // Near and far widths are 1000 and 2800 times aspect, scaled by eyeHeight/1000.
                // Depth is 2.55 and the near offset 0.25 times eyeHeight, so eyeHeight 1000 with
                // aspect 0.75 gives widths 750 and 2100, depth 2550 and offset 250.
                int nearFactor = Fixed16Math.multiply(65536000, aspect) >> 16;
                int farFactor = Fixed16Math.multiply(183500800, aspect) >> 16;
                int depth = eyeHeight * 2550 / 1000;
                int nearWidth = nearFactor * eyeHeight / 1000;
                int farWidth = farFactor * eyeHeight / 1000;
                int nearOffset = eyeHeight * 250 / 1000;
                // two triangles covering the visible trapezoid
                int[] corners = new int[]{-nearWidth >> 1, nearOffset, -nearWidth >> 1, nearOffset - depth, -farWidth >> 1, nearOffset - depth, nearWidth >> 1, nearOffset, nearWidth >> 1, nearOffset - depth, farWidth >> 1, nearOffset - depth};
                TriStripBuilder.rotatePoints(32768 - heading, corners, corners);
                // The rectangle covers the near-width band over the full depth, and the two
                // triangles add the flared parts out to the far width on each side.
                this.viewport = new RotatedRect(center[0] + corners[0], center[1] + corners[1], nearWidth, depth, 32768 - heading);
                this.viewLeft = new Triangle(corners[0] + center[0], corners[1] + center[1], corners[2] + center[0], corners[3] + center[1], corners[4] + center[0], corners[5] + center[1]);
                this.viewRight = new Triangle(corners[6] + center[0], corners[7] + center[1], corners[8] + center[0], corners[9] + center[1], corners[10] + center[0], corners[11] + center[1]);
                break;
            }
            default: {
                scale = Fixed16Math.multiply(scaleLimitY, scale);
                int viewHeight = Fixed16Math.multiply(Fixed16Math.divide(75366400, 65536000), scale);
                int rectWidth = Fixed16Math.multiply(viewHeight, aspect) >> 16;
                int rectHeight = viewHeight >> 16;
                this.viewport = new RotatedRect(center[0] + (-rectWidth >> 1), center[1] + (rectHeight >> 1), rectWidth, rectHeight);
                this.viewLeft = null;
                this.viewRight = null;
                mModel.rotate(0, 0, 0, 65536);
                mModel.translate(-(center[0] << 16), -(center[1] << 16), -scale);
                break;
            }
        }

        // Near is a tenth and far three times the camera distance, both in whole units: a distance
        // of 1000 gives 100 and 3000.
        int near = scale / 10 >> 16;
        short fieldOfView = 10922;
        short farMultiple = 3;
        this.viewMatrixHelper.setViewport(fieldOfView, aspect, near, scale * farMultiple >> 16);
        long visibleMask = 0L;

        // Tiles meeting the rectangle or either triangle add their mask bits; drawPolygons then
        // draws only styles whose masks share a bit with the result.
        for(int i = 0; i < tiles.length; ++i) {
            if (this.viewport.intersects(tiles[i]) || this.viewLeft != null && this.viewLeft.intersects(tiles[i]) || this.viewRight != null && this.viewRight.intersects(tiles[i])) {
                visibleMask |= tileMasks[i];
            }
        }

        this.layerMask = visibleMask;
        // setElements replaces the identity in mProjection with the projection, and transform
        // becomes a copy of it multiplied by mModel.
        this.viewMatrixHelper.multiplyInto(mProjection);
        this.transform = new Matrix4x4(mProjection);
        this.transform.multiply(mModel);
    }

}
