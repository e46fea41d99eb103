package unnamed;

/**
 * This class represents and calculates the position of the viewport as the
 * map is being moved. These calculations do not need to be made for each tile,
 * so this class is provided as a utility.
 */
public final class MapViewport {
    
    /** The width of the tiles */
    protected int tileSize;
    
    /** The pixel coordinates of the current location */
    protected int mapX;
    protected int mapY;
    
    /** The position of the left edge of the viewport */
    protected int viewLeft;
    
    /** The position of the top edge of the viewport */
    protected int viewTop;
    
    /** The zoom shift */
    protected int zoomShift;
    
    /** The index of the initial tile to display, along the x axis */
    protected int tileMinX;
    
    /** The index of the initial tile to display, along the y axis */
    protected int tileMinY;
    
    /** The index of the final tile to display, along the x axis */
    protected int tileMaxX;
    
    /** The index of the final tile to display, along the y axis */
    protected int tileMaxY;
    
    protected int areaLeft; 
    protected int areaTop;
    
    private int areaRight; 
    private int areaBottom;
    
    protected int viewWidth;
    protected int viewHeight;
    
    /** Given a world coordinate and a view rectangle, update the viewport */
    protected final void updateViewport(
            MapEvent ev, ViewRect vp, int zoomShifts[]) {
        // The tile size is fixed at 128 px on every update.
        tileSize = 128;
        
        areaLeft = vp.getLeft();
        areaTop = vp.getTop();
        areaRight = vp.getRight();
        areaBottom = vp.getBottom();
        
        viewWidth = areaRight - areaLeft;
        viewHeight = areaBottom - areaTop;
        
        // *** Get the current location
        int location[] = ev.getLocation();
        
        // *** retrieve the location in pixels at the current zoom ***
        int x_y[] = new int[2];
        // Only the low byte of the zoom level is used as the index. zoomShifts must have an entry
        // for it, or indexing throws.
        zoomShift = zoomShifts[ev.getMapZoomLevel() & 0xff];
        MercatorProjection.latLonToPixel(
                location[0], location[1],
                zoomShift,
                x_y, 0);
        mapX = x_y[0];
        mapY = x_y[1];

        // largest pixel coordinate at this zoom
        int maxZoom = (1 << zoomShift) - 1;
        
        // *** calculate the x and y values ***
        int x, y, x2, y2, w2, h2;
        // The view is centred on the current location. Right and bottom are capped at the last
        // pixel, 2^zoomShift - 1; for example, a shift of 16 gives 65535.
        w2 = viewWidth >> 1;
        h2 = viewHeight >> 1;
        
        x = x_y[0];
        y = x_y[1];
        
        x2 = (x + w2) > maxZoom ? maxZoom : (x + w2);
        y2 = (y + h2) > maxZoom ? maxZoom : (y + h2);
        
        viewLeft = x - w2;
        viewTop = y - h2;
        
        // viewLeft and viewTop keep negative values, and only the tile indices are clamped to 0.
        // For example, with x 100 and width 320, viewLeft is -60, the tiles run 0 to 2, and x2 is
        // 260.
        x = viewLeft < 0 ? 0 : viewLeft;
        y = viewTop < 0 ? 0 : viewTop;
        
        tileMinX = x / tileSize;
        tileMinY = y / tileSize;
        tileMaxX = x2 / tileSize;
        tileMaxY = y2 / tileSize;
        
    }
    
}
