package com.garmin.obn.client.mapui;

import java.util.Hashtable;
import java.util.Vector;

import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.mapdata.DetailLevels;
import com.garmin.obn.client.sys.SystemProperties;

import unnamed.BlockingResult;
import com.garmin.obn.client.sys.Logger;
import unnamed.MapPoi;
import unnamed.MenuItemLoader;
import unnamed.NavMapController;
import unnamed.ObjectMap;
import unnamed.ItemListener;
import unnamed.PoolTask;
import unnamed.Place;
import unnamed.ServerRequests;
import unnamed.SimpleRect;
import unnamed.ThreadPool;

/**
 * Background POI loader task.
 */
public final class PoiBoxLoader extends PoolTask implements ItemListener {
    /**
     * Category query built for lastPoiFlags; run() rebuilds it only when the Show-POIs flags
     * differ from lastPoiFlags.
     */
    private String categoryFilter;
    private int lastPoiFlags;

    // Asked to refresh the map once a new POI box is cached.
    private NavMapController callback;

    // Collection of received POI boxes.
    private ObjectMap cache;

    // Bounds (left, top, right, bottom) of the pending POI search box.
    private int[] pendingBox;

    /**
     * Find the specified menu item and extract or synthesize a category
     * query string.
     *
     * @param menuName identifier of menu containing the item
     * @param textId resource identifier of menu item
     */
    private static String findPoiCategory(String menuName, String textId) {
        // Returns "" when the menu has no items, no item has this textId, or the item has no
        // usable arguments. When poiCategoryList is absent, type and subtype are joined, e.g. type
        // "7" and subtype "3" give "7,3".
        final Vector items = MenuItemLoader.buildMenuItems(menuName);
        if (items == null) return "";
        for (int i = 0, count = items.size(); i < count; ++i) {
            final Hashtable item = (Hashtable) items.elementAt(i);
            if (textId.equals(item.get(MenuItemLoader.textIdString))) {
                final Hashtable args = (Hashtable) item.get("commandArguments");
                if (args != null) {
                    final String poiCategoryList = (String) args.get("poiCategoryList");
                    if (poiCategoryList != null) return (String) poiCategoryList;
                    final String type = (String) args.get("type");
                    final String subtype = (String) args.get("subtype");
                    if (type != null && subtype != null)
                        return type + "," + subtype;
                }
            }
        }
        return "";
    }

    /**
     * Create a POI loader.
     *
     * @param callback calls back for refresh()
     */
    public PoiBoxLoader(NavMapController callback) {
        super(1, false);
        this.callback = callback;
        this.cache = new ObjectMap();
    }

    /**
     * Trim back the cache: every page reached after 1024 POIs
     * have been counted is dropped.
     */
    private void trimCache() {
        // Pages run most-recently-used first. The count is added after the check, so the page that
        // crosses 1024 is kept: for pages of 600, 500 and 300 POIs the third is dropped, seen at a
        // total of 1100. next is read before remove so the walk goes on past a dropped page.
        synchronized (cache) {
            int total = 0;
            MapListPage next = null;
            for (MapListPage page = (MapListPage) cache.defaultValue; page != null; page = next) {
                next = (MapListPage) page.next;
                if (total >= 1024)
                    page.remove();
                total += MapListPage.getPoiCount(page);
            }
        }
    }

    //
    // ItemListener interface
    //

    /**
     * Called when visible items change.
     *
     * @param items visible items
     */
    public final void onItemsChanged(Vector items) {
    }

    /**
     * Called when visible items are being updated.  Fill in value items
     * from the cache.  If no cached POI box covers the whole area, then
     * request the task thread to fetch one.
     *
     * @param items list to fill in
     * @param x  left bound
     * @param y  top bound
     * @param w  right bound
     * @param h  bottom bound
     * @param zoomLevel level of zoom
     */
    final public void onItemsUpdated(Vector items, int x, int y, int w, int h, int zoomLevel) {
        // Only load POIs at the two outermost zoom levels.
        if (zoomLevel > 1) return;

        // Don't bother at all if there are no POIs selected to display.
        int showPoi = SystemProperties.getIntegerOrDefault("Show-POIs", 0);
        // Show-POIs is a bit set of categories; 0 means none are shown.
        if (showPoi == 0) return;

        // See if a bigger POI box has already been received.
        boolean found = false;
        // Every matching page is scanned, not just the first, so POIs come from all overlapping
        // boxes. Only full containment sets found; a partial overlap still triggers a fetch.
        synchronized (cache) {
            MapListPage next = null;
            for (MapListPage page = (MapListPage) cache.defaultValue; page != null; page = next) {
                final SimpleRect bounds = MapListPage.getBounds(page);
                final Vector tiles = MapListPage.getItems(page);
                final int pageFlags = MapListPage.getPoiFlags(page);
                // Taken before moveToFront, which relinks page and would change its next.
                next = (MapListPage) page.next;

                // Found a bounding box matching POI flags?
                if (pageFlags == showPoi) {
                    boolean inBounds = false; // Completely inside the cached box?
                    boolean overlap = false;  // Partial overlap?
                    // getRight is the right edge and getBottom the bottom edge,
                    // compared against w and h.
                    if (bounds.getLeft() <= x && bounds.getRight() >= w && bounds.getTop() <= y && bounds.getBottom() >= h)
                        found = inBounds = true;
                    else if (bounds.getLeft() <= w && bounds.getRight() >= x && bounds.getTop() <= h && bounds.getBottom() >= y)
                        overlap = true;
                    if (inBounds || overlap) {
                        page.moveToFront();

                        // Append cached POIs that fall inside the requested box to the items array.
                        for (int i = 0, count = tiles.size(); i < count; ++i) {
                            final MapPoi poi = (MapPoi) tiles.elementAt(i);
                            final int[] position = poi.getPosition();
                            // Only POIs inside the requested box are returned, even when the
                            // cached box is larger.
                            if (position[0] >= x && position[0] <= w && position[1] >= y && position[1] <= h)
                                items.addElement(poi);
                        }
                    }
                }
            }
        }

        // A later miss overwrites pendingBox, so the newest request is the one a fetch uses.
        if (! found) {
            // Record parameters of desired search box.
            pendingBox = new int[] { x, y, w, h };

            // Start a background fetch and cache it.
            ThreadPool.getInstance().execute(this);
        }
    }

    /**
     * Check to see if a POI query box is already fully cached.
     *
     * @param pendingBox (left, top), (right, bottom) of proposed query
     * @param showPoi identifier of POI to search for
     * @return true if the query box is already in the cache
     */
    private boolean isBoxCached(int[] pendingBox, int showPoi) {
        // Same full-containment test as onItemsUpdated, with pendingBox as (left, top, right,
        // bottom).
        synchronized (cache) {
            for (MapListPage page = (MapListPage) cache.defaultValue; page != null; page = (MapListPage) page.next) {
                if (MapListPage.getPoiFlags(page) == showPoi && MapListPage.getBounds(page).getLeft() <= pendingBox[0] && MapListPage.getBounds(page).getRight() >= pendingBox[2] && MapListPage.getBounds(page).getTop() <= pendingBox[1] && MapListPage.getBounds(page).getBottom() >= pendingBox[3])
                    return true;
            }
        }
        return false;
    }

    //
    // Runnable interface
    //

    /**
     * Fetch a POI slice and add it to the cache.
     */
    public final void run() {
        // Read once into a local, because onItemsUpdated can replace the field and the finally
        // block clears it when it still holds this box.
        final int[] box = pendingBox;
        try {
            if (box == null) {
                return;
            }
            // Halving before adding keeps left + right from overflowing int. The result can be 1
            // below the exact midpoint: left 5 and right 7 give 2 + 3 = 5.
            int midX = (box[0] >> 1) + (box[2] >> 1);
            int midY = (box[1] >> 1) + (box[3] >> 1);
            int poiFlags = SystemProperties.getIntegerOrDefault("Show-POIs", 0);
            // Checked again on this thread, because an earlier run may have cached a covering box
            // since the request was queued.
            if (!isBoxCached(box, poiFlags)) {
                // The fetched box is centred on the request and spans twice the level 1 width and
                // height, whatever size was requested.
                int minX = midX - DetailLevels.levels[1].halfWidth;
                int maxX = midX + DetailLevels.levels[1].halfWidth;
                int minY = midY - DetailLevels.levels[1].halfHeight;
                int maxY = midY + DetailLevels.levels[1].halfHeight;
                // Each set bit appends one or two categories, each followed by "|", so the string
                // ends with "|". The order is fixed by these tests, not by bit value: 0x40 | 0x20
                // gives food, then fuel.
                if (poiFlags != lastPoiFlags) {
                    StringBuffer buf = new StringBuffer();
                    if ((poiFlags & 0x20) != 0) {
                        buf.append(findPoiCategory("menu.food", "TXT_ALL"));
                        buf.append("|");
                    }
                    if ((poiFlags & 0x100) != 0) {
                        buf.append(findPoiCategory("menu.lodging", "TXT_FIND_HOTEL_MOTEL"));
                        buf.append("|");
                        buf.append(findPoiCategory("menu.lodging", "TXT_FIND_CAMPGROUND_RV_PARK"));
                        buf.append("|");
                    }
                    if ((poiFlags & 0x40) != 0) {
                        buf.append(findPoiCategory("menu.fuel", "TXT_ALL"));
                        buf.append("|");
                    }
                    if ((poiFlags & 0x400) != 0) {
                        buf.append(findPoiCategory("menu.shopping", "TXT_ALL"));
                        buf.append("|");
                    }
                    if ((poiFlags & 1) != 0) {
                        buf.append(findPoiCategory("menu.attractions", "TXT_ALL"));
                        buf.append("|");
                    }
                    if ((poiFlags & 0x200) != 0) {
                        buf.append(findPoiCategory("menu.recreation", "TXT_ALL"));
                        buf.append("|");
                    }
                    if ((poiFlags & 0x10) != 0) {
                        buf.append(findPoiCategory("menu.entertainment", "TXT_ALL"));
                        buf.append("|");
                    }
                    if ((poiFlags & 0x800) != 0) {
                        buf.append(findPoiCategory("menu.transportation", "TXT_ALL"));
                        buf.append("|");
                    }
                    if ((poiFlags & 0x80) != 0) {
                        buf.append(findPoiCategory("menu.food_hotel_etc", "TXT_FIND_HOSPITAL"));
                        buf.append("|");
                    }
                    if ((poiFlags & 2) != 0) {
                        buf.append(findPoiCategory("menu.autoServices", "TXT_ALL"));
                        buf.append("|");
                    }
                    if ((poiFlags & 8) != 0) {
                        buf.append(findPoiCategory("menu.community", "TXT_ALL"));
                        buf.append("|");
                    }
                    if ((poiFlags & 4) != 0) {
                        buf.append(findPoiCategory("menu.food_hotel_etc", "TXT_FIND_ATM_BANK"));
                        buf.append("|");
                    }
                    categoryFilter = buf.toString();
                    lastPoiFlags = poiFlags;
                }
                final BlockingResult handler = new BlockingResult();
                // Blocks this pool thread until the search answers.
                final Vector locationGroups = (Vector) handler.await(ServerRequests.searchWithinBounds(handler, minX, minY, maxX, maxY, categoryFilter, null, null));

                // A null, non-Vector or empty response throws here and ends in the catch below
                // with nothing cached.
                locationGroups.removeElementAt(0);
                final Vector places = Place.fromHashtables(locationGroups, Place.POI);
                final MapListPage page = new MapListPage(this, cache);
                MapListPage.setItems(page, new Vector());
                for (int k = 0; k < places.size(); ++k) {
                    final Place place = (Place) places.elementAt(k);
                    try {
                        Integer.parseInt(place.getType());
                    } catch (Exception ex) {
                    }
                    try {
                        Integer.parseInt(place.getSubtype());
                    } catch (Exception ex) {
                    }
                    GfxImage img = null;
                    try {
                        // A type or subtype that is not a number leaves img null; the POI is still
                        // added, without an icon.
                        img = MapPoi.iconForType(Integer.parseInt(place.getType()), Integer.parseInt(place.getSubtype()));
                    } catch (Exception ex) {
                    }
                    MapListPage.getItems(page).addElement(MapPoi.fromRecord(place, img));
                }
                MapListPage.setBounds(page, new SimpleRect(minX, minY, maxX, maxY));
                // The page stores the flags its query used and its POI count; trimCache reads the
                // count.
                MapListPage.setPoiFlags(page, lastPoiFlags);
                MapListPage.setPoiCount(page, MapListPage.getItems(page).size());
                // trimCache locks cache again, which Java monitors allow on the same thread.
                synchronized (cache) {
                    page.moveToFront();
                    trimCache();
                }
                // Called outside the cache lock.
                callback.refresh();
            } else {
                return;
            }
        } catch (Throwable t) {
            try {
                // Holds the pool thread for 5 seconds before logging, which spaces out repeated
                // failed fetches.
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
            }
            t.printStackTrace();
            Logger.getInstance().info("Unable to fetch POI box: " + t);
        } finally {
            // Runs on every exit, including both early returns, so the next uncovered view
            // schedules a new fetch. A newer box stored meanwhile is kept for its queued fetch.
            if (pendingBox == box) pendingBox = null;
        }
    }
}
