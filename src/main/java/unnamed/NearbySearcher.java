/*
 * Gathers map tiles that cover a route so they are loaded into the cache, within a tile budget and
 * about 500 ms. search positions the RouteCursor and repeatedly calls expandCluster. That call
 * either lets walkRoute advance through a cached tile, or groups consecutive route points into one
 * new tile key and records it in seenByRow under its starting segment. Once the cursor leaves the
 * starting segment, search loads keys recorded for later segments. It then resumes from the
 * position stored by saveState, so successive searches continue along the route.
 */
package unnamed;

import com.garmin.obn.client.mapdata.DetailLevel;
import com.garmin.obn.client.mapdata.DetailLevels;
import com.garmin.obn.client.mapdata.MapCache;
import com.garmin.obn.client.nav.RouteCursor;
import java.util.Enumeration;
import java.util.Hashtable;

public final class NearbySearcher {
    /**
     * One table of tile keys per route segment, filled by expandCluster and read by later
     * searches.
     */
    private Hashtable[] seenByRow;
    private int savedY;
    private int savedX;
    private int savedZoom;
    private int savedLevel;
    private RouteCursor navigator;
    private TileData map;

    public NearbySearcher(TileData map) {
        this.map = map;
        this.navigator = new RouteCursor(map.getFeatures(), map.getCoordinates(), 1);
        this.seenByRow = new Hashtable[map.getFeatures().length];
    }

    public final void search(DetailZoomPolicy slots, int px, int py, int detailIdx, int maxTimeMs, int maxHits) {
        long startTime = System.currentTimeMillis();
        Hashtable foundHash = new Hashtable();
        // With a cache size of 12 the budget is 7, or 3 if the policy is disabled. A cache of 5 or
        // fewer gives 0, and the search does nothing.
        int budget = MapCache.cacheSize > 5 ? MapCache.cacheSize - 5 : 0;
        if (!slots.isEnabled() && budget > 3) {
            budget = 3;
        }
        if (budget == 0) {
            return;
        }
        this.navigator.reset();
        this.navigator.seekTo(px, py, detailIdx, maxTimeMs);
        int startRow = this.navigator.getSegmentIndex();
        // The loop ends when the budget is reached, when expandCluster reports the end of the
        // route, or after 500 ms.
        while (foundHash.size() < budget && expandCluster(this.navigator, slots, maxHits, foundHash)
                && System.currentTimeMillis() - startTime <= 500) {
            if (this.navigator.getSegmentIndex() != startRow) {
                int nRows = this.seenByRow.length;
                // Keys recorded for segments after the start are loaded, and their tiles are
                // counted toward the budget.
                for (int i = startRow + 1; i < nRows && foundHash.size() < budget; i++) {
                    Hashtable hashtable = this.seenByRow[i];
                    if (hashtable != null) {
                        Enumeration en = hashtable.keys();
                        while (en.hasMoreElements() && foundHash.size() < budget) {
                            MdbTileKey k = (MdbTileKey) en.nextElement();
                            k.load();
                            foundHash.put(k.fetchTile(), Boolean.TRUE);
                        }
                    }
                    if (System.currentTimeMillis() - startTime > 500) {
                        return;
                    }
                }
                // A saved position of 0, 0 is treated as nothing saved, so the current position is
                // stored first.
                if (this.savedX == 0 && this.savedY == 0) {
                    saveState(this.navigator);
                }
                if (foundHash.size() < budget) {
                    // resume from where the previous search stopped
                    this.navigator.reset();
                    // The cursor is restored from the saved segment index, point index and
                    // coordinates.
                    this.navigator.seekTo(this.savedZoom, this.savedLevel, this.savedX, this.savedY);
                    while (foundHash.size() < budget && expandCluster(this.navigator, slots, maxHits, foundHash)
                            && System.currentTimeMillis() - startTime <= 500) {
                    }
                    saveState(this.navigator);
                }
                return;
            }
        }
        // Reached when the loop ends without leaving the starting segment.
        saveState(this.navigator);
    }

    private void saveState(RouteCursor nav) {
        this.savedX = nav.getCurrentX();
        this.savedY = nav.getCurrentY();
        this.savedZoom = nav.getSegmentIndex();
        this.savedLevel = nav.getPointIndex();
    }

    private boolean expandCluster(RouteCursor nav, DetailZoomPolicy slots, int maxHits, Hashtable found) {
        // The policy's level for the current segment, masked to 0 through 255.
        int lv = slots.getDetailLevel(nav.getSegmentIndex(), maxHits) & 0xff;
        DetailLevel level = DetailLevels.getLevel(lv);
        SimpleRect bounds = level.boundsAt(nav.getCurrentX(), nav.getCurrentY(), 67174);
        MapCache cache = MapCache.getInstance();
        // Looks for a cached tile that covers the point's bounds at this level. On a hit,
        // walkRoute consumes the route points that fall inside it.
        TileData map = cache.getCachedMap(bounds, level.label, null);
        if (map == null) {
            // grow one tile over as many route points as fit into it
            int crrX = nav.getCurrentX();
            int crrY = nav.getCurrentY();
            int nextZoom = nav.getSegmentIndex();
            int curLevelNum = slots.getDetailLevel(nextZoom, maxHits) & 0xff;
            DetailLevel curLevel = DetailLevels.getLevel(curLevelNum);
            SimpleRect rectSum = curLevel.boundsAt(crrX, crrY, 67174);
            String curLevelLabel = curLevel.label;
            int sumLeft = rectSum.getLeft();
            int sumTop = rectSum.getTop();
            int sumRight = rectSum.getRight();
            int sumBottom = rectSum.getBottom();
            boolean hasMore = true;
            while (true) {
                if (!nav.advance()) {
                    hasMore = false;
                    break;
                }
                int nextX = nav.getCurrentX();
                int nextY = nav.getCurrentY();
                int nextSeg = nav.getSegmentIndex();
                int nextLevelNum = slots.getDetailLevel(nextSeg, maxHits) & 0xff;
                DetailLevel nextLevel = DetailLevels.getLevel(nextLevelNum);
                // Points join the cluster only while their level has the same label.
                if (nextLevel.label != curLevelLabel) {
                    break;
                }
                SimpleRect nextBounds = nextLevel.boundsAt(nextX, nextY, 67174);
                int l1 = nextBounds.getLeft();
                int t1 = nextBounds.getTop();
                int r1 = nextBounds.getRight();
                int b1 = nextBounds.getBottom();
                int newLeft = l1 < sumLeft ? l1 : sumLeft;
                int newTop = t1 < sumTop ? t1 : sumTop;
                int newRight = r1 > sumRight ? r1 : sumRight;
                int newBottom = b1 > sumBottom ? b1 : sumBottom;
                // Each side is halved before adding. For left 7 and right 9 this gives 3 + 4 = 7.
                int newCenterX = (newLeft >> 1) + (newRight >> 1);
                int newCenterY = (newTop >> 1) + (newBottom >> 1);
                // The limit extends half of maxHalfWidth on each side of the centre. The grown
                // union must therefore stay within maxHalfWidth wide and maxHalfHeight high, or
                // growth stops.
                int hw = nextLevel.maxHalfWidth >> 1;
                int hh = nextLevel.maxHalfHeight >> 1;
                SimpleRect limit = new SimpleRect(newCenterX - hw, newCenterY - hh, newCenterX + hw, newCenterY + hh);
                if (!limit.contains(newLeft, newTop) || !limit.contains(newRight, newBottom)) {
                    // The point that broke the limit stays current, so the next call starts a new
                    // cluster there.
                    break;
                }
                sumLeft = newLeft;
                sumTop = newTop;
                sumRight = newRight;
                sumBottom = newBottom;
            }
            // A key for the union's centre at the starting point's level is loaded, stored in that
            // segment's table, and its tile added to the results.
            MdbTileKey mk = new MdbTileKey(this, (sumLeft >> 1) + (sumRight >> 1), (sumTop >> 1) + (sumBottom >> 1), curLevelNum);
            mk.load();
            if (this.seenByRow[nextZoom] == null) {
                this.seenByRow[nextZoom] = new Hashtable();
            }
            this.seenByRow[nextZoom].put(mk, Boolean.TRUE);
            found.put(mk.fetchTile(), Boolean.TRUE);
            // False means the cursor ran off the end of the route.
            if (hasMore) {
                return true;
            }
            return false;
        }
        if (walkRoute(map, level.label, nav, slots, maxHits, found)) {
            return true;
        }
        return false;
    }

    /**
     * Adds the cached tile to the results and advances while each point's bounds stay inside the
     * tile at the same level label. It returns true with the cursor on the first point that needs
     * another tile, and false at the end of the route.
     */
    private static boolean walkRoute(TileData map, String folder, RouteCursor nav, DetailZoomPolicy slots, int maxHits, Hashtable found) {
        int[] mb = map.getBounds();
        SimpleRect mapBounds = new SimpleRect(mb[0], mb[1], mb[2], mb[3]);
        found.put(map, Boolean.TRUE);
        do {
            int nextX = nav.getCurrentX();
            int nextY = nav.getCurrentY();
            int lv = slots.getDetailLevel(nav.getSegmentIndex(), maxHits) & 0xff;
            DetailLevel dl = DetailLevels.getLevel(lv);
            if (dl.label != folder) {
                return true;
            }
            SimpleRect nextBounds = dl.boundsAt(nextX, nextY, 67174);
            if (!mapBounds.contains(nextBounds.getLeft(), nextBounds.getTop()) || !mapBounds.contains(nextBounds.getRight(), nextBounds.getBottom())) {
                return true;
            }
        } while (nav.advance());
        return false;
    }

    public final TileData getMap() {
        return this.map;
    }
}
