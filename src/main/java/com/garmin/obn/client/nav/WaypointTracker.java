/*
 * Tracks route waypoints through a chain of lists. The constructor puts every TileIndex feature of
 * the tile into points and upcoming. updatePosition moves upcoming points near the position into
 * nearby, matchNearby moves one close point to reached, and matchReached moves one closer point to
 * offRoute. isOffRoute checks offRoute against the heading, so a point advances only if these
 * calls come in this order.
 */
package com.garmin.obn.client.nav;

import com.garmin.obn.client.sys.Logger;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.Feature;
import unnamed.Fixed32Math;
import unnamed.GeoUtil;
import unnamed.TileData;
import unnamed.TileIndex;

public final class WaypointTracker {

    /** All the points from a request as a list */ 
    private Vector points;
    
    /** The points that the client is approaching. */
    private Vector upcoming;

    private Vector nearby;
    
    private Vector reached;
    
    private Vector offRoute;
    
    /**
     * The same TileIndex objects sit in both lists: points keeps them all for getPoints, while
     * updatePosition drains upcoming.
     */
    public WaypointTracker(TileData tile) {
        // Create a vector from an enumerator
        Feature[] features = tile.getFeatures();
        upcoming = new Vector();
        points = new Vector();
        for (int i = 0; i < features.length; i++) {
            if (features[i] instanceof TileIndex) {
                upcoming.addElement((TileIndex)features[i]);
                points.addElement((TileIndex)features[i]);
            }
        }
        
        nearby = new Vector();
        reached = new Vector();
        offRoute = new Vector();
        
    }
    
    public final Vector getPoints() {
        return points;
    }
    
    /**
     * Moves the upcoming points that are close to the current
     * position to the nearby list.
     * 
     * @param x
     * @param y
     */
    public final void updatePosition(int x, int y) {

        if (upcoming == null) {
            return;
        }
        boolean remove;
        int i = 0;
        // i is advanced before the test and stepped back on removal, so the element shifted into
        // the freed slot is tested next. With [A, B] and A in range, i becomes 1, A is removed, i
        // returns to 0, and B is read.
        while (i < upcoming.size()) {
            TileIndex tile = (TileIndex)upcoming.elementAt(i++); 
            // The bounds are strict, so a point exactly 107172 units away on either axis stays
            // upcoming.
            remove = ((tile.getTileX() < x + 107172) && (tile.getTileX() > x - 107172)) &&
                        ((tile.getTileY() < y + 107172) && (tile.getTileY() > y - 107172));
            if (remove) {
                nearby.addElement(tile);
                upcoming.removeElementAt(--i);
            }
        }
    }

    public final short matchNearby(int x, int y) {
        if (nearby == null) {
            return 0;
        }
        
        Enumeration e = nearby.elements();
        while (e.hasMoreElements()) {
            TileIndex tile = (TileIndex)e.nextElement(); 
            // Each call moves at most one nearby point closer than 1000 units and returns its zoom
            // level; it returns 0 when none matched.
            if (GeoUtil.approxDistance(x, y, tile.getTileX(), tile.getTileY()) < 1000) {
                reached.addElement(tile);
                nearby.removeElement(tile);
                return tile.getZoomLevel();
            }
        }
        return 0;
    }
    
    public final short matchReached(int x, int y) {
        if (reached == null) {
            return 0;
        }
        
        Enumeration e = reached.elements();
        while (e.hasMoreElements()) {
            TileIndex tile = (TileIndex)e.nextElement(); 
            // The tighter 250-unit radius moves at most one reached point to offRoute per call.
            if (GeoUtil.approxDistance(x, y, tile.getTileX(), tile.getTileY()) < 250) {
                reached.removeElement(tile);
                offRoute.addElement(tile);
                return tile.getZoomLevel();
            }
        }
        return 0;
    }
    
    
    public final boolean isOffRoute(int heading, int x, int y) {
        if (offRoute == null || offRoute.isEmpty()) {
            return false;
        }
        
        Enumeration e = offRoute.elements();
        while (e.hasMoreElements()) {
            TileIndex tile = (TileIndex)e.nextElement();
            int angle = Fixed32Math.atan2(tile.getTileY() - y,tile.getTileX() - x);
            
            // The atan2 result shifted right 16 is compared with heading. A gap over 16384 drops
            // that point and returns false, so true needs every point within that band.
            if (Math.abs((angle >> 16) - heading) > 64 * 256) {
                offRoute.removeElement(tile);
                return false;
            }
        }
        return true;
    }
}
