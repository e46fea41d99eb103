/*
 * Supplies map POIs for the visible area from a cache of boxes fetched from the server, each
 * tagged with the Show-POIs category mask it was fetched with. layout copies cached POIs that fall
 * inside the view into the caller's vector. When no cached box with the current mask spans the
 * whole view, it records the view in pendingBox and hands this task to the thread pool. run then
 * fetches a box around the view's center, adds it at the head of the cache, trims the cache and
 * notifies the owner. Both sides lock on the cache object.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Logger;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.ListRenderer;
import unnamed.MapConfig;
import unnamed.BlockingResult;
import unnamed.Bitmap;
import unnamed.ElementMap;
import unnamed.Game;
import unnamed.LruNode;
import unnamed.Loadable;
import unnamed.MapPoi;
import unnamed.MenuDataBuilder;
import unnamed.PlaceRecord;
import unnamed.PooledTask;
import unnamed.ScreenRect;
import unnamed.ServerRequests;
import unnamed.ThreadPool;

public final class PoiLayer extends PooledTask implements ListRenderer {
    /**
     * List of fetched boxes ordered by recency, with the most recently used at the head; every
     * walk or reorder locks on this object. Each node carries its area, its POI vector, its mask
     * and its POI count.
     */
    private ElementMap cache;
    /**
     * The mask that categoryFilter was last built for; it starts at 0, so the first nonzero mask
     * builds a filter.
     */
    private int lastCategoryMask;
    private String categoryFilter;
    /**
     * The view {left, top, right, bottom} waiting to be fetched, written by layout and read by
     * run.
     */
    private int[] pendingBox;
    private Game owner;

    public PoiLayer(Game owner) {
        super(1, false);
        this.owner = owner;
        this.cache = new ElementMap();
    }

    // Releases every cached box once 1024 POIs have been counted before it.
    private void trimCache() {
        synchronized (this.cache) {
            int total = 0;
            RouteListModel nextNode = null;
            RouteListModel node = (RouteListModel) this.cache.current;

            // The walk starts at the head, so recent boxes are kept first. A box is released only
            // if the boxes before it already total 1024 POIs or more, so the box that crosses the
            // limit survives: with counts 600, 500 and 100, the totals reach 600 and then 1100, so
            // only the third box is released.
            for (int limit = 1024; node != null; nextNode = node) {
                // The successor is read before release so that the walk can continue past a
                // released node.
                nextNode = (RouteListModel) node.next;
                if (total >= limit) {
                    node.release();
                }

                // getSelectedIndex holds the POI count that run stored for this box.
                total += RouteListModel.getSelectedIndex(node);
                node = (RouteListModel) nextNode;
            }

        }
    }

    public final void update(Vector items) {
    }

    /**
     * Adds to bounds each cached POI with the current mask that lies within left..right and
     * top..bottom, edges included. A path above 1 or a mask of 0 adds nothing and queues no fetch.
     */
    public final void layout(Vector bounds, int left, int top, int right, int bottom, int path) {
        if (path > 1) {
            return;
        }

        Integer showPois = AppConfig.getIntegerOrDefault("Show-POIs", 0);
        int categoryMask = showPois.intValue();
        if (categoryMask == 0) {
            return;
        }

        int covered = 0;
        synchronized (this.cache) {
            RouteListModel box = (RouteListModel) this.cache.current;
            while (true) {
                if (box == null) {
                    break;
                }

                ScreenRect area = RouteListModel.getSelection(box);
                Vector pois = RouteListModel.getRoutes(box);

                int boxMask = RouteListModel.getScrollOffset(box);
                LruNode node = box;
                // The walk advances before moveToFront below, so reordering this node cannot
                // derail it.
                box = (RouteListModel) box.next;
                if (boxMask != categoryMask) {
                    continue;
                }

                // A box that spans the whole view, from getMinX to getOriginX and from getMinY to
                // getOriginY, marks the view covered. Disjoint boxes are skipped, while partly
                // overlapping boxes still add their POIs but do not stop a fetch.
                if (area.getMinX() <= left && area.getOriginX() >= right && area.getMinY() <= top && area.getOriginY() >= bottom) {
                    covered = 1;
                } else if (area.getMinX() > right || area.getOriginX() < left || area.getMinY() > bottom || area.getOriginY() < top) {
                    continue;
                }

                // Marks the box as recently used, so trimCache releases it after older boxes.
                node.moveToFront();
                int index = 0;
                for (int count = pois.size(); index < count; ++index) {
                    MapPoi poi = (MapPoi) pois.elementAt(index);
                    int[] position = poi.getPosition();
                    if (position[0] >= left && position[0] <= right && position[1] >= top && position[1] <= bottom) {
                        bounds.addElement(poi);
                    }
                }
            }
        }


        // No cached box covers the whole view: fetch one in the background.
        if (covered == 0) {
            // Only the latest view is kept, because a second call before run reads the field
            // replaces it; the fresh array lets run's finally block tell the two requests apart.
            this.pendingBox = new int[4];
            this.pendingBox[0] = left;
            this.pendingBox[1] = top;
            this.pendingBox[2] = right;
            this.pendingBox[3] = bottom;
            ThreadPool.getInstance().execute(this);
        }
    }

    /**
     * Returns true when some box fetched with mask spans the whole of box, using the same
     * containment test as layout. run uses it to skip a fetch that an earlier task already made.
     */
    private boolean isBoxCached(int[] box, int mask) {
        synchronized (this.cache) {
            RouteListModel node = (RouteListModel) this.cache.current;

            while (node != null) {

                if (RouteListModel.getScrollOffset(node) != mask ||
                        RouteListModel.getSelection(node).getMinX() > box[0] ||
                        RouteListModel.getSelection(node).getOriginX() < box[2] ||
                        RouteListModel.getSelection(node).getMinY() > box[1] ||
                        RouteListModel.getSelection(node).getOriginY() < box[3]) {

                    node = (RouteListModel) node.next;

                } else {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Finds the first entry of menu menuName with text id textId whose arguments carry either a
     * poiCategoryList, which is returned as is, or both type and subtype, which are returned as
     * "type,subtype". Matching entries without these are passed over, and a missing menu or no
     * match gives an empty string.
     */
    private static String lookupCategory(String menuName, String textId) {
        Vector entries = MenuDataBuilder.buildMenu(menuName);
        if (entries == null) {
            return "";
        }

        int index = 0;
        for (int count = entries.size(); index < count; ++index) {
            Hashtable entry = (Hashtable) entries.elementAt(index);
            if (textId.equals(entry.get(MenuDataBuilder.textIdStringKey))) {
                Hashtable arguments = (Hashtable) entry.get("commandArguments");
                if (arguments != null) {
                    String categoryList;
                    if ((categoryList = (String) arguments.get("poiCategoryList")) != null) {
                        return categoryList;
                    }

                    String subtype;
                    String type;
                    if ((type = (String) arguments.get("type")) != null && (subtype = (String) arguments.get("subtype")) != null) {
                        return type + "," + subtype;
                    }
                }
            }
        }

        return "";
    }

    public final void run() {
        int[] box = this.pendingBox;
        try {
            if (box == null) {
                return;
            }

            // Each edge is halved before adding so the sum cannot overflow int. Each shift rounds
            // down, so left 3 and right 5 give 1 + 2 = 3 rather than 4.
            int centerX = (box[0] >> 1) + (box[2] >> 1);
            int centerY = (box[1] >> 1) + (box[3] >> 1);
            // The mask is read again here rather than taken from layout, so the fetch and the
            // cache tag use the current setting.
            Integer showPois = AppConfig.getIntegerOrDefault("Show-POIs", 0);
            int categoryMask = showPois.intValue();
            if (this.isBoxCached(box, categoryMask)) {
                return;
            }

            // The fetched box has a fixed size around the view center, set by level 1 of MapConfig
            // and not by the view's extent, so it can be larger or smaller than the view.
            int minX = centerX - MapConfig.levels[1].levelCount;
            int maxX = centerX + MapConfig.levels[1].levelCount;
            int minY = centerY - MapConfig.levels[1].levelHeight;
            int maxY = centerY + MapConfig.levels[1].levelHeight;
            // The filter is rebuilt only when the mask changes. Each set bit appends its category
            // text and a "|" in the fixed order below, so the result ends in "|"; mask 96 (bits 32
            // and 64) gives the food text, "|", the fuel text, "|".
            if (categoryMask != this.lastCategoryMask) {
                int mask = categoryMask;
                StringBuffer filter = new StringBuffer();
                if ((mask & 32) != 0) {
                    filter.append(lookupCategory("menu.food", "TXT_ALL"));
                    filter.append("|");
                }

                if ((mask & 256) != 0) {
                    // Bit 256 contributes two categories.
                    filter.append(lookupCategory("menu.lodging", "TXT_FIND_HOTEL_MOTEL"));
                    filter.append("|");
                    filter.append(lookupCategory("menu.lodging", "TXT_FIND_CAMPGROUND_RV_PARK"));
                    filter.append("|");
                }

                if ((mask & 64) != 0) {
                    filter.append(lookupCategory("menu.fuel", "TXT_ALL"));
                    filter.append("|");
                }

                if ((mask & 1024) != 0) {
                    filter.append(lookupCategory("menu.shopping", "TXT_ALL"));
                    filter.append("|");
                }

                if ((mask & 1) != 0) {
                    filter.append(lookupCategory("menu.attractions", "TXT_ALL"));
                    filter.append("|");
                }

                if ((mask & 512) != 0) {
                    filter.append(lookupCategory("menu.recreation", "TXT_ALL"));
                    filter.append("|");
                }

                if ((mask & 16) != 0) {
                    filter.append(lookupCategory("menu.entertainment", "TXT_ALL"));
                    filter.append("|");
                }

                if ((mask & 2048) != 0) {
                    filter.append(lookupCategory("menu.transportation", "TXT_ALL"));
                    filter.append("|");
                }

                if ((mask & 128) != 0) {
                    filter.append(lookupCategory("menu.food_hotel_etc", "TXT_FIND_HOSPITAL"));
                    filter.append("|");
                }

                if ((mask & 2) != 0) {
                    filter.append(lookupCategory("menu.autoServices", "TXT_ALL"));
                    filter.append("|");
                }

                if ((mask & 8) != 0) {
                    filter.append(lookupCategory("menu.community", "TXT_ALL"));
                    filter.append("|");
                }

                if ((mask & 4) != 0) {
                    filter.append(lookupCategory("menu.food_hotel_etc", "TXT_FIND_ATM_BANK"));
                    filter.append("|");
                }

                this.categoryFilter = filter.toString();
                this.lastCategoryMask = categoryMask;
            }

            BlockingResult result;
            // Blocks this pool thread until the reply arrives. A failed or malformed reply ends in
            // the catch below, and no box is cached.
            Loadable request = ServerRequests.searchInBoundingBox(result = new BlockingResult(), minX, minY, maxX, maxY, categoryFilter, null, null);
            Vector rows = (Vector) result.awaitResult(request, 30000L);
            // The first row is the status header.
            rows.removeElementAt(0);
            Vector places = PlaceRecord.listFromHashtables(rows, PlaceRecord.KIND_POI);
            RouteListModel poiBox = null;
            poiBox = new RouteListModel(this, this.cache);
            RouteListModel.setRoutes(poiBox, new Vector());

            int index = 0;
            for (int count = places.size(); index < count; ++index) {
                PlaceRecord place = (PlaceRecord) places.elementAt(index);

                try {
                    Integer.parseInt(place.getType());
                } catch (Exception e) {
                }

                try {
                    Integer.parseInt(place.getSubtype());
                } catch (Exception e) {
                }

                // A type or subtype that is not numeric leaves icon null, but the POI is still
                // added.
                Bitmap icon = null;
                try {
                    icon = MapPoi.iconForType(Integer.parseInt(place.getType()), Integer.parseInt(place.getSubtype()));
                } catch (Exception e) {
                }

                MapPoi poi = MapPoi.fromPoiRecord(place, icon);
                RouteListModel.getRoutes(poiBox).addElement(poi);
            }

            RouteListModel.setSelection(poiBox, new ScreenRect(minX, minY, maxX, maxY));
            // lastCategoryMask equals categoryMask here, since the block above sets it whenever
            // the two differ.
            RouteListModel.setScrollOffset(poiBox, this.lastCategoryMask);
            // trimCache sums the POI count stored here.
            RouteListModel.setSelectedIndex(poiBox, RouteListModel.getRoutes(poiBox).size());
            // trimCache takes the same lock again, which Java monitors allow. The new box is moved
            // to the head before trimming, so it is never the one released.
            synchronized (this.cache) {
                poiBox.moveToFront();
                this.trimCache();
            }

            this.owner.notifyPoisLoaded();
            return;
        } catch (Throwable error) {
            // On a failure the pool thread is held for 5000 ms before the error is logged.
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException interrupted) {
            }

            error.printStackTrace();
            Logger.getInstance().info("Unable to fetch POI box: " + error);
        } finally {
            // Cleared on every exit, including the early returns, unless a newer view was queued.
            if (this.pendingBox == box) {
                this.pendingBox = null;
            }
        }

    }
}
