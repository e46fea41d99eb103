/*
 * Builds the triangle-strip geometry for a 3D map view from route legs, a computed path and cached
 * map features. The static initialize parses a comma-separated config into the view size, view
 * centre, per-detail-level value tables and zoom tables. It also lays out an 8x8 tile grid and
 * builds two background blocks. initialize must run before any instance builds geometry, because
 * it creates the triangulators, buffers and level tables. Per instance, setupRender builds a
 * TileTransform from the view's focus and zoom, buildWorld loads the sorted block list and layer
 * masks from the map's typed data, and buildTiles, buildPathTiles and fillTiles turn points into
 * strips through TriStripBuilder. Instances are counted with acquire and release, and subclasses
 * supply the viewport, projection and painting steps.
 */
package com.garmin.obn.client.mpm.threed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.mapdata.DetailLevel;
import com.garmin.obn.client.mapdata.DetailLevels;
import com.garmin.obn.client.mapdata.MapConfig;
import unnamed.Bootstrap;
import unnamed.Tokenizer;
import unnamed.SortedEntryList;
import unnamed.RoutePathFinder;
import unnamed.MapViewState;
import unnamed.ColorPalette;
import unnamed.MeshReader;
import unnamed.FeatureRenderer;
import unnamed.FeatureBlock;
import unnamed.TileTransform;
import unnamed.Fixed32Math;
import unnamed.MapLayer;
import unnamed.Feature;
import unnamed.IntGrid;
import unnamed.Fixed16Math;
import unnamed.FinishFlagPainter;
import unnamed.TileData;
import unnamed.RotatedRect;
import unnamed.TypedData;
import unnamed.RouteLeg;

public abstract class MapRenderer implements IntGrid {
    /**
     * View size in pixels, read from the config by initialize; the grid, clip box and cull window
     * are all derived from it.
     */
    protected static int viewWidth;

    protected static int viewHeight;

    /**
     * Screen point of the view centre, also from the config; the grid and both background quads
     * are placed around it.
     */
    protected static int centerX;

    protected static int centerY;

    /**
     * Set to 100 times MapConfig.threedScale, so a scale of 1.5 gives 150; passed to
     * RoutePathFinder.computePath.
     */
    private static int pixelScale;

    /**
     * Maps a detail-level label to its ten scaled values. Under config version 1.0.0 only Xtreme,
     * High and Medium are filled, so other labels look up null.
     */
    private static Hashtable detailLevels;

    /**
     * Maps a detail-level label to an inclusive {min, max} range of view zoom codes; isCulled
     * reads it.
     */
    protected static Hashtable zoomRanges;

    /**
     * Maps a detail-level label to ten distances, scaled against the High entry by level
     * half-widths.
     */
    protected static Hashtable zoomDistances;

    /**
     * Holds one quad over the view area; initialize turns it into primaryTiles.
     */
    private static ChunkBuffer primaryBuffer = new ChunkBuffer();

    /**
     * Holds the checkerboard quads; initialize turns them into secondaryTiles.
     */
    private static ChunkBuffer secondaryBuffer = new ChunkBuffer();

    /**
     * Upper bound on segment length for simplifyPath; a value of zero or less turns that step off.
     */
    private static int maxSegmentLength;

    protected static float[] levelSizes = new float[] { 40.0F, 40.0F,
            40.0F, 40.0F, 40.0F, 40.0F, 40.0F, 40.0F, 40.0F, 40.0F };

    protected static final boolean[] levelVisibility = { true, true, true,
            true, true, true, false, false, false, false };

    /**
     * One bit per grid tile, index i*8+j holding 1L << index, so all 64 bits of a long are used.
     */
    protected static long[] tileMasks;

    protected static RotatedRect[] tiles;

    protected int width;

    protected int height;

    protected static boolean flipY = false;

    /**
     * Starts at -1 and is carried over by copyFrom; getRenderStamp returns it.
     */
    protected long version = -1L;

    /**
     * Used by buildTiles and buildPathTiles for route and path strips.
     */
    private static TriStripBuilder triangulator;

    /**
     * Kept apart from triangulator and used only by fillTiles for cached map features.
     */
    private static TriStripBuilder lineTriangulator;

    private static FeatureBlock primaryTiles;

    private static FeatureBlock secondaryTiles;

    /**
     * The first two ids, -2 and -1, are the keys given to the background blocks; colorForIndex
     * accepts the same ids.
     */
    public static final int[] layerIds = { -2, -1, 0, 1, 5, 2, 6,
            3, 4, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

    protected static FinishFlagPainter labelRenderer = new FinishFlagPainter();

    /**
     * Counter for acquire and release; copyFrom leaves it alone, so each instance keeps its own
     * count.
     */
    private int lockCount;

    private static Mpm3DView listener;

    protected TileData mapData;

    /**
     * Path coordinates from the last buildPathTiles run; a path that matches it value by value is
     * not rebuilt. buildWorld resets it to null.
     */
    private int[] lastPath;

    protected boolean active;

    protected TileTransform projection;

    protected int detailLevel;

    protected long startTime;

    protected int zoomLevel;

    protected SortedEntryList tileCache;

    protected int[] sourceIndices;

    protected FeatureRenderer labelLayer;

    /**
     * Layer bits that fillTiles tests against each style's entry in the list's ranges; copied by
     * copyFrom.
     */
    protected long layerMask;

    protected int[] routeArrow;

    /**
     * Must run once before any instance builds geometry. Every token read uses Integer.parseInt or
     * Float.parseFloat, so a malformed config stops it with a NumberFormatException. A version
     * string other than the two handled here skips all reading, leaving the view fields at zero.
     */
    public static void initialize() {
        int[] levelValues = null;
        float[] baseDistances = null;
        TriStripBuilder.initTables();
        triangulator = new TriStripBuilder();
        lineTriangulator = new TriStripBuilder();
        zoomDistances = new Hashtable();
        zoomRanges = new Hashtable();
        // The config is one comma-separated token list whose first token names its layout version.
        Tokenizer tk = new Tokenizer(DetailLevels.getConfig(), ',');
        float scale = MapConfig.threedScale;
        String version;
        pixelScale = (int) (100.0F * scale);
        // Layout 1.0.0 lists width, height, centre x and y, one shared set of ten level values,
        // scale factors for Xtreme, High and Medium, one ignored token and then the segment limit.
        if ((version = tk.nextToken()).equals("1.0.0")) {
            viewWidth = Integer.parseInt(tk.nextToken());
            viewHeight = Integer.parseInt(tk.nextToken());
            centerX = Integer.parseInt(tk.nextToken());
            centerY = Integer.parseInt(tk.nextToken());
            levelValues = new int[10];
            levelValues[0] = Integer.parseInt(tk.nextToken());
            levelValues[1] = Integer.parseInt(tk.nextToken());
            levelValues[2] = Integer.parseInt(tk.nextToken());
            levelValues[3] = Integer.parseInt(tk.nextToken());
            levelValues[4] = Integer.parseInt(tk.nextToken());
            levelValues[5] = Integer.parseInt(tk.nextToken());
            levelValues[6] = Integer.parseInt(tk.nextToken());
            levelValues[7] = Integer.parseInt(tk.nextToken());
            levelValues[8] = Integer.parseInt(tk.nextToken());
            levelValues[9] = Integer.parseInt(tk.nextToken());
            detailLevels = new Hashtable();
            // Each label gets the same ten base values passed through scaleInts with its own
            // factor, read in the order Xtreme, High, Medium.
            detailLevels.put("Xtreme", TriStripBuilder
                    .scaleInts(Float.parseFloat(tk.nextToken()), levelValues));
            detailLevels.put("High", TriStripBuilder
                    .scaleInts(Float.parseFloat(tk.nextToken()), levelValues));
            detailLevels.put("Medium", TriStripBuilder
                    .scaleInts(Float.parseFloat(tk.nextToken()), levelValues));
            // This token is read and discarded so that the next one is the segment limit.
            tk.nextToken();
            maxSegmentLength = Integer.parseInt(tk.nextToken());
        } else if (version.equals("1.1.0")) {
            viewWidth = Integer.parseInt(tk.nextToken());
            viewHeight = Integer.parseInt(tk.nextToken());
            centerX = Integer.parseInt(tk.nextToken());
            centerY = Integer.parseInt(tk.nextToken());
            tk.nextToken();
            maxSegmentLength = Integer.parseInt(tk.nextToken());
            detailLevels = new Hashtable();
            // each level lists its ten values before its scale factor
            levelValues = readLevelValues(tk);
            detailLevels.put("Xtreme", TriStripBuilder.scaleInts(Float
                    .parseFloat(tk.nextToken()), levelValues));
            levelValues = readLevelValues(tk);
            detailLevels.put("High", TriStripBuilder.scaleInts(Float
                    .parseFloat(tk.nextToken()), levelValues));
            levelValues = readLevelValues(tk);
            detailLevels.put("Medium", TriStripBuilder.scaleInts(Float
                    .parseFloat(tk.nextToken()), levelValues));
            levelValues = readLevelValues(tk);
            detailLevels.put("Low", TriStripBuilder.scaleInts(Float
                    .parseFloat(tk.nextToken()), levelValues));
            levelValues = readLevelValues(tk);
            detailLevels.put("Lowest", TriStripBuilder.scaleInts(Float
                    .parseFloat(tk.nextToken()), levelValues));
            levelValues = readLevelValues(tk);
            detailLevels.put("Basemap", TriStripBuilder.scaleInts(Float
                    .parseFloat(tk.nextToken()), levelValues));
        }
        // Ranges are inclusive zoom codes. High and Medium share 2 to 5, so both labels accept the
        // same zooms in isCulled.
        zoomRanges.put("Xtreme", new int[] { 0, 1 });
        zoomRanges.put("High", new int[] { 2, 5 });
        zoomRanges.put("Medium", new int[] { 2, 5 });
        zoomRanges.put("Low", new int[] { 6, 6 });
        zoomRanges.put("Lowest", new int[] { 7, 8 });
        zoomRanges.put("Basemap", new int[] { 9, 9 });
        DetailLevel[] levels = DetailLevels.levels;
        // The distances all scale with threedScale; at scale 1.0 the first is 125.
        baseDistances = new float[] { 125.0F * scale, 175.0F * scale,
                600.0F * scale, 850.0F * scale, 1200.0F * scale,
                1800.0F * scale, 10000.0F * scale, 48000.0F * scale,
                96000.0F * scale, 250000.0F * scale };
        zoomDistances = new Hashtable();
        // The ratio is the half-width of level 2 over that of the other level. If level 0 is half
        // as wide as level 2, Xtreme distances come out doubled. High uses the base array itself,
        // unscaled.
        zoomDistances.put("Xtreme", TriStripBuilder
                .scaleFloats((float) levels[2].maxHalfWidth / levels[0].maxHalfWidth,
                        baseDistances));
        zoomDistances.put("High", baseDistances);
        zoomDistances.put("Medium", TriStripBuilder.scaleFloats(
                (float) levels[2].maxHalfWidth / levels[4].maxHalfWidth, baseDistances));
        zoomDistances.put("Low", TriStripBuilder.scaleFloats(
                (float) levels[2].maxHalfWidth / levels[6].maxHalfWidth, baseDistances));
        zoomDistances.put("Lowest", TriStripBuilder.scaleFloats(
                (float) levels[2].maxHalfWidth / levels[7].maxHalfWidth, baseDistances));
        zoomDistances.put("Basemap", TriStripBuilder.scaleFloats(
                (float) levels[2].maxHalfWidth / levels[9].maxHalfWidth, baseDistances));
        int vw = viewWidth;
        int vh = viewHeight;
        int cx = centerX;
        int cy = centerY;
        // Tile size is an eighth of the view; with a 240-pixel width each tile is 30 wide, and
        // integer division drops any remainder.
        int incX = vw / 8;
        int incY = vh / 8;
        tileMasks = new long[64];
        tiles = new RotatedRect[64];
        long layerBit = 1L;
        int index = 0;
        // Columns start at the left edge of the view around centerX. The outer loop walks x and
        // the inner loop walks y, so index = column*8 + row.
        int startX = cx - (vw >> 1);
        int startY;
        // 8x8 grid of view tiles, each with its own mask bit
        for (int i = 0; i < 8; i++) {
            startY = cy - (vh >> 1);
            for (int j = 0; j < 8; j++) {
                tileMasks[index] = layerBit;
                layerBit <<= 1;
                // Each rectangle is passed its left x, its top y plus one tile height, and the
                // tile width and height.
                tiles[index] = new RotatedRect(startX, startY + incY,
                        incX, incY);
                index++;
                startY += incY;
            }
            startX += incX;
        }
        // Both buffers must be filled before buildModel reads them; the models get keys -2 and -1,
        // and buildWorld inserts them into every tile list.
        initBuffers(primaryBuffer, secondaryBuffer);
        secondaryTiles = TriStripBuilder.buildModel(secondaryBuffer,
                (short) -2);
        primaryTiles = TriStripBuilder.buildModel(primaryBuffer,
                (short) -1);
    }

    /**
     * Reads exactly ten tokens as integers in order, so each call moves the tokenizer past one
     * level's value list.
     */
    private static int[] readLevelValues(Tokenizer tk) {
        int[] result = new int[10];
        result[0] = Integer.parseInt(tk.nextToken());
        result[1] = Integer.parseInt(tk.nextToken());
        result[2] = Integer.parseInt(tk.nextToken());
        result[3] = Integer.parseInt(tk.nextToken());
        result[4] = Integer.parseInt(tk.nextToken());
        result[5] = Integer.parseInt(tk.nextToken());
        result[6] = Integer.parseInt(tk.nextToken());
        result[7] = Integer.parseInt(tk.nextToken());
        result[8] = Integer.parseInt(tk.nextToken());
        result[9] = Integer.parseInt(tk.nextToken());
        return result;
    }

    public static void setListener(Mpm3DView l3d) {
        listener = l3d;
    }

    /**
     * Maps a layer id from layerIds to a colour. Ids -2 to 14 pick a ColorPalette slot for day or
     * night, 15 and 16 return fixed values without the palette, and any other id gives 0.
     */
    public static int colorForIndex(boolean dayMode, int idx) {
        switch (idx) {
        case -2:
            return ColorPalette.getColor(dayMode, 18);
        case -1:
            return ColorPalette.getColor(dayMode, 0);
        case 0:
            return ColorPalette.getColor(dayMode, 16);
        case 1:
            return ColorPalette.getColor(dayMode, 15);
        case 2:
            return ColorPalette.getColor(dayMode, 17);
        case 3:
            return ColorPalette.getColor(dayMode, 10);
        case 4:
            return ColorPalette.getColor(dayMode, 9);
        case 5:
            return ColorPalette.getColor(dayMode, 8);
        case 6:
            return ColorPalette.getColor(dayMode, 7);
        case 7:
            return ColorPalette.getColor(dayMode, 12);
        case 8:
            return ColorPalette.getColor(dayMode, 11);
        case 9:
            return ColorPalette.getColor(dayMode, 6);
        case 10:
            return ColorPalette.getColor(dayMode, 5);
        case 11:
            return ColorPalette.getColor(dayMode, 4);
        case 12:
            return ColorPalette.getColor(dayMode, 3);
        case 13:
            return ColorPalette.getColor(dayMode, 2);
        case 14:
            return ColorPalette.getColor(dayMode, 1);
        case 15:
            return -16777216;
        case 16:
            return -1;
        default:
            return 0;
        }
    }

    /**
     * Takes another renderer's state by reference, so both share projection, map data, path and
     * index arrays. Only the tile list is duplicated, through copy(), and startTime is set to now
     * rather than copied.
     */
    protected void copyFrom(MapRenderer source, boolean copyCache) {
        startTime = System.currentTimeMillis();
        mapData = source.mapData;
        detailLevel = source.detailLevel;
        lastPath = source.lastPath;
        active = source.active;
        projection = source.projection;
        zoomLevel = source.zoomLevel;
        sourceIndices = source.sourceIndices;
        width = source.width;
        height = source.height;
        labelLayer = source.labelLayer;
        version = source.version;
        layerMask = source.layerMask;
        routeArrow = source.routeArrow;
        // A null source list leaves this instance's own tileCache untouched instead of clearing
        // it.
        if (source.tileCache != null)
            tileCache = source.tileCache.copy();
    }

    /**
     * Must be paired with acquire. The instance goes to ObjectPool.release only on the call that
     * brings the count to exactly zero, so a count pushed below zero never reaches zero again.
     */
    protected final void release() {
        lockCount--;
        if (lockCount == 0)
            ObjectPool.release(this);
    }

    protected final void acquire() {
        lockCount++;
    }

    /**
     * Returns false for any point when the view's zoom resolves to the Basemap level. Otherwise it
     * returns false when the point lies in the map box found by mapping the screen corners (-w,-h)
     * and (w,h), and true when the point lies outside it.
     */
    protected final boolean isOutsideView(int mapX, int mapY,
            MapViewState view) {
        DetailLevel level = DetailLevels.getLevel(view
                .getMapZoomLevel() & 255);
        boolean inside = true;
        if (level.label.equals("Basemap"))
            inside = false;
        else {
            int w = viewWidth;
            int h = viewHeight;
            int maxX, minY;
            int[] coords1 = new int[2];
            // toMap writes the map point for the screen corner into coords1; both corners are
            // taken at the full view size on either side of the origin.
            projection.toMap(-w, -h, coords1, 0);
            maxX = coords1[0];
            minY = coords1[1];
            int[] coords2 = new int[2];
            projection.toMap(w, h, coords2, 0);
            int minX = coords2[0], maxY = coords2[1];
            if (mapX >= minX && mapX <= maxX && mapY >= minY && mapY <= maxY) {
                inside = false;
            }
        }
        return inside;
    }

    /**
     * Returns false (drawn) only when two tests pass. The view's zoom code must lie in the range
     * for this renderer's own zoomLevel label, and the projected focus point must fall in a window
     * larger than the view.
     */
    protected final boolean isCulled(MapViewState view) {
        int code = view.getMapZoomLevel();
        boolean invisible = true;
        int[] range = (int[]) MapRenderer.zoomRanges
                .get(DetailLevels.getLevel(zoomLevel).label);
        // Only the low 8 bits of the zoom value are compared against the range.
        if (((code &= 255) >= range[0]) && (code <= range[1])) {
            int[] coords = toScreen(view);
            // The window is -0.5 to 1.5 view widths across and -1.5 to 0.5 view heights down,
            // measured after toScreen has negated y; with a 240-pixel width, x must lie between
            // -120 and 360.
            if ((coords[0] >= (float) viewWidth * -0.5F)
                    && (coords[0] <= (float) viewWidth * 1.5F)
                    && (coords[1] >= (float) viewHeight * -1.5F)
                    && (coords[1] <= (float) viewHeight * 0.5F))
                invisible = false;
        }
        return invisible;
    }

    protected final boolean isMapLoaded() {
        return active;
    }

    protected final void setMapLoaded(boolean val) {
        active = val;
    }

    public final TileTransform getTransform() {
        return projection;
    }

    protected final void setTransform(TileTransform t) {
        projection = t;
    }

    protected final TileData getMapData() {
        return mapData;
    }

    protected final int getDetailLevel() {
        return detailLevel;
    }

    /**
     * Builds two strip sets for the route legs in view: the first goes into groundStrips with
     * priority 14, the second into flatStrips with priority 13. Returns false only when the view
     * has no route, leaving both blocks untouched.
     */
    protected final boolean buildTiles(FeatureBlock groundStrips,
            FeatureBlock flatStrips, MapViewState view) {
        // The route replaces mapData, so buildPathTiles later works from this same route.
        mapData = view.getRoute();
        if (mapData == null)
            return false;
        short color1 = 0, color2 = 0;
        Vector[] sets = new Vector[] { new Vector(), new Vector() };
        Feature[] features = mapData.getFeatures();
        int[] coords = mapData.getCoordinates();
        TileTransform projection = this.projection;
        int[] limits = getLevelLimits();
        primaryBuffer.clear();
        secondaryBuffer.clear();
        int hw = viewWidth;
        int hh = viewHeight;
        // The clip box reaches three quarters of the view size on each side of the origin; with a
        // 240-pixel width, x runs from -180 to 180.
        hw = hw * 3 >> 2;
        hh = hh * 3 >> 2;
        int halfW = hw;
        hw = -hw;
        int halfH = hh;
        hh = -hh;
        // At the Basemap level no leg passes the test below, so both blocks end up empty.
        boolean hideCulled = false;
        DetailLevel dl = DetailLevels.getLevel(view
                .getMapZoomLevel() & 255);
        if (dl.label.equals("Basemap"))
            hideCulled = true;
        int[] pt = new int[2];
        int maxX, minY;
        // Mapping the two screen corners gives the map box used to decide whether a leg is near
        // enough to build.
        projection.toMap(hw, hh, pt, 0);
        maxX = pt[0];
        minY = pt[1];
        projection.toMap(halfW, halfH, pt, 0);
        int minX = pt[0], maxY = pt[1];
        RouteLeg leg;
        for (int i = 0; i < features.length; i++) {
            // Only RouteLeg features with at least one point index are considered; other feature
            // types are skipped.
            if (!hideCulled && features[i] instanceof RouteLeg) {
                leg = (RouteLeg) features[i];
                int[] idxs = leg.getPointIndices();
                if (idxs.length == 0)
                    continue;
                int count = idxs.length, j, ndx, ndx2;
                int[] clipped;
                boolean inside = false;
                if (!hideCulled) {
                    // A leg is kept as soon as any one of its points falls in the map box; the
                    // rest of its points are not tested.
                    for (j = 0; j < count; j++) {
                        ndx = coords[idxs[j] << 1];
                        ndx2 = coords[(idxs[j] << 1) + 1];
                        if ((ndx >= minX) && (ndx <= maxX)
                                && (ndx2 >= minY) && (ndx2 <= maxY)) {
                            inside = true;
                            break;
                        }
                    }
                } else
                    inside = true;
                if (inside) {
                    clipped = new int[count << 1];
                    for (j = 0; j < count; j++) {
                        int n1 = idxs[j] << 1;
                        ndx = coords[n1];
                        ndx2 = coords[n1 + 1];
                        // Every point of a kept leg is projected, including those outside the box,
                        // so clipPath can keep one neighbour on each side.
                        projection.toScreen(ndx, ndx2, clipped, j << 1);
                    }
                    // Long screen segments are split before clipping, so the kept pieces near the
                    // view have bounded length.
                    if (maxSegmentLength > 0 && count > 1)
                        clipped = MapRenderer.simplifyPath(clipped,
                                maxSegmentLength);
                    // The clip box order is maxX, minX, maxY, minY, which matches clipPath's
                    // parameters; a leg with no point left in the box becomes an empty array.
                    clipped = MapRenderer.clipPath(clipped, halfW, hw,
                            halfH, hh);
                    // Starts as an identity index list over the clipped points so decimatePoints
                    // can return the subset it keeps.
                    int[] kept = new int[clipped.length >> 1];
                    for (j = 0; j < kept.length; j++) {
                        kept[j] = j;
                    }
                    // The leg kind selects two entries of the level values: kinds 3 and 4 use 3
                    // and 2, kinds 5 to 7 use 1 and 0, kinds 1 and 2 use 7 and 6. Any other kind
                    // reuses the previous leg's values, or 0 for the first leg.
                    switch (leg.getKind()) {
                    case 3:
                    case 4:
                        color1 = (short) limits[3];
                        color2 = (short) limits[2];
                        break;
                    case 5:
                    case 6:
                    case 7:
                        color1 = (short) limits[1];
                        color2 = (short) limits[0];
                        break;
                    case 1:
                    case 2:
                        color1 = (short) limits[7];
                        color2 = (short) limits[6];
                    }
                    // A leg reduced to fewer than two points yields no strips.
                    kept = TriStripBuilder
                            .decimatePoints(kept, clipped);
                    if (kept.length > 1) {
                        short[] finalCoords = new short[kept.length << 1];
                        for (j = 0; j < kept.length; j++) {
                            // Values are cut to short and y is negated, matching the negated y of
                            // the background quads.
                            finalCoords[j << 1] = (short) (clipped[kept[j] << 1]);
                            finalCoords[(j << 1) + 1] = (short) (-clipped[(kept[j] << 1) + 1]);
                        }
                        // One byte per segment, shared by both calls below. The first call passes
                        // true for the flag that fillTiles sets when its byte array is new, and
                        // the second passes false.
                        byte[] cache = new byte[(finalCoords.length >> 1) - 1];
                        // Each leg adds one strip array to each set at the same index, so the two
                        // blocks stay aligned leg for leg.
                        int[][] strips = MapRenderer.triangulator
                                .buildStrips(finalCoords, 0, finalCoords.length >> 1,
                                        color2, cache, true, true, true);
                        sets[0].addElement(strips);
                        strips = MapRenderer.triangulator.buildStrips(
                                finalCoords, 0, finalCoords.length >> 1,
                                color1, cache, false, true, true);
                        sets[1].addElement(strips);
                    }
                }
            }
        }
        groundStrips.setPriority((short) 14);
        flatStrips.setPriority((short) 13);
        storeTiles(groundStrips, sets[0]);
        storeTiles(flatStrips, sets[1]);
        return true;
    }

    /**
     * Sizes the block by giving it a fresh point-count array of one entry per strip array, then
     * fills the block's cached geometry slots in order. The cached geometry array must be at least
     * as long as that count.
     */
    private static void storeTiles(FeatureBlock block, Vector tiles) {
        int count = tiles.size();
        block.setPointCounts(new short[count]);
        int[][][] data = block.getCachedGeometry();
        for (int i = 0; i < count; i++) {
            data[i] = (int[][]) tiles.elementAt(i);
        }
    }

    /**
     * Builds one strip array per path segment into each block and puts an arrow head in the last
     * slot of each. Returns false only when the new path equals lastPath value by value. A missing
     * route or fewer than two points returns true without changing the blocks.
     */
    protected final boolean buildPathTiles(FeatureBlock sideStrips,
            FeatureBlock topStrips) {
        if (mapData == null)
            return true;
        TileTransform t = projection;
        TileData m = mapData;
        // The path comes back as flat x,y pairs and is rebuilt from the route on every call; the
        // comparison below decides whether any strips change.
        int[] coords = RoutePathFinder.computePath(m, detailLevel,
                t, pixelScale, MapLayer.scale);
        if (coords.length < 4)
            return true;
        if (maxSegmentLength > 0)
            coords = MapRenderer.simplifyPath(coords, maxSegmentLength);
        boolean match = true;
        // The loop keeps scanning after a mismatch, but any single differing value is enough to
        // rebuild.
        if ((lastPath != null) && (coords.length == lastPath.length)) {
            for (int i = 0; i < coords.length; i++) {
                if (coords[i] != lastPath[i])
                    match = false;
            }
        } else
            match = false;
        if (match)
            return false;
        // Stored before building, so the next call with the same path returns false straight away.
        lastPath = coords;
        int[] index = new int[coords.length / 2];
        for (int i = 0; i < coords.length / 2; i++) {
            index[i] = i;
        }
        int[] limits = getLevelLimits();
        int ax, ay, bx, by, ndx;
        byte[] cache = new byte[1];
        short[] finalCoords;
        finalCoords = new short[4];
        sideStrips.setPointCounts(new short[index.length]);
        topStrips.setPointCounts(new short[index.length]);
        int[][][] data1 = sideStrips.getCachedGeometry();
        int[][][] data2 = topStrips.getCachedGeometry();
        // Segment i joins points i and i+1; the side block gets width value 0 and the top block
        // width value 1. Slot index.length - 1 is left for the arrow.
        for (int i = 0; i < index.length - 1; i++) {
            ndx = index[i] << 1;
            ax = coords[ndx];
            ay = coords[ndx + 1];
            ndx = index[i + 1] << 1;
            bx = coords[ndx];
            by = coords[ndx + 1];
            finalCoords[0] = (short) ax;
            finalCoords[1] = (short) (-ay);
            finalCoords[2] = (short) bx;
            finalCoords[3] = (short) (-by);
            int[][] strips = MapRenderer.triangulator.buildStrips(
                    finalCoords, 0, 2, limits[0], cache, true, true, true);
            data1[i] = strips;
            strips = MapRenderer.triangulator.buildStrips(finalCoords, 0,
                    2, limits[1], cache, true, true, true);
            data2[i] = strips;
        }
        // arrow head at the end of the path, in 16.16 fixed point
        int p = coords.length;
        int cx = coords[p - 4] << 16;
        int cy = -coords[p - 3] << 16;
        int ax2 = coords[p - 2] << 16;
        int ay2 = -coords[p - 1] << 16;
        // The direction of the last segment, from atan2 of the 16.16 deltas shifted down by 16, in
        // the angle units that Fixed16Math.sin and cos take.
        int angle = Fixed32Math.atan2(ay2 - cy, ax2 - cx) >> 16;
        int sinA = Fixed16Math.sin(angle);
        int cosA = Fixed16Math.cos(angle);
        // Works out to limits[0] + limits[1]. With values 4 and 6 the arrow reaches 10 units from
        // the path end, or 10 << 16 in fixed point.
        int lineW = limits[1] - limits[0];
        lineW = (limits[1] << 1) - lineW;
        int arrowLen = lineW << 16;
        int[] arrow = new int[6];
        // Three points in 16.16: one ahead of the end along the path direction and two off to
        // either side of it.
        arrow[0] = ax2 + Fixed16Math.multiply(arrowLen, cosA);
        arrow[1] = ay2 + Fixed16Math.multiply(arrowLen, sinA);
        arrow[2] = ax2 + Fixed16Math.multiply(-arrowLen, -sinA);
        arrow[3] = ay2 + Fixed16Math.multiply(-arrowLen, cosA);
        arrow[4] = ax2 + Fixed16Math.multiply(arrowLen, -sinA);
        arrow[5] = ay2 + Fixed16Math.multiply(arrowLen, cosA);
        data1[index.length - 1] = new int[][] { arrow };
        // The top arrow is built in a local frame with its tip at (0, 2*limits[1]) and two rear
        // corners. With values 4 and 6 these are (-13,-1), (0,12) and (13,-1) after the float
        // casts truncate toward zero.
        lineW = limits[1] - limits[0];
        lineW = (int) ((-limits[1] << 1) - (float) lineW * 0.7F);
        arrow = new int[] {
                lineW,
                (int) (-(float) (limits[1] - limits[0]) * 0.7F),
                0,
                limits[1] << 1,
                (int) ((limits[1] << 1)
                        + (float) (limits[1] - limits[0]) * 0.7F),
                (int) (-(float) (limits[1] - limits[0]) * 0.7F) };
        angle = angle - 16384;
        sinA = Fixed16Math.sin(angle);
        cosA = Fixed16Math.cos(angle);
        // Each local point is shifted to 16.16 and turned by a standard 2x2 rotation with the sine
        // and cosine of the adjusted angle.
        for (int i = 0; i < arrow.length / 2; i++) {
            int x = arrow[i << 1] << 16;
            int y = arrow[(i << 1) + 1] << 16;
            arrow[i << 1] = Fixed16Math.multiply(x, cosA)
                    - Fixed16Math.multiply(y, sinA);
            arrow[(i << 1) + 1] = Fixed16Math.multiply(x, sinA)
                    + Fixed16Math.multiply(y, cosA);
        }
        // Moving the rotated triangle by the path end in 16.16 puts its base at the end of the
        // path.
        arrow[0] = arrow[0] + ax2;
        arrow[1] = arrow[1] + ay2;
        arrow[2] = arrow[2] + ax2;
        arrow[3] = arrow[3] + ay2;
        arrow[4] = arrow[4] + ax2;
        arrow[5] = arrow[5] + ay2;
        data2[index.length - 1] = new int[][] { arrow };
        // These priorities sit above the route blocks' 14 and 13.
        sideStrips.setPriority((short) 16);
        topStrips.setPriority((short) 15);
        return true;
    }

    // cache2 gets a 15x15 checkerboard of quads, cache a single quad over the view
    private static void initBuffers(ChunkBuffer cache, ChunkBuffer cache2) {
        // 1356 shorts is 113 quads of 12 values. The checkerboard fills 8 cells in each of the 8
        // rows that start filled and 7 in each of the 7 rows that do not.
        cache2.ensureCapacity(1356);
        short[] coords = cache2.data;
        int count = 0;
        // The grid spans twice the view on each axis in 15 steps, and the y step is negative
        // because screen y is negated here.
        int incX = (viewWidth << 1) / 15;
        int incY = -(viewHeight << 1) / 15;
        int offX = viewWidth - centerX;
        int offY = -(viewHeight - centerY);
        // flag flips per row and flag2 per cell, so filled cells alternate in both directions.
        boolean flag = true;
        for (int i = 0; i < 15; i++) {
            boolean flag2 = flag;
            for (int j = 0; j < 15; j++) {
                if (flag2) {
                    coords[count++] = (short) (j * incX - offX);
                    coords[count++] = (short) (i * incY - offY);
                    // Each vertex is x, y, z with z zero, four vertices per quad, and addChunk(12)
                    // records one quad.
                    coords[count++] = 0;
                    coords[count++] = (short) (j * incX - offX);
                    coords[count++] = (short) ((i + 1) * incY - offY);
                    coords[count++] = 0;
                    coords[count++] = (short) ((j + 1) * incX - offX);
                    coords[count++] = (short) (i * incY - offY);
                    coords[count++] = 0;
                    coords[count++] = (short) ((j + 1) * incX - offX);
                    coords[count++] = (short) ((i + 1) * incY - offY);
                    coords[count++] = 0;
                    cache2.addChunk(12);
                }
                flag2 = !flag2;
            }
            flag = !flag;
        }
        // A single quad covering exactly the view rectangle around centerX, centerY, with y
        // negated like the grid.
        cache.clear();
        cache.ensureCapacity(12);
        coords = cache.data;
        coords[0] = (short) (centerX - (viewWidth >> 1));
        coords[1] = (short) -(centerY - (viewHeight >> 1));
        coords[2] = 0;
        coords[3] = (short) (centerX - (viewWidth >> 1));
        coords[4] = (short) -(centerY + (viewHeight >> 1));
        coords[5] = 0;
        coords[6] = (short) (centerX + (viewWidth >> 1));
        coords[7] = (short) -(centerY - (viewHeight >> 1));
        coords[8] = 0;
        coords[9] = (short) (centerX + (viewWidth >> 1));
        coords[10] = (short) -(centerY + (viewHeight >> 1));
        coords[11] = 0;
        cache.addChunk(12);
    }

    /**
     * Looks up by this instance's zoomLevel and returns null for a label that the config did not
     * fill.
     */
    private int[] getLevelLimits() {
        DetailLevel level = DetailLevels.getLevel(zoomLevel);
        return (int[]) detailLevels.get(level.label);
    }

    protected void onAcquire() {
    }

    protected void onRelease() {
    }

    // inserts points so that no segment is longer than maxSegmentLength
    private static int[] simplifyPath(int[] coords, int maxSegmentLength) {
        // Needs at least two points, since the first loop pass reads the second point
        // unconditionally. The returned array may be the input itself when no segment is too long.
        int lastX, lastY;
        lastX = coords[0];
        lastY = coords[1];
        int ndx = 2, newCount, j, newX, newY, stepX, stepY;
        do {
            int thisX = coords[ndx++];
            int thisY = coords[ndx++];
            int diffX = thisX - lastX;
            int diffY = thisY - lastY;
            double dist = Math.sqrt((diffX * diffX) + (diffY * diffY));
            if (dist > maxSegmentLength) {
                // A segment from (0,0) to (10,0) with a limit of 4 has length 10, so newCount is 3
                // and the step is 10/3 = 3. This inserts (3,0) and (6,0), and the original end
                // point stays.
                newCount = (int) Math.ceil(dist / maxSegmentLength);
                int[] newCoords = new int[(newCount - 1) << 1];
                stepX = diffX / newCount;
                stepY = diffY / newCount;
                for (j = 0; j < newCount - 1; j++) {
                    newX = lastX + stepX * (j + 1);
                    newY = lastY + stepY * (j + 1);
                    newCoords[j << 1] = newX;
                    newCoords[(j << 1) + 1] = newY;
                }
                int[] extra = newCoords;
                int after = ndx - 2;
                int[] original = coords;
                newCoords = new int[original.length + extra.length];
                System.arraycopy(original, 0, newCoords, 0, after);
                System.arraycopy(extra, 0, newCoords, after, extra.length);
                // The new points are spliced in just before the current point, so the array grows
                // and the points after it shift.
                System.arraycopy(original, after, newCoords, after + extra.length, original.length
                        - after);
                coords = newCoords;
                // Skips past the inserted points so the next pass resumes with the point after the
                // one just reached.
                ndx += extra.length;
            }
            lastX = thisX;
            lastY = thisY;
        } while (ndx < coords.length);
        return coords;
    }

    // drops the points before the first and after the last one inside the box,
    // keeping one neighbour on each side
    private static int[] clipPath(int[] source, int maxX, int minX,
            int maxY, int minY) {
        // Assumes at least one point in pairs. With five points P0 to P4 where P2 and P3 are
        // inside, the result holds P1 to P4.
        int n = source.length;
        int i;
        int start = -1, end = -1;
        int x, y;
        i = 0;
        do {
            x = source[i++];
            y = source[i++];
            if (!(x < minX || x > maxX || y < minY || y > maxY)) {
                // i has already passed the inside point, so i - 4 points at the point before it,
                // clamped to 0 when the first point is inside.
                start = i - 4;
                if (start < 0)
                    start = 0;
                break;
            }
        } while (i < n);
        i = source.length - 1;
        do {
            y = source[i--];
            x = source[i--];
            if (!(x < minX || x > maxX || y < minY || y > maxY)) {
                // i sits two values before the inside point after both reads, so i + 5 ends just
                // past the point after it, clamped to the array length.
                end = i + 5;
                if (end > n)
                    end = n;
                break;
            }
        } while (i > 0);
        // start stays -1 only when no point is inside, and then an empty array comes back.
        if (start == -1 || start == end)
            return new int[0];
        // When nothing is trimmed the same array is returned rather than a copy.
        if (start == 0 && end == n)
            return source;
        int[] result = new int[end - start];
        System.arraycopy(source, start, result, 0, result.length);
        return result;
    }

    /**
     * Projects the view's focus point and negates y, giving the sign convention isCulled compares
     * against.
     */
    protected final int[] toScreen(MapViewState view) {
        int[] scratch = new int[2];
        int[] focus = view.getMapFocusPoint();
        int x = focus[0];
        int y = focus[1];
        projection.toScreen(x, y, scratch, 0);
        scratch[1] = -scratch[1];
        return scratch;
    }

    public final int[] sample(int mapX, int mapY) {
        int[] point = new int[] { mapX, mapY };
        return convert(point);
    }

    /**
     * Returns a new array the length of coords. With no projection it is all zeros, and for an odd
     * length the last value stays zero.
     */
    public final int[] convert(int[] coords) {
        int[] scr = new int[coords.length];
        if (projection == null)
            return scr;
        int count = coords.length >> 1;
        for (int i = 0; i < count; i++) {
            projection.toScreen(coords[i << 1], coords[(i << 1) + 1], scr,
                    i << 1);
            if (flipY)
                scr[(i << 1) + 1] = -scr[(i << 1) + 1];
        }
        // transformPoints gets the same array as source and dest, so subclasses must handle
        // in-place updates.
        transformPoints(scr, scr);
        return scr;
    }

    /**
     * Converts the map points of coords as convert does and writes the screen points into dest,
     * which must hold at least coords.length values.
     */
    public final void project(int[] coords, int[] dest) {
        int[] scr = convert(coords);
        System.arraycopy(scr, 0, dest, 0, scr.length);
    }

    /**
     * Rebuilds the projection from the view's focus and zoom before updateViewport sees it. Then it
     * converts stride points at dest[index] from screen to map in place, negating y first when
     * flipY is set.
     */
    protected final void setupRender(MapViewState view, int[] coords,
            int count, int stride, int[] dest, int index, int width,
            int height) {
        // Stores the target size and sets zoomLevel to the low 8 bits of the view's zoom, which
        // getLevelLimits and isCulled later use.
        this.width = width;
        this.height = height;
        int[] focus = view.getMapFocusPoint();
        int x = focus[0];
        int y = focus[1];
        int zoom = view.getMapZoomLevel() & 255;
        zoomLevel = zoom;
        // A new transform is made on each call from the config view size and centre plus the
        // view's focus and zoom.
        projection = new TileTransform(null, viewWidth, viewHeight,
                centerX, centerY, x, y, zoom, 0, false, 10);
        updateViewport(view);
        computeScreenCoords(coords, count, stride, dest, index);
        for (int i = 0; i < stride; i++) {
            if (MapRenderer.flipY)
                projection.toMap(dest[index], -dest[index + 1], dest,
                        index);
            else
                projection.toMap(dest[index], dest[index + 1], dest,
                        index);
            index += 2;
        }
    }

    /**
     * Builds strips for features in the block keyed by bit that have no cached geometry and pass
     * the layer filter. Does nothing when no block has that key or the block has no point counts.
     */
    protected final void fillTiles(SortedEntryList cache, int bit,
            long layerMask) {
        int dataIndex = 0;
        short[] colors;
        long[] colorMasks = cache.getRanges();
        FeatureBlock tile;
        int[][][] data;
        short[] counts;
        int limit;
        tile = cache.findByKey(bit);
        if (tile == null)
            return;
        colors = tile.getStyles();
        data = tile.getCachedGeometry();
        counts = tile.getPointCounts();
        int[] limitArray = getLevelLimits();
        // Keys 3 to 12 pick level values 5, 4, 9, 8, 7, 6, 3, 2, 1, 0 in that order; key 5, for
        // example, uses value 9. A missing level table or any other key gives 10.
        switch (limitArray == null ? -1 : bit) {
        case 3:
            limit = limitArray[5];
            break;
        case 4:
            limit = limitArray[4];
            break;
        case 5:
            limit = limitArray[9];
            break;
        case 6:
            limit = limitArray[8];
            break;
        case 7:
            limit = limitArray[7];
            break;
        case 8:
            limit = limitArray[6];
            break;
        case 9:
            limit = limitArray[3];
            break;
        case 10:
            limit = limitArray[2];
            break;
        case 11:
            limit = limitArray[1];
            break;
        case 12:
            limit = limitArray[0];
            break;
        default:
            limit = 10;
        }
        // The key is no longer needed, so its variable now carries the chosen value into
        // buildStrips.
        bit = limit;
        if (counts == null)
            return;
        for (int i = 0; i < data.length; i++) {
            // A feature is built when the list has no ranges, the block has no styles, or its
            // style's range shares a bit with layerMask. Features that already have geometry are
            // skipped.
            if ((colorMasks == null || colors == null
                    || (colorMasks[colors[i]] & layerMask) != 0L)
                    && data[i] == null) {
                short pointCount = tile.getPointCounts()[i];
                boolean fresh = false;
                // A stored byte array is reused and buildStrips is told it is not new; otherwise
                // one byte per segment is allocated.
                byte[] bytes = tile.getCachedBytes()[i];
                if (bytes == null) {
                    fresh = true;
                    bytes = new byte[pointCount - 1];
                }
                data[i] = lineTriangulator.buildStrips(tile.getCoordinates(),
                        dataIndex, pointCount, bit, bytes, fresh, true, true);
            }
            // The coordinate offset moves on for every feature, built or skipped, so each
            // feature's points stay at their own offset.
            dataIndex += counts[i] << 1;
        }
    }

    /**
     * Resets the path, tile list and label layer, then reads typed data from the map when the map
     * is loaded. Always returns true, and the tile list ends up holding at least the two
     * background blocks.
     */
    protected boolean buildWorld(MapViewState view) {
        zoomLevel = view.getMapZoomLevel() & 255;
        lastPath = null;
        tileCache = null;
        labelLayer = null;
        // While the map is not loaded the view's map is ignored and only the background blocks are
        // set up.
        TileData m = active ? view.getMap() : null;
        if (m != null) {
            int index;
            long[] maskArray = null;
            TypedData td;
            Feature[] features = m.getFeatures();
            DataInputStream in;
            for (index = 0; index < features.length; index++) {
                if (features[index] instanceof TypedData) {
                    td = (TypedData) features[index];
                    switch (td.getType()) {
                    // Type 27 holds the array of layer masks; a read failure prints the stack
                    // trace and leaves the masks unset.
                    case 27:
                        try {
                            byte[] temp = td.getData();
                            ByteArrayInputStream inBytes = new ByteArrayInputStream(
                                    temp);
                            in = new DataInputStream(inBytes);
                            maskArray = MeshReader.readLongArray(in);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                        break;

                    // Type 30 holds the block list, and a label layer is built on it with the
                    // map's names; on failure whatever was set before the exception stays.
                    case 30:
                        try {
                            byte[] temp = td.getData();
                            ByteArrayInputStream inBytes = new ByteArrayInputStream(
                                    temp);
                            in = new DataInputStream(inBytes);
                            tileCache = MeshReader.readMesh(in, 3);
                            labelLayer = new FeatureRenderer();
                            labelLayer.loadFeatures(m, tileCache, m.getNames());
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                        break;
                    }
                }
            }
            // Masks are applied after the loop, so the order of type 27 and type 30 data does not
            // matter.
            if (maskArray != null) {
                if (tileCache != null)
                    tileCache.setRanges(maskArray);
                if (labelLayer != null)
                    labelLayer.setLayerMasks(maskArray);
            }
        }
        // An empty list stands in when no block list was read, so the background blocks always
        // have somewhere to go.
        if (tileCache == null)
            tileCache = new SortedEntryList();
        tileCache.insertSorted(secondaryTiles);
        tileCache.insertSorted(primaryTiles);
        return true;
    }

    /**
     * Ids 0 to 2 count as areas.
     */
    public static boolean isArea(int bit) {
        return bit >= 0 && bit <= 2;
    }

    /**
     * Returns true only for ids 3, 5, 7, 9, 11 and 15.
     */
    public static boolean isLine(int bit) {
        switch (bit) {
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

    /**
     * Returns false only for ids -2 to 2; every other id, including 13 to 16, returns true.
     */
    public static boolean isMultiPart(int i) {
        if (i >= 13 && i <= 16)
            return true;
        return !(i >= -2 && i <= 2);
    }

    /**
     * Gives the block keyed dest the styles, point counts, coordinates and name indices of the
     * block keyed src, and sets its priority to dest. A missing destination block is created and
     * inserted first; a missing source does nothing.
     */
    protected static void copyTile(SortedEntryList cache, int src, int dest) {
        FeatureBlock from = cache.findByKey(src);
        if (from == null)
            return;
        FeatureBlock to = cache.findByKey(dest);
        if (to == null) {
            to = new FeatureBlock();
            cache.insertSorted(to);
        }
        to.setStyles(from.getStyles());
        to.setPointCounts(from.getPointCounts());
        to.setPriority((short) dest);
        to.setCoordinates(from.getCoordinates());
        to.setNameIndices(from.getNameIndices());
    }

    /**
     * Called by setupRender right after the new projection is made and before points are
     * converted.
     */
    protected abstract void updateViewport(MapViewState view);

    protected abstract boolean buildRoute(MapViewState view);

    protected abstract void buildArrow(MapViewState view);

    public static boolean isInvertedY() {
        return flipY;
    }

    protected abstract void paint(MidpGfx gfx, GfxImage renderImage,
            MapViewState view);

    /**
     * Called by setupRender after updateViewport; it fills the stride points in dest at index that
     * the loop then maps back to map space.
     */
    protected abstract void computeScreenCoords(int[] coords, int count,
            int stride, int[] dest, int index);

    /**
     * convert passes one array as both source and dest.
     */
    public abstract void transformPoints(int[] source, int[] dest);

    public final SortedEntryList getSortedEntries() {
        return tileCache;
    }

    public final long getFilterMask() {
        return layerMask;
    }

    public final long getRenderStamp() {
        return version;
    }

    static {
        // Runs when the class is loaded, after the static field initializers above it.
        new Bootstrap();
    }
}
