/*
 * Runs on the thread pool and drains MapCache's fetch queue one task at a time: it reads the head
 * task without removing it, builds a pipe-separated request from the task's centre and detail
 * level, and sends it with retries, passing itself as the Loadable. load either saves the response
 * bytes to the tile's record in store mode or parses them straight into the tile. Each step
 * reports a status through MapCache.setEntryState. A task leaves the queue only after a successful
 * request and only if it is still at the head; failures keep it queued and back off before the
 * next try.
 */
package com.garmin.obn.client.mapdata;

import com.garmin.obn.client.device.StatusException;
import com.garmin.obn.client.nav.Nav;
import com.garmin.obn.client.sys.SystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import unnamed.GeoUtil;
import unnamed.Loadable;
import com.garmin.obn.client.sys.Logger;
import unnamed.PoolTask;
import unnamed.RecordCodec;
import unnamed.SceneParser;
import unnamed.ServerRequests;
import unnamed.TileData;

final class MapFetchExecutor extends PoolTask implements Loadable {

    /**
     * The task being fetched; load reads it, so it must stay set while sendRequestWithRetry runs.
     */
    private MapFetchTask currentTask;
    private final MapCache mapCache;

    public MapFetchExecutor(MapCache mapcache) {
    	
        super(1, false);
        mapCache = mapcache;
    }

    /**
     * Loops until the queue is empty; errorRun counts consecutive failures, capped at 10, and sets
     * the back-off delay.
     */
    public final void run() {
        int errorRun = 0;
        while(!MapCache.getQueue(mapCache).isEmpty()) {
            currentTask = (MapFetchTask) MapCache.getQueue(mapCache).peek();
            if(currentTask == null) {
                continue;
            }

            try {
                final TileRecord entry = MapCache.getEntryFor(mapCache, MapFetchTask.getBounds(currentTask));
                // State 2 marks the task as picked up; state 3 follows just before the request is
                // sent.
                TileRecord.setLastIndex(entry, 2);

                final DetailLevel mapType = MapFetchTask.getMapType(currentTask);
                final int x = MapFetchTask.getX(currentTask);
                final int y = MapFetchTask.getY(currentTask);
                // Example: x 1000, y 2000, half width 50, half height 40 at High give
                // activity=activityType:map|maxlat:1050|maxlong:2040|minlat:950|minlong:1960|detail:High,
                // followed by any optional fields and the protocol version; x goes into the lat
                // fields and y into the long fields.
                final StringBuffer requestText = new StringBuffer();
                requestText.append("activity=activityType:map");
                requestText.append("|maxlat:").
                            append(x + mapType.maxHalfWidth);
                
                requestText.append("|maxlong:").
                            append(y + mapType.maxHalfHeight);
                
                requestText.append("|minlat:").
                            append(x - mapType.maxHalfWidth);
                
                requestText.append("|minlong:").
                            append(y - mapType.maxHalfHeight);
                
                requestText.append("|detail:").append(mapType.label);

                // Traffic is requested only when Use-Traffic is true, its default, and the level
                // is neither Lowest nor Basemap.
                final String trafficFlag = SystemProperties.getValueOrDefault(
                    "Use-Traffic", "true");
                if((trafficFlag.equalsIgnoreCase("true"))) {
                    // requesting traffic is disabled for lowest and basemap
                    final boolean requestTraffic = !("Lowest".equalsIgnoreCase(mapType.label)) &&
                                                   !("Basemap".equalsIgnoreCase(mapType.label));

                    if(requestTraffic) {
                        requestText.append("|traffic:").append("v2");
                    }
                }

                if(MapConfig.threedM3gEnabled) {
                    requestText.append("|m3g:").append("true");
                }

                if(MapConfig.triangleDataEnabled) {
                    requestText.append("|triangleDataVersion:").append("4");
                    requestText.append("|triangleData3:").append("true");
                    requestText.append("|triangleData2:").append("true");
                    requestText.append("|triangleData:").append("true");
                    requestText.append("|labels2:").append("true");
                    requestText.append("|labels:").append("true");
                }

                // The basemap config goes out only when M3G or triangle data is on and the cache
                // has a config string.
                if(MapConfig.threedM3gEnabled ||
                   MapConfig.triangleDataEnabled) {

                    if(MapCache.getBasemapType(mapCache) != null) {
                        requestText.append( "|m3gConf:").
                            append(MapCache.getBasemapType(mapCache));
                    }
                }

                // When the task carries an aux map, the URL-encoded route description and a
                // distance are added: 80 000 m for Xtreme, 320 000 m for Medium, and 160 000 m for
                // High and every other level.
                if(MapFetchTask.getBasemap(currentTask) != null) {
                    GeoUtil.urlEncode(Nav.getInstance()
                        .getRouteDescription(), requestText.append("|route:"));

                    int rangeMeters = 0;

                    if(mapType.label.equals("Xtreme")) {
                        rangeMeters = 80000;
                    } else if(mapType.label.equals("High")) {
                        rangeMeters = 160000;
                    } else if(mapType.label.equals("Medium")) {
                        rangeMeters = 320000;
                    } else {
                        rangeMeters = 160000; // use higher level as default
                    }

                    requestText.append("|distance:").append(rangeMeters);
                }
                // The protocol version is joined with & rather than |, so it follows the activity
                // value as its own field.
                requestText.append("&cldProtocolVersion=" +
                    SystemProperties.getValue(RecordCodec.protocolVersionHeader));
                
                final String request = requestText.toString();

                try {
                    if(request != null && request.length() != 0) {
                        MapCache.setEntryState(mapCache, MapFetchTask.getBounds(currentTask),
                            3);

                        ServerRequests.sendRequestWithRetry(
                            this, request, 30000L, true);
                    }
                } catch(StatusException stex) {
                    Logger.getInstance().info("MapFetchExecutor.fetchMap: " +
                        stex.toString());
                    if(MapFetchTask.getBounds(currentTask).isPending()) {
                        MapFetchTask.getBounds(currentTask).cancelLoad();
                    }
                    if(stex.getStatusCode() == 5) {
                        MapCache.setEntryState(mapCache, MapFetchTask.getBounds(currentTask),
                            102);
                    } else {
                        MapCache.setEntryState(mapCache, MapFetchTask.getBounds(currentTask),
                            101);
                    }
                    throw stex;
                } catch(Exception ex) {
                    Logger.getInstance().info("MapFetchExecutor.fetchMap: " +
                        ex.toString());
                    if(MapFetchTask.getBounds(currentTask).isPending()) {
                        MapFetchTask.getBounds(currentTask).cancelLoad();
                    }
                    MapCache.setEntryState(mapCache, MapFetchTask.getBounds(currentTask),
                        101);
                    throw ex;
                }
            
                // success, delete the map fetch task from the queue.
                synchronized(MapCache.getQueue(mapCache)) {
                    if(currentTask == MapCache.getQueue(mapCache).peek()) {
                        MapCache.getQueue(mapCache).dequeue();

                        // give the associated basemap the highest priority.
                        if((MapCache.getBasemapEntry(mapCache) != null)) {
                        	MapCache.getQueue(mapCache).moveToFrontIfCached(TileRecord.getMap(MapCache.getBasemapEntry(mapCache)));
                        }
                        errorRun = 0;
                    }
                }
            } catch(Exception ex) {
                // Back-off example: failures 1, 2, 4, 5, 7 and 8 sleep that many seconds; 3, 6 and
                // 9 skip the sleep when the task's zoom is 1, as it is for every task fetchMap
                // queues; from the 10th on errorRun stays at 10 and each failure sleeps 10 s.
                if(errorRun < 10) {
                    errorRun++;
                }

                // if we have tried to get the basemap and failed for a while..
                // check for pending/cached basemaps and give them a priority.
                if(MapFetchTask.getZoom(currentTask) == 1 &&
                    (errorRun % 3) == 0) {

                    // pick a basemap that is already cached and give it higher
                    // priority. Use the pending basemap if there is no cached
                    // basemap already.
                    TileData basemap = null;
                    // A cached basemap is tried first and then a pending one; if either is moved
                    // to the front, errorRun restarts at 0.
                    if(MapCache.getBasemapEntry(mapCache) != null) {
                        basemap = TileRecord.getMap(MapCache.getBasemapEntry(mapCache));
                    }
                    boolean basemapImproved = MapCache.getQueue(mapCache).
                        moveToFrontIfCached(basemap);

                    // if there was already a cached basemap, reset the retry
                    // count. Otherwise, see if there is a pending basemap that
                    // is ready and give it a higher priority.
                    if(basemapImproved == true) {
                        errorRun = 0;
                    } else {
                        basemap = null;
                        if(MapCache.getPendingBasemap(mapCache) != null) {
                            basemap = TileRecord.getMap(MapCache.getPendingBasemap(mapCache));
                        }
                        basemapImproved = MapCache.getQueue(mapCache).
                            moveToFrontIfReady(basemap);
                        if(basemapImproved) errorRun = 0;
                    }
                } else {
                    try {
                        Thread.sleep(errorRun * 1000);
                    } catch(InterruptedException ex1) {
                    }
                }
            }
        }
    }

    public final boolean isReady() {
        return false;
    }

    public final void load(InputStream data) {

        try {
            // In store mode the whole stream is copied in 1 KB reads and saved to the tile's
            // record with state 4; parsing waits until MapCache.getMap finds the entry stored and
            // pending.
            if(MapCache.isRmsEnabled()) {
                TileRecord tileRecord = MapCache.getEntryFor(mapCache, MapFetchTask.getBounds(currentTask));
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[0x400];
                int len = data.read(buf);
                while(len != -1) {
                    bos.write(buf, 0, len);
                    len = data.read(buf);
                }
                bos.flush();
                tileRecord.save(bos.toByteArray());
                MapCache.setEntryState(mapCache, MapFetchTask.getBounds(currentTask),
                    4);
            } else {
                // In heap mode the stream is parsed straight into the task's TileData, reporting 5
                // before parsing, 6 after it and 7 after finishLoad.
                MapCache.setEntryState(mapCache, MapFetchTask.getBounds(currentTask),
                    5);
                SceneParser parser = new SceneParser();
                parser.parse(MapFetchTask.getBounds(currentTask), data);
                MapCache.setEntryState(mapCache, MapFetchTask.getBounds(currentTask),
                    6);
                MapFetchTask.getBounds(currentTask).finishLoad();
                MapCache.setEntryState(mapCache, MapFetchTask.getBounds(currentTask),
                    7);
            }
        } catch(Exception ex) {
            Logger.getInstance().info("MapFetchExecutor.performTask: " +
                ex.toString());
            // The exception is logged and rethrown unchanged, checked or not; the throw keyword
            // only satisfies the compiler, since rethrowUnchecked never returns.
            throw MapFetchExecutor.<RuntimeException>rethrowUnchecked(ex);
        }
    }

    public final void reset() {
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is required
        // while the original exception object is thrown as is.
        throw (T) thrown;
    }
}
