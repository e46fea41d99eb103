/*
 * Provides the shared base for map drawables that turn tile records and a route into encoded road,
 * route and grid layers. loadConfig must run first: it parses the map config string into static
 * screen geometry, per-level width presets, zoom ranges, an 8x8 tile grid with bit masks and the
 * two static grid-mesh layers. Each instance then calls prepareRender or loadLayers to set its
 * zoom level, projection and tile set. After that, buildPathLayers, buildMarkerLayers and
 * fillCurves encode polylines through two shared PathDecoder instances. The static buffers,
 * decoders and tables are shared by all instances, and retain/release count references before an
 * instance goes back to ObjectPool.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Drawable implements CoordTransform {
    /**
     * Screen size and centre in local units, parsed by loadConfig; they drive the tile grid, the
     * clip boxes, the grid mesh and every projection built in prepareRender.
     */
    protected static int screenWidth;
    protected static int screenHeight;
    protected static int centerX;
    protected static int centerY;

    /**
     * Passed to RouteSmoother; it is 300 times ThreedConfig.threedScale, so a scale of 1.5 gives
     * 450.
     */
    private static int tileScale;

    /**
     * Maps a level label to its ten-entry scaled width curve. For config version 1.0.0 only
     * Xtreme, High and Medium are added, so getPresetCurve returns null for other labels.
     */
    private static Hashtable presets;
    /**
     * Maps a level label to an inclusive {min, max} range of context zoom levels; isClipped treats
     * anything outside this range as hidden.
     */
    protected static Hashtable zoomRanges;
    protected static Hashtable levelCurves;

    /**
     * Scratch buffers shared by every instance: buildGridMesh fills them, and buildPathLayers
     * resets both at its start.
     */
    private static GrowableBuffer rectBuffer = new GrowableBuffer();
    private static GrowableBuffer gridBuffer = new GrowableBuffer();

    /**
     * Longest segment, in local units, that splitLongSegments allows; zero or less turns splitting
     * off.
     */
    private static int maxSegment;

    protected static float[] levelSizes = new float[]{40, 40, 40, 40, 40, 40, 40, 40, 40, 40};

    protected static final boolean[] enabledLevels = new boolean[]{true, true, true, true, true, true, false, false, false, false};

    /**
     * One bit and one rectangle per cell of the 8x8 screen grid, with the same index in both
     * arrays, so bit i is 1L << i.
     */
    protected static long[] levelBits;
    protected static RotatedRect[] tiles;

    protected int pathWidth;
    protected int pathHeight;

    /**
     * When true, transformPoints negates local y before transform and prepareRender negates it
     * back before mapping to map coordinates.
     */
    protected static boolean invertY = false;

    protected long lastStamp;
    {
        // -1 until a stamp is recorded; copyFrom carries it over from the source.
        lastStamp = -1;
    }

    /**
     * curveEncoder serves buildPathLayers and buildMarkerLayers, and lineEncoder serves
     * fillCurves; both are static and so shared across instances.
     */
    private static PathDecoder curveEncoder;
    private static PathDecoder lineEncoder;

    /**
     * Built once in loadConfig from the grid-mesh buffers: the lower layer is the checkerboard
     * with id -2 and the upper layer is the view rectangle with id -1. loadLayers adds both to
     * every tile set.
     */
    private static RouteTileData upperLayer;
    private static RouteTileData lowerLayer;

    /**
     * Lists all nineteen indexes from -2 to 16 that colorFor maps to a specific colour, in display
     * order.
     */
    public static final int[] colorCodes = new int[]{-2, -1, 0, 1, 5, 2, 6, 3, 4, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    protected static RenderState renderState = new RenderState();

    /**
     * Changed only by retain and release; when release brings it to zero the instance is handed to
     * ObjectPool.
     */
    private int refCount;

    private static Mpm3DPage provider;

    protected TileBundle tileData;
    /**
     * Last smoothed route, which buildMarkerLayers compares against to skip unchanged rebuilds;
     * loadLayers clears it to force a rebuild.
     */
    private int[] lastPath;
    protected boolean ready;
    protected RouteProjector projection;
    protected int zoom;
    protected long startTime;
    protected int mapZoomLevel;
    protected SortedItemList tileSet;
    protected int[] lastIds;
    protected RoadMapRenderer labelPlacer;

    static {
        new Bootstrap();
    }

    /**
     * Parses the comma-separated config in a fixed token order. Version 1.0.0 reads width, height,
     * centre x and y, ten curve ints shared by three presets, one scale per preset, one ignored
     * token and maxSegment. Version 1.1.0 reads width, height, centre, one ignored token and
     * maxSegment, then six groups of ten ints plus a scale. For any other version the screen
     * fields and presets keep their previous values. A non-numeric token throws
     * NumberFormatException.
     */
    public static void loadConfig() {
        PathDecoder.initTables();
        curveEncoder = new PathDecoder();
        lineEncoder = new PathDecoder();

        levelCurves = new Hashtable();
        zoomRanges = new Hashtable();

        CharSplitter splitter = new CharSplitter(MapConfig.getVersion(), ',');
        String version;
        float scaleFactor = ThreedConfig.threedScale;
        tileScale = (int) (300 * scaleFactor);

        if((version = splitter.nextToken()).equals("1.0.0")) {
            screenWidth = Integer.parseInt(splitter.nextToken());
            screenHeight = Integer.parseInt(splitter.nextToken());
            centerX = Integer.parseInt(splitter.nextToken());
            centerY = Integer.parseInt(splitter.nextToken());

            int[] defaultCurve = new int[10];
            defaultCurve[0] = Integer.parseInt(splitter.nextToken());
            defaultCurve[1] = Integer.parseInt(splitter.nextToken());
            defaultCurve[2] = Integer.parseInt(splitter.nextToken());
            defaultCurve[3] = Integer.parseInt(splitter.nextToken());
            defaultCurve[4] = Integer.parseInt(splitter.nextToken());
            defaultCurve[5] = Integer.parseInt(splitter.nextToken());
            defaultCurve[6] = Integer.parseInt(splitter.nextToken());
            defaultCurve[7] = Integer.parseInt(splitter.nextToken());
            defaultCurve[8] = Integer.parseInt(splitter.nextToken());
            defaultCurve[9] = Integer.parseInt(splitter.nextToken());

            presets = new Hashtable();
            presets.put("Xtreme", PathDecoder.scaleInts(Float.parseFloat(splitter.nextToken()), defaultCurve));
            presets.put("High", PathDecoder.scaleInts(Float.parseFloat(splitter.nextToken()), defaultCurve));
            presets.put("Medium", PathDecoder.scaleInts(Float.parseFloat(splitter.nextToken()), defaultCurve));

            splitter.nextToken();
            maxSegment = Integer.parseInt(splitter.nextToken());
        } else if(version.equals("1.1.0")) {
            screenWidth = Integer.parseInt(splitter.nextToken());
            screenHeight = Integer.parseInt(splitter.nextToken());
            centerX = Integer.parseInt(splitter.nextToken());
            centerY = Integer.parseInt(splitter.nextToken());
            splitter.nextToken();
            maxSegment = Integer.parseInt(splitter.nextToken());

            presets = new Hashtable();
            int[] curve = readCurve(splitter);
            presets.put("Xtreme", PathDecoder.scaleInts(Float.parseFloat(splitter.nextToken()), curve));
            curve = readCurve(splitter);
            presets.put("High", PathDecoder.scaleInts(Float.parseFloat(splitter.nextToken()), curve));
            curve = readCurve(splitter);
            presets.put("Medium", PathDecoder.scaleInts(Float.parseFloat(splitter.nextToken()), curve));
            curve = readCurve(splitter);
            presets.put("Low", PathDecoder.scaleInts(Float.parseFloat(splitter.nextToken()), curve));
            curve = readCurve(splitter);
            presets.put("Lowest", PathDecoder.scaleInts(Float.parseFloat(splitter.nextToken()), curve));
            curve = readCurve(splitter);
            presets.put("Basemap", PathDecoder.scaleInts(Float.parseFloat(splitter.nextToken()), curve));
        }

        // High and Medium share the range 2..5, so a drawable at either level is shown for the
        // same context zoom levels.
        zoomRanges.put("Xtreme", new int[]{0, 1});
        zoomRanges.put("High", new int[]{2, 5});
        zoomRanges.put("Medium", new int[]{2, 5});
        zoomRanges.put("Low", new int[]{6, 6});
        zoomRanges.put("Lowest", new int[]{7, 8});
        zoomRanges.put("Basemap", new int[]{9, 9});

        // Needs MapConfig.levels to have at least ten entries, because indexes 0, 2, 4, 6, 7 and 9
        // are read below.
        ScaledBounds[] scales = MapConfig.levels;
        float[] baseCurve = new float[]{
            125 * scaleFactor,
            175 * scaleFactor,
            600 * scaleFactor,
            850 * scaleFactor,
            1200 * scaleFactor,
            1800 * scaleFactor,
            10000 * scaleFactor,
            48000 * scaleFactor,
            96000 * scaleFactor,
            250000 * scaleFactor
        };
        levelCurves = new Hashtable();
        // Every label except High scales the base curve by level 2's half width divided by its
        // own. For example, half widths of 1000 at level 2 and 2000 at level 4 give Medium a
        // factor of 0.5.
        levelCurves.put("Xtreme", PathDecoder.scaleFloats((float) scales[2].maxHalfWidth / scales[0].maxHalfWidth, baseCurve));
        levelCurves.put("High", baseCurve);
        levelCurves.put("Medium", PathDecoder.scaleFloats((float) scales[2].maxHalfWidth / scales[4].maxHalfWidth, baseCurve));
        levelCurves.put("Low", PathDecoder.scaleFloats((float) scales[2].maxHalfWidth / scales[6].maxHalfWidth, baseCurve));
        levelCurves.put("Lowest", PathDecoder.scaleFloats((float) scales[2].maxHalfWidth / scales[7].maxHalfWidth, baseCurve));
        levelCurves.put("Basemap", PathDecoder.scaleFloats((float) scales[2].maxHalfWidth / scales[9].maxHalfWidth, baseCurve));

        // Despite the names, these are the full screen size; cornerX and cornerY are the top-left
        // of a screen-sized box centred on the centre point. A width of 240 gives cells 30 units
        // wide.
        int halfW = screenWidth;
        int halfH = screenHeight;
        int cornerX = centerX - (halfW >> 1);
        int cornerY = centerY - (halfH >> 1);
        int cellW = halfW / 8;
        int cellH = halfH / 8;
        levelBits = new long[64];
        tiles = new RotatedRect[64];

        long bit = 0x1L;
        int idx = 0;

        // The outer loop walks columns and the inner loop walks rows, so index = col * 8 + row and
        // the 64 cells use every bit of a long.
        for(int col = 0; col < 8; col++) {
            int py = cornerY;
            for(int row = 0; row < 8; row++) {
                levelBits[idx] = bit; bit <<= 1;
                // The y passed is one cell below the row's top, py + cellH.
                tiles[idx] = new RotatedRect(cornerX, py + cellH, cellW, cellH);
                py += cellH; idx++;
            }
            cornerX += cellW;
        }

        // Meshes must be built after the screen fields are parsed, because buildGridMesh reads
        // them.
        buildGridMesh(rectBuffer, gridBuffer);
        lowerLayer = PathDecoder.fromRaw(gridBuffer, (short)-2);
        upperLayer = PathDecoder.fromRaw(rectBuffer, (short)-1);
    }

    /**
     * Consumes exactly the next ten tokens as ints, in order; a missing token or non-numeric text
     * throws from the splitter or parseInt.
     */
    private static int[] readCurve(CharSplitter splitter) {
        int[] curve = new int[10];
        curve[0] = Integer.parseInt(splitter.nextToken());
        curve[1] = Integer.parseInt(splitter.nextToken());
        curve[2] = Integer.parseInt(splitter.nextToken());
        curve[3] = Integer.parseInt(splitter.nextToken());
        curve[4] = Integer.parseInt(splitter.nextToken());
        curve[5] = Integer.parseInt(splitter.nextToken());
        curve[6] = Integer.parseInt(splitter.nextToken());
        curve[7] = Integer.parseInt(splitter.nextToken());
        curve[8] = Integer.parseInt(splitter.nextToken());
        curve[9] = Integer.parseInt(splitter.nextToken());
        return curve;
    }

    public static void setProvider(Mpm3DPage p) { provider = p; }

    /**
     * Maps a layer index to a ThemeColors slot; the index and the slot differ, so index 3 reads
     * slot 10. Indexes 15 and 16 skip the theme and return 0xFF000000 and 0xFFFFFFFF. Any other
     * index returns 0.
     */
    public static int colorFor(boolean theme, int index) {
        switch(index) {
            case -2: return ThemeColors.getColor(theme, 18);
            case -1: return ThemeColors.getColor(theme, 0);
            case 0: return ThemeColors.getColor(theme, 16);
            case 1: return ThemeColors.getColor(theme, 15);
            case 2: return ThemeColors.getColor(theme, 17);
            case 3: return ThemeColors.getColor(theme, 10);
            case 4: return ThemeColors.getColor(theme, 9);
            case 5: return ThemeColors.getColor(theme, 8);
            case 6: return ThemeColors.getColor(theme, 7);
            case 7: return ThemeColors.getColor(theme, 12);
            case 8: return ThemeColors.getColor(theme, 11);
            case 9: return ThemeColors.getColor(theme, 6);
            case 10: return ThemeColors.getColor(theme, 5);
            case 11: return ThemeColors.getColor(theme, 4);
            case 12: return ThemeColors.getColor(theme, 3);
            case 13: return ThemeColors.getColor(theme, 2);
            case 14: return ThemeColors.getColor(theme, 1);
            case 15: return -16777216;
            case 16: return -1;
            default: return 0;
        }
    }

    /**
     * Copies field references, so tileData, lastPath, projection, lastIds and labelPlacer are
     * shared with src. Only tileSet is duplicated, through copy(). startTime is set to the current
     * time rather than copied, and refCount is left as it is.
     */
    protected void copyFrom(Drawable src, boolean full) {
        startTime = System.currentTimeMillis();
        tileData = src.tileData;
        zoom = src.zoom;
        lastPath = src.lastPath;
        ready = src.ready;
        projection = src.projection;
        mapZoomLevel = src.mapZoomLevel;
        lastIds = src.lastIds;
        pathWidth = src.pathWidth;
        pathHeight = src.pathHeight;
        labelPlacer = src.labelPlacer;
        lastStamp = src.lastStamp;
        if(src.tileSet != null) tileSet = src.tileSet.copy();
    }

    protected final void release() {
        // Must be paired with an earlier retain; the pool gets the instance only on the exact
        // transition to zero.
        refCount--; if(refCount == 0) ObjectPool.release(this);
    }

    protected final void retain() { refCount++; }

    /**
     * Basemap points are never offscreen. For other levels, the local corners (-w, -h) and (w, h)
     * are projected to map space and used as bounds, with the first corner giving max x and min y
     * and the second giving min x and max y. The result is true when (tx, ty) lies outside that
     * box. projection must already be set.
     */
    protected final boolean isOffscreen(int tx, int ty, RenderContext ctx) {
        ScaledBounds info = MapConfig.getLevel(ctx.getMapZoomLevel() & 0xFF);
        if(info.label.equals("Basemap")) return false;
        int w = screenWidth;
        int h = screenHeight;
        int[] buf = new int[2];
        projection.localToMap(-w, -h, buf, 0);
        int maxX = buf[0], minY = buf[1];
        projection.localToMap(w, h, buf, 0);
        int minX = buf[0], maxY = buf[1];
        return !(tx >= minX && tx <= maxX && ty >= minY && ty <= maxY);
    }

    /**
     * Hidden when the context zoom lies outside this drawable's zoomRanges entry. Otherwise the
     * context position is projected, y flipped, and checked against a box of x from -0.5w to 1.5w
     * and y from -1.5h to 0.5h. With w = 240 the x range is -120..360.
     */
    protected final boolean isClipped(RenderContext ctx) {
        int zl = ctx.getMapZoomLevel() & 0xFF;
        ScaledBounds info = MapConfig.getLevel(mapZoomLevel);
        int[] range = (int[])zoomRanges.get(info.label);
        if(zl >= range[0] && zl <= range[1]) {
            int[] pt = projectPoint(ctx);
            if(pt[0] < screenWidth * -0.5f || pt[0] > screenWidth * 1.5f ||
               pt[1] < screenHeight * -1.5f || pt[1] > screenHeight * 0.5f) {
                return true;
            }
            return false;
        }
        return true;
    }

    protected final boolean isReady() { return ready; }
    protected final void setReady(boolean v) { ready = v; }

    public final RouteProjector getProjection() { return projection; }
    protected final void setProjection(RouteProjector p) { projection = p; }

    protected final TileBundle getTileData() { return tileData; }
    protected final int getZoom() { return zoom; }

    // Builds the two road layers from the chain segments of the current tile
    protected final boolean buildPathLayers(RouteTileData fillLayer, RouteTileData outlineLayer, RenderContext ctx) {
        // Returns false with both layers untouched when the context has no bundle.
        tileData = ctx.getBundle();
        if (tileData == null) return false;

        short typeA = 0;
        short typeB = 0;
        Vector segmentListA = new Vector();
        Vector segmentListB = new Vector();

        Callback[] records = tileData.getRecords();
        // Flat x,y pairs; vertex id v sits at indexes 2v and 2v+1.
        int[] coords = tileData.getInts();
        RouteProjector proj = projection;
        int[] colorThresholds = getPresetCurve();
        // reset both mesh buffers
        rectBuffer.reset();
        gridBuffer.reset();

        // The clip box is three quarters of the screen size on each side of the local origin; a
        // width of 240 gives -180..180.
        int mapHalfW = (screenWidth * 3) >> 2;
        int mapHalfH = (screenHeight * 3) >> 2;

        int clipLeft = -mapHalfW;
        int clipTop = -mapHalfH;

        boolean isBasemap = false;
        ScaledBounds levelInfo = MapConfig.getLevel(ctx.getMapZoomLevel() & 0xFF);
        // On Basemap the check below skips every record, so both layers end up empty.
        if (levelInfo.label.equals("Basemap")) isBasemap = true;

        int mapTopRight_x, mapTopRight_y, mapBottomLeft_x, mapBottomLeft_y;
        int[] out = new int[2];
        // The clip box corners in map space, used to keep only segments with at least one vertex
        // near the view.
        proj.localToMap(clipLeft, clipTop, out, 0);
        mapTopRight_x = out[0]; mapTopRight_y = out[1];
        proj.localToMap(mapHalfW, mapHalfH, out, 0);
        mapBottomLeft_x = out[0]; mapBottomLeft_y = out[1];

        for(int r = 0; r < records.length; r++) {
            if (!isBasemap && records[r] instanceof ChainSegment) {
                ChainSegment cs = (ChainSegment) records[r];
                int[] verts = cs.getPoints();
                if (verts.length == 0) continue;

                int segLen = verts.length;

                boolean inBounds = false;
                if (!isBasemap) {
                    // One vertex inside the map-space box is enough to keep the whole segment; the
                    // clipping happens afterwards in local space.
                    for (int v = 0; v < segLen; v++) {
                        int bx = coords[(verts[v] << 1)];
                        int by = coords[(verts[v] << 1) + 1];
                        if (bx >= mapBottomLeft_x && bx <= mapTopRight_x && by >= mapTopRight_y && by <= mapBottomLeft_y) {
                            inBounds = true; break;
                        }
                    }
                } else inBounds = true;

                if (inBounds) {
                    // Projects every vertex to local coordinates, interleaved as x,y.
                    int[] local = new int[segLen * 2];
                    for (int v = 0; v < segLen; v++) {
                        int id0 = verts[v];
                        proj.mapToLocal(coords[(id0 << 1)], coords[(id0 << 1) + 1], local, v * 2);
                    }
                    // Splitting runs before clipping so that the clip can trim at finer steps
                    // along long edges.
                    if (maxSegment > 0) local = splitLongSegments(local, maxSegment);
                    // May return an empty array when no point lies in the box; the length check
                    // below then skips the segment.
                    local = clipPolyline(local, mapHalfW, clipLeft, mapHalfH, clipTop);

                    // Identity index list, so simplifyPath may consider every point.
                    int[] idxs = new int[local.length / 2];
                    for (int i = 0; i < idxs.length; i++) idxs[i] = i;

                    // The segment kind chooses a pair of widths from the preset: kinds 1-2 use
                    // entries 6 and 7, 3-4 use 2 and 3, 5-7 use 0 and 1. Other kinds keep the pair
                    // from the previous segment, which starts at 0.
                    switch (cs.getKind()) {
                        case 1:
                        case 2:
                            typeB = (short) colorThresholds[7];
                            typeA = (short) colorThresholds[6];
                            break;
                        case 3:
                        case 4:
                            typeB = (short) colorThresholds[3];
                            typeA = (short) colorThresholds[2];
                            break;
                        case 5:
                        case 6:
                        case 7:
                            typeB = (short) colorThresholds[1];
                            typeA = (short) colorThresholds[0];
                            break;
                    }

                    int[] simplified = PathDecoder.simplifyPath(idxs, local);
                    // At least two points are needed to form a segment.
                    if (simplified.length > 1) {
                        short[] path = new short[simplified.length * 2];
                        for (int k = 0; k < simplified.length; k++) {
                            path[k * 2] = (short) local[simplified[k] * 2];
                            // Local y is negated on the way into the short path.
                            path[k * 2 + 1] = (short) -local[simplified[k] * 2 + 1];
                        }
                        // One flag per segment, shared by both decode calls; the fill call is
                        // passed true and the outline call false for the same array.
                        byte[] flags = new byte[path.length / 2 - 1];
                        int[][] curveA = curveEncoder.decodeSegments(path, 0, path.length / 2, typeA, flags, true, true, true);
                        segmentListA.addElement(curveA);
                        int[][] curveB = curveEncoder.decodeSegments(path, 0, path.length / 2, typeB, flags, false, true, true);
                        segmentListB.addElement(curveB);
                    }
                }
            }
        }

        // Fill and outline layers get ids 14 and 13 and receive their curves in the order the
        // segments were found.
        fillLayer.setTileId((short)14);
        outlineLayer.setTileId((short)13);
        storeCurves(fillLayer, segmentListA);
        storeCurves(outlineLayer, segmentListB);
        return true;
    }

    private static void storeCurves(RouteTileData td, Vector curves) {
        int cnt = curves.size();
        // The node ids are left as zeros; the index array returned afterwards gets one decoded
        // curve per slot, in list order.
        td.setNodeIds(new short[cnt]);
        int[][][] indexes = td.getTileIndex();
        for(int i = 0; i < cnt; i++) indexes[i] = (int[][])curves.elementAt(i);
    }

    // Builds the two route layers, each ending in an arrow head; returns false if the route is unchanged
    protected final boolean buildMarkerLayers(RouteTileData fillLayer, RouteTileData outlineLayer) {
        // Returns true without touching the layers when there is no bundle or the route has fewer
        // than two points, so true does not always mean the layers were rebuilt.
        if(tileData == null) return true;
        RouteProjector proj = projection;
        TileBundle bundle = tileData;

        int[] smooth = RouteSmoother.smoothRoute(bundle, zoom, proj, Drawable.tileScale, MapRenderer.scale);
        if(smooth.length < 4) return true;
        if(maxSegment > 0) smooth = splitLongSegments(smooth, maxSegment);

        // The route is compared element by element after splitting; an identical route returns
        // false and leaves the previous layers in place.
        boolean same = true;
        if(lastPath != null && smooth.length == lastPath.length) {
            for(int i = 0; i < smooth.length; i++) if(smooth[i] != lastPath[i]) { same = false; break; }
        } else same = false;
        if(same) return false;
        lastPath = smooth;

        int[] idxs = new int[smooth.length / 2];
        for(int i = 0; i < idxs.length; i++) idxs[i] = i;
        int[] colors = getPresetCurve();
        // A single flag is enough because every decode below covers exactly one two-point segment.
        byte[] empty = new byte[1];
        short[] path = new short[4];

        // One slot per point: the first n-1 slots hold segments and the last slot holds the arrow
        // head.
        fillLayer.setNodeIds(new short[idxs.length]);
        outlineLayer.setNodeIds(new short[idxs.length]);
        int[][][] ia = fillLayer.getTileIndex();
        int[][][] ib = outlineLayer.getTileIndex();

        for(int i = 0; i < idxs.length - 1; i++) {
            path[0] = (short)smooth[idxs[i] * 2];
            path[1] = (short)-smooth[idxs[i] * 2 + 1];
            path[2] = (short)smooth[idxs[i + 1] * 2];
            path[3] = (short)-smooth[idxs[i + 1] * 2 + 1];
            // colors[0] gives the fill width and colors[1] the outline width.
            ia[i] = curveEncoder.decodeSegments(path, 0, 2, colors[0], empty, true, true, true);
            ib[i] = curveEncoder.decodeSegments(path, 0, 2, colors[1], empty, true, true, true);
        }

        // The last two points fix the arrow direction; they are converted to 16.16 fixed point
        // with y negated, the same flip used for segments.
        int prev = smooth.length - 4;
        int curr = smooth.length - 2;
        int px = smooth[prev] << 16;
        int py = -smooth[prev + 1] << 16;
        int cx = smooth[curr] << 16;
        int cy = -smooth[curr + 1] << 16;

        int ang = FixedMath2.atan2(cy - py, cx - px) >> 16;
        int sina = FixedMath.sinFixed(ang);
        int cosa = FixedMath.cosFixed(ang);
        // size works out to colors[0] + colors[1]; for example, widths 10 and 14 give span 4 and
        // size 24 before the 16.16 shift.
        int span = colors[1] - colors[0];
        int size = (colors[1] << 1) - span;
        size <<= 16;

        smooth = new int[6];
        // A triangle around the end point: one vertex size ahead along the direction, and two at
        // size on either side across it, at (sin, -cos) and (-sin, cos). The coordinates stay in
        // 16.16 fixed point.
        smooth[0] = cx + FixedMath.multiplyFixed(size, cosa);
        smooth[1] = cy + FixedMath.multiplyFixed(size, sina);
        smooth[2] = cx + FixedMath.multiplyFixed(-size, -sina);
        smooth[3] = cy + FixedMath.multiplyFixed(-size, cosa);
        smooth[4] = cx + FixedMath.multiplyFixed(size, -sina);
        smooth[5] = cy + FixedMath.multiplyFixed(size, cosa);

        ia[idxs.length - 1] = new int[][]{smooth};

        // The head outline template is built in plain units before rotation; with colors 10 and 14
        // it gives (-30, -2), (0, 28) and (30, -2) after the int casts.
        int[] arrow = new int[]{
            (int)((-colors[1] << 1) - span * 0.7f), (int)(-span * 0.7f),
            0, colors[1] << 1,
            (int)((colors[1] << 1) + span * 0.7f), (int)(-span * 0.7f)
        };

        sina = FixedMath.sinFixed(ang - 16384);
        cosa = FixedMath.cosFixed(ang - 16384);

        // Each template point is shifted to 16.16 and rotated with the standard 2D rotation using
        // the sine and cosine computed just above.
        for(int i = 0; i < arrow.length / 2; i++) {
            int ax = arrow[i << 1] << 16;
            int ay = arrow[(i << 1) + 1] << 16;
            arrow[i << 1] = FixedMath.multiplyFixed(ax, cosa) - FixedMath.multiplyFixed(ay, sina);
            arrow[(i << 1) + 1] = FixedMath.multiplyFixed(ax, sina) + FixedMath.multiplyFixed(ay, cosa);
        }

        int[] arrow2 = new int[6];
        // Translates the rotated template to the end point, giving the outline arrow head.
        arrow2[0] = cx + arrow[0];
        arrow2[1] = cy + arrow[1];
        arrow2[2] = cx + arrow[2];
        arrow2[3] = cy + arrow[3];
        arrow2[4] = cx + arrow[4];
        arrow2[5] = cy + arrow[5];

        ib[idxs.length - 1] = new int[][]{arrow2};
        // Route layers use ids 16 (fill) and 15 (outline).
        fillLayer.setTileId((short)16);
        outlineLayer.setTileId((short)15);
        return true;
    }

    // Fills gb with a 15x15 checkerboard of quads and rc with the view rectangle
    private static void buildGridMesh(GrowableBuffer rc, GrowableBuffer gb) {
        int mx = screenWidth; int my = screenHeight;
        int dx = centerX; int dy = centerY;
        // A 15x15 checkerboard whose first row starts filled has 8 rows of 8 filled cells and 7
        // rows of 7, or 113 quads; each quad is 4 vertices of 3 shorts.
        gb.ensureCapacity(113 * 12);
        short[] pts = gb.shorts;

        // The grid spans twice the screen size; a width of 240 gives a 32-unit step. Integer
        // division can leave the last column short of the full span by up to 14 units.
        int dxStep = (mx << 1) / 15;
        int dyStep = -(my << 1) / 15;
        int dxStart = mx - dx;
        int dyStart = -(my - dy);

        int k = 0;
        boolean f = true;
        for(int i = 0; i < 15; i++) {
            // Each row flips its starting cell, so filled cells alternate in both directions.
            boolean f2 = f;
            for(int j = 0; j < 15; j++) {
                if(f2) {
                    // Vertex order is (x0,y0), (x0,y1), (x1,y0), (x1,y1) with z = 0; the view
                    // rectangle below uses the same order.
                    pts[k++] = (short)(j * dxStep - dxStart);
                    pts[k++] = (short)(i * dyStep - dyStart);
                    pts[k++] = 0;
                    pts[k++] = (short)(j * dxStep - dxStart);
                    pts[k++] = (short)((i + 1) * dyStep - dyStart);
                    pts[k++] = 0;
                    pts[k++] = (short)((j + 1) * dxStep - dxStart);
                    pts[k++] = (short)(i * dyStep - dyStart);
                    pts[k++] = 0;
                    pts[k++] = (short)((j + 1) * dxStep - dxStart);
                    pts[k++] = (short)((i + 1) * dyStep - dyStart);
                    pts[k++] = 0;
                    gb.addEntry(12);
                }
                f2 = !f2;
            }
            f = !f;
        }

        rc.reset();
        rc.ensureCapacity(12);
        short[] view = rc.shorts;
        // A screen-sized rectangle centred on (centerX, -centerY), with y negated like the grid.
        view[0] = (short)(dx - (mx >> 1));
        view[1] = (short)-(dy - (my >> 1));
        view[2] = 0;
        view[3] = (short)(dx - (mx >> 1));
        view[4] = (short)-(dy + (my >> 1));
        view[5] = 0;
        view[6] = (short)(dx + (mx >> 1));
        view[7] = (short)-(dy - (my >> 1));
        view[8] = 0;
        view[9] = (short)(dx + (mx >> 1));
        view[10] = (short)-(dy + (my >> 1));
        view[11] = 0;
        rc.addEntry(12);
    }

    /**
     * Depends on mapZoomLevel, which is set in prepareRender or loadLayers; returns null when
     * presets has no entry for the label.
     */
    private int[] getPresetCurve() {
        ScaledBounds li = MapConfig.getLevel(this.mapZoomLevel);
        return (int[])presets.get(li.label);
    }

    protected void onChanged() {}

    // Inserts intermediate points so that no segment is longer than maxLen
    private static int[] splitLongSegments(int[] path, int maxLen) {
        // Expects at least two points, since the loop reads the second pair before its first test.
        // For example, (0,0) to (100,0) with maxLen 30 gives a length of 100 and 4 parts, so
        // (25,0), (50,0) and (75,0) are inserted; integer steps can leave the last part slightly
        // longer.
        int x0 = path[0]; int y0 = path[1];
        int idx = 2;
        do {
            int x1 = path[idx++];
            int y1 = path[idx++];
            int dx = x1 - x0;
            int dy = y1 - y0;
            double len = Math.sqrt(dx * dx + dy * dy);
            if(len > maxLen) {
                int parts = (int)Math.ceil(len / maxLen);
                int[] add = new int[(parts - 1) * 2];
                int dxStep = dx / parts;
                int dyStep = dy / parts;
                for(int j = 0; j < parts - 1; j++) {
                    add[j * 2] = x0 + dxStep * (j + 1);
                    add[j * 2 + 1] = y0 + dyStep * (j + 1);
                }
                // at is the index of the current end point; the new points go in just before it.
                int at = idx - 2;
                int[] orig = path;
                path = new int[orig.length + add.length];
                System.arraycopy(orig, 0, path, 0, at);
                System.arraycopy(add, 0, path, at, add.length);
                System.arraycopy(orig, at, path, at + add.length, orig.length - at);
                // Moves idx past the inserted points so the loop continues after the current end
                // point, which becomes the next start.
                idx += add.length;
            }
            x0 = x1; y0 = y1;
        } while(idx < path.length);
        return path;
    }

    // Trims the polyline to the span between the first and last point inside the box, keeping one neighbour on each side
    private static int[] clipPolyline(int[] pts, int maxX, int minX, int maxY, int minY) {
        // Expects a non-empty array. For example, with five points of which only point 2 is
        // inside, the scan finds start index 2 and end index 8, and returns points 1 to 3.
        int len = pts.length;
        int startIdx = -1; int endIdx = -1;
        int idx = 0;
        do {
            int x = pts[idx++];
            int y = pts[idx++];
            if(x >= minX && x <= maxX && y >= minY && y <= maxY) {
                // idx now sits past the inside point, so idx - 4 is the x of the point before it,
                // clamped at the array start.
                startIdx = idx - 4;
                if(startIdx < 0) startIdx = 0;
                break;
            }
        } while(idx < len);

        idx = pts.length - 1;
        do {
            int y = pts[idx--];
            int x = pts[idx--];
            if(x >= minX && x <= maxX && y >= minY && y <= maxY) {
                // idx stands two before the inside point's x, so idx + 5 is the exclusive end
                // after the following point, capped at the length.
                endIdx = idx + 5;
                if(endIdx > len) endIdx = len;
                break;
            }
        } while(idx > 0);

        // With no inside point the result is empty, and when nothing is trimmed the same array is
        // returned.
        if(startIdx != -1 && startIdx != endIdx) {
            if(startIdx == 0 && endIdx == len) return pts;
            int[] out = new int[endIdx - startIdx];
            System.arraycopy(pts, startIdx, out, 0, endIdx - startIdx);
            return out;
        }
        return new int[0];
    }

    /**
     * Projects the context position to local coordinates and negates y, the same flip the path
     * layers use.
     */
    protected final int[] projectPoint(RenderContext ctx) {
        int[] pos = ctx.getPosition();
        int[] loc = new int[2];
        projection.mapToLocal(pos[0], pos[1], loc, 0);
        loc[1] = -loc[1];
        return loc;
    }

    public final int[] transformPoint(int x, int y) { return transformPoints(new int[]{x, y}); }

    /**
     * Returns all zeros when no projection is set. An odd trailing element is ignored, and
     * transform is applied in place on the output array.
     */
    public final int[] transformPoints(int[] pts) {
        int[] out = new int[pts.length];
        if(projection == null) return out;
        int halfLen = pts.length >> 1;
        for(int i = 0; i < halfLen; i++) {
            projection.mapToLocal(pts[i << 1], pts[(i << 1) + 1], out, i << 1);
            if(invertY) out[(i << 1) + 1] = -out[(i << 1) + 1];
        }
        transform(out, out);
        return out;
    }

    /**
     * Builds a new projection centred on the context position on each call. It then runs onPrepare
     * and the subclass transformPoints, and converts each of the length output pairs back to map
     * coordinates in place, undoing the y flip when invertY is set.
     */
    protected final void prepareRender(RenderContext ctx, int[] src, int srcOff, int length, int[] dst, int dstOff, int w, int h) {
        pathWidth = w;
        pathHeight = h;
        int[] pos = ctx.getPosition();
        int sx = pos[0]; int sy = pos[1];
        int lvl = ctx.getMapZoomLevel() & 0xFF;
        mapZoomLevel = lvl;
        projection = new RouteProjector(null,
            screenWidth, screenHeight,
            centerX, centerY,
            sx, sy,
            lvl, 0,
            false, 10);

        onPrepare(ctx);
        transformPoints(src, srcOff, length, dst, dstOff);

        for(int i = 0; i < length; i++) {
            if(invertY) projection.localToMap(dst[dstOff], -dst[dstOff + 1], dst, dstOff);
            else projection.localToMap(dst[dstOff], dst[dstOff + 1], dst, dstOff);
            dstOff += 2;
        }
    }

    /**
     * Decodes only entries whose arc is still null, and only when no visibility data exists or the
     * entry's id bits meet the vis mask. Layer ids 3 to 12 pick preset entries in a mixed order;
     * any other id, or a missing curve, uses 10.
     */
    protected final void fillCurves(SortedItemList list, int layerId, long vis) {
        int offset = 0;
        long[] ids = list.getIds();
        RouteTileData data = list.findById(layerId);
        if(data == null) return;
        short[] links = data.getLinkIds();
        int[][][] arc = data.getTileIndex();
        short[] nodes = data.getNodeIds();
        int[] curve = getPresetCurve();
        int threshold;
        switch(curve == null ? -1 : layerId) {
            case 3: threshold = curve[5]; break;
            case 4: threshold = curve[4]; break;
            case 5: threshold = curve[9]; break;
            case 6: threshold = curve[8]; break;
            case 7: threshold = curve[7]; break;
            case 8: threshold = curve[6]; break;
            case 9: threshold = curve[3]; break;
            case 10: threshold = curve[2]; break;
            case 11: threshold = curve[1]; break;
            case 12: threshold = curve[0]; break;
            default: threshold = 10; break;
        }
        if(nodes == null) return;

        for(int i = 0; i < arc.length; i++) {
            if((ids == null || links == null || (ids[links[i]] & vis) != 0L) && arc[i] == null) {
                short count = data.getNodeIds()[i];
                boolean newFlags = false;
                byte[] flags = data.getSegmentFlags()[i];
                // Entries with no stored flags get a fresh array of count - 1, and the decoder is
                // told to fill it.
                if(flags == null) {
                    newFlags = true;
                    flags = new byte[count - 1];
                }
                arc[i] = lineEncoder.decodeSegments(data.getEdgeIds(), offset, count, threshold, flags, newFlags, true, true);
            }
            // Advances by every entry's point count, decoded or not, so offset stays aligned with
            // the interleaved edge coordinates.
            offset += nodes[i] << 1;
        }
    }

    protected boolean loadLayers(RenderContext ctx) {
        // Clears the cached route, tile set and label placer, so the next marker build always
        // re-encodes.
        mapZoomLevel = ctx.getMapZoomLevel() & 0xFF;
        lastPath = null;
        tileSet = null;
        labelPlacer = null;

        TileBundle bundle;
        // Records are read only when ready is set. Type 0x1B supplies id masks and 0x1E the tile
        // set and label features; an IOException is printed and the scan continues.
        if(ready && (bundle = ctx.getTileBundle()) != null) {
            long[] lc = null;
            Callback[] recs = bundle.getRecords();
            for(int i = 0; i < recs.length; i++) {
                if(recs[i] instanceof TypedData) {
                    TypedData td = (TypedData)recs[i];
                    switch(td.getType()) {
                        case 0x1B:
                            try {
                                byte[] data = td.getData();
                                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                                lc = TileReader.readIds(dis);
                            } catch(IOException e) { e.printStackTrace(); }
                            break;
                        case 0x1E:
                            try {
                                byte[] payload = td.getData();
                                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(payload));
                                tileSet = TileReader.readTileSet(dis, 3);
                                labelPlacer = new RoadMapRenderer();
                                labelPlacer.buildFeatures(bundle, tileSet, bundle.getStrings());
                            } catch(IOException e) { e.printStackTrace(); }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Masks are applied after the scan so they reach the tile set no matter which record
            // came first.
            if(lc != null) {
                if(tileSet != null) tileSet.setIds(lc);
                if(labelPlacer != null) labelPlacer.setFeatureMasks(lc);
            }
        }

        // The two static mesh layers are always added, including when the bundle gave nothing.
        if(tileSet == null) tileSet = new SortedItemList();
        tileSet.insertSorted(lowerLayer);
        tileSet.insertSorted(upperLayer);
        return true;
    }

    public static boolean isBasicLevel(int level) { return level >= 0 && level <= 2; }

    /**
     * Odd levels from 3 to 15, except 13.
     */
    public static boolean isLabelLevel(int level) {
        switch(level) {
            case 3:
            case 5:
            case 7:
            case 9:
            case 11:
            case 15:
                return true;
            default:
                return false;
        }
    }

    public static boolean isOverlayLevel(int level) {
        // Together the two tests return true for every level outside -2..2.
        if(level >= 13 && level <= 16) return true;
        return (level < -2 || level > 2);
    }

    /**
     * Does nothing when the source is missing, and creates and inserts the destination when
     * needed. The destination receives the source's array references and takes dstId as its tile
     * id.
     */
    protected static void copyTile(SortedItemList list, int srcId, int dstId) {
        RouteTileData src = list.findById(srcId);
        if(src == null) return;
        RouteTileData dst = list.findById(dstId);
        if(dst == null) { dst = new RouteTileData(); list.insertSorted(dst); }
        dst.setLinkIds(src.getLinkIds());
        dst.setNodeIds(src.getNodeIds());
        dst.setTileId((short)dstId);
        dst.setEdgeIds(src.getEdgeIds());
        dst.setIndexes(src.getIndexes());
    }

    public static boolean isFlipped() { return invertY; }

    public final SortedItemList getTileSet() { return tileSet; }
    public final long getLastStamp() { return lastStamp; }

    /**
     * onPrepare runs inside prepareRender after the projection is built and before the 5-argument
     * transformPoints; transform receives the same array as source and destination from
     * transformPoints(int[]).
     */
    protected abstract void onPrepare(RenderContext ctx);
    protected abstract boolean isTileReady(RenderContext ctx);
    protected abstract void onRender(RenderContext ctx);
    protected abstract void renderTo(Graphics2 g, Bitmap bmp, RenderContext ctx);
    protected abstract void transformPoints(int[] in, int inOff, int len, int[] out, int outOff);
    public abstract void transform(int[] src, int[] dst);
}
