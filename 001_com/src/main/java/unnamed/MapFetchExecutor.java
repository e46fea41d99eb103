/*
 * Fetches map data for the tile cache's queued requests on a pooled thread. For each request it
 * builds a query string from the request's bounds and options, sends it to the server with this
 * object as the response handler, and removes the request from the head of the queue only once the
 * request has gone through. load reads the response. It either stores the raw bytes in the cache
 * entry or parses them into the route, and it notifies the cache of a new state after each step.
 * run and load share m_routeHolder, so load acts on whichever request run last peeked. Failures
 * lead either to a growing sleep or to a reordering of the queue.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Logger;

final class MapFetchExecutor extends PooledTask implements ResponseTask
{
    public MapFetchExecutor(TileCache tileCache) {
        super(1, false);
        this.m_tileCache = tileCache;
    }

    
    public final void run() {
        // Counts failures since the last success, capped at 10. It sets the sleep length and
        // decides when the queue is reordered. It is reset when a request is removed or a reorder
        // succeeds.
        int expireTries = 0;
        
        while (!TileCache.getRequestQueue(m_tileCache).isEmpty()){
            // The request is peeked, not removed, so a failed request stays at the head and is
            // tried again on the next pass.
            m_routeHolder = (RouteHolder)TileCache.getRequestQueue(m_tileCache).peek(); 
            if(m_routeHolder == null) continue;
            
            try {
                CacheEntry ce = TileCache.entryOf(m_tileCache, RouteHolder.getRoute(m_routeHolder));
                
                
                CacheEntry.setSlot(ce, 2);
                
                final MapFetchExecutor executor = this;
                final RouteHolder routeHolder = executor.m_routeHolder;
                final TileCache tileCache = executor.m_tileCache;
                
                // The offset and length of the request are the centre of a box, widened by the
                // half sizes of the bounds. With latFix 1000 and maxHalfWidth 50, this gives
                // maxlat 1050 and minlat 950.
                ScaledBounds bounds = RouteHolder.getBounds(routeHolder);
                int latFix = RouteHolder.getOffset(routeHolder);
                int lonFix = RouteHolder.getLength(routeHolder);
                StringBuffer q = new StringBuffer();
  
                // The options go into the activity parameter as pipe-separated key:value pairs.
                // The protocol version is appended last as a separate & parameter.
                q.append("activity=activityType:map|maxlat:");
                q.append(latFix + bounds.maxHalfWidth);
                q.append("|maxlong:");
                q.append(lonFix + bounds.maxHalfHeight);
                q.append("|minlat:");
                q.append(latFix - bounds.maxHalfWidth);
                q.append("|minlong:");
                q.append(lonFix - bounds.maxHalfHeight);
                q.append("|detail:");
                q.append(bounds.label);
                
                // Traffic is requested only when Use-Traffic is "true" in any letter case (it
                // defaults to "true") and the detail label is neither Lowest nor Basemap.
                String doTraffic = AppConfig.getPropertyOrDefault("Use-Traffic", "true");
                if (doTraffic.equalsIgnoreCase("true")) {
                    boolean requestTraffic = !"Lowest".equalsIgnoreCase(bounds.label) && !"Basemap".equalsIgnoreCase(bounds.label);
                    if (requestTraffic) {
                        q.append("|traffic:v2");
                    }
                }

                if (ThreedConfig.threedEnabled) {
                    q.append("|m3g:true");
                }

                if (ThreedConfig.triangleDataEnabled) {
                    q.append("|triangleDataVersion:4");
                    q.append("|triangleData3:true");
                    q.append("|triangleData2:true");
                    q.append("|triangleData:true");
                    q.append("|labels2:true");
                    q.append("|labels:true");
                }

                // The cache name is sent only when 3D or triangle data is on and the cache has a
                // name.
                if ((ThreedConfig.threedEnabled || ThreedConfig.triangleDataEnabled)
                    && TileCache.getCacheName(tileCache) != null)
                {
                    q.append("|m3gConf:" + TileCache.getCacheName(tileCache));
                }

                // A request with a preview carries the URL-encoded route description and a plot
                // distance. The distance is 160000 by default, 80000 for Xtreme and 320000 for
                // Medium. High and any other label keep the default.
                if (RouteHolder.getPreview(routeHolder) != null) {
                    q.append("|route:");
                    String posString = Navigator.getInstance().getRouteDescription();
                    UnitFormat.urlEncode(posString, q);
                    int distance = 160000; //plot for 100 miles
                    if (bounds.label.equals("Xtreme")) //Xtreme plot for 50 miles
                    { 
                        distance = 80000;
                    }
                    else if (bounds.label.equals("High")) //High plot for 100 miles
                    { 
                    }
                    else if (bounds.label.equals("Medium"))//Medium plot for 200 miles
                    {
                        distance = 320000;
                    }
                    q.append("|distance:");
                    q.append(distance);
                }

                q.append("&cldProtocolVersion=").append(AppConfig.getProperty(RequestKeys.protocolVersionHeader));

                String req = q.toString();

                try {
                    if (req != null && req.length() != 0) {
                        // State 3 is reported just before the request is sent, so listeners see it
                        // before any response arrives.
                        TileCache.notifyStateOf(tileCache, RouteHolder.getRoute(routeHolder), 3);
                        ServerRequests.performRequest(executor, req, 15000L, true);
                    }
                    
                } catch (RetryableException ex) {
                    Logger.getInstance().info("MapFetchExecutor.fetchMap: " + ex.toString());
                    // On failure, the route's request flag is cleared and a failure state is
                    // reported: 102 for code 5, otherwise 101. The exception is then rethrown to
                    // the outer catch, which handles the backoff.
                    if(RouteHolder.getRoute(routeHolder).isRequested()) {
                        RouteHolder.getRoute(routeHolder).clearRequest();  
                    }
                    if(ex.getCode() == 5) {
                        TileCache.notifyStateOf(tileCache, RouteHolder.getRoute(routeHolder), 102);
                    } else {
                        TileCache.notifyStateOf(tileCache, RouteHolder.getRoute(routeHolder), 101);
                    }
                    throw ex;
                } catch (Exception ex) {
                    Logger.getInstance().info("MapFetchExecutor.fetchMap: " + ex.toString());
                    if(RouteHolder.getRoute(routeHolder).isRequested()) {
                        RouteHolder.getRoute(routeHolder).clearRequest();  
                    }
                    TileCache.notifyStateOf(tileCache, RouteHolder.getRoute(routeHolder), 101);
                    throw ex;
                }

                // Under the queue's lock, the head is removed only if it is still the request this
                // pass fetched. After that, the null entry's source, if there is one, is moved
                // forward.
                synchronized (TileCache.getRequestQueue(m_tileCache)) {
                    if (m_routeHolder == TileCache.getRequestQueue(m_tileCache).peek()) {
                        TileCache.getRequestQueue(m_tileCache).removeFirst();
                        if (TileCache.getNullEntry(m_tileCache) != null) {
                            TileCache.getRequestQueue(m_tileCache).prioritize(CacheEntry.getSource(TileCache.getNullEntry(m_tileCache)));
                        }
                        expireTries = 0;
                    }
                }
            } catch (Exception ex) {
                // Backoff. With a count of 1, every third failure (3, 6, 9) tries to prioritize
                // the null entry's source, then to requeue the alternate one. If either works, the
                // counter resets; if both fail, that pass does not sleep. Every other failure
                // sleeps expireTries seconds: 1 s, 2 s, 4 s, and so on. Once the counter reaches
                // the cap of 10, which is never a multiple of 3, every later failure sleeps 10 s.
                if (expireTries < 10) {
                    ++expireTries;
                }
                
                if (RouteHolder.getCount(m_routeHolder) == 1 && (expireTries % 3) == 0) {
                    TileBundle nq = TileCache.getNullEntry(m_tileCache) == null ? null : CacheEntry.getSource(TileCache.getNullEntry(m_tileCache));
                    if (!(TileCache.getRequestQueue(m_tileCache).prioritize(nq))) {
                        nq = TileCache.getNullEntryAlt(m_tileCache) == null ? null : CacheEntry.getSource(TileCache.getNullEntryAlt(m_tileCache));
                        if (TileCache.getRequestQueue(m_tileCache).requeue(nq)) {
                            expireTries = 0;
                        }
                    } else {
                        expireTries = 0;
                    }
                } else {
                    try {
                        Thread.sleep(expireTries*1000); // sleep for expireTries seconds.
                    }
                    catch (InterruptedException intex) {
                    }
                }              
            }
        }
    }
    
    
    /**
     * Handles the response body for the current m_routeHolder. With RMS enabled, it reads the
     * whole stream in 1024-byte chunks into memory, stores it in the cache entry and reports state
     * 4. Otherwise it reports 5, parses the stream into the route, reports 6, assigns the route an
     * id and reports 7. Any exception is logged and rethrown.
     */
    public final void load(InputStream inputStream)
        throws IOException, FormatException {
	
        try {
            if (TileCache.isRmsEnabled()) {
                CacheEntry ce = TileCache.entryOf(m_tileCache, RouteHolder.getRoute(m_routeHolder));
                ByteArrayOutputStream byteaos = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                int numRead = inputStream.read(b);
                
                while (numRead != -1) {
                    byteaos.write(b, 0, numRead);
                    numRead = inputStream.read(b);
                }
                
                byteaos.flush();
                ce.store(byteaos.toByteArray());
                TileCache.notifyStateOf(m_tileCache, RouteHolder.getRoute(m_routeHolder), 4);
                
            } else {
                
                TileCache.notifyStateOf(m_tileCache, RouteHolder.getRoute(m_routeHolder), 5);
			
                TagStreamParser tspt = new TagStreamParser();
                tspt.parse(RouteHolder.getRoute(m_routeHolder), inputStream);
                
                TileCache.notifyStateOf(m_tileCache, RouteHolder.getRoute(m_routeHolder), 6);
                RouteHolder.getRoute(m_routeHolder).assignId();
                TileCache.notifyStateOf(m_tileCache, RouteHolder.getRoute(m_routeHolder), 7);
            }
        } catch (Exception ex) {
            Logger.getInstance().info("MapFetchExecutor.performTask: " + ex.toString());
            throw ex;
        }

    }
    
    /**
     * Always reports inactive. cancel has no effect, so a queued request leaves the queue only
     * through run.
     */
    public final boolean isActive() {
        return false;
    }


    public final void cancel() {
        // noop
    }

    /**
     * The request currently being fetched.
     */
    private RouteHolder m_routeHolder;

    /**
     * The cache that owns the request queue.
     */
    private final TileCache m_tileCache;
}
