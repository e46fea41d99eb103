package unnamed;

import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.GfxModule;
import com.garmin.obn.client.nav.Nav;
import com.garmin.obn.client.nav.RouteListener;
import com.garmin.obn.client.nav.RouteState;

import java.util.Vector;

public final class SafetyCameraList extends ItemCollection implements RouteListener
{
    // Icon that indicates there is a camera located at this POI.
    private static GfxImage cameraIcon;
    // The controller to send messages to when the pois change.
    private NavMapController cameraSource;
    
    /**
     * Constructor
     */
    public SafetyCameraList(final NavMapController source)
    {
        // Starts with no items until a route arrives.
        super(new MapPoi[0]);
        // Must be non-null; onRouteReceived calls refresh on it every time.
        cameraSource = source;
        // The icon is shared. A failed load leaves it null, the next instance retries, and items
        // get a null icon.
        if(cameraIcon == null)
        {
            try
            {
                cameraIcon = GfxModule.loadImageFromPath("/D_mobile_waypoints_24x24 _safetycamera2.png");
            }
            // Image will not show up.
            catch(final Exception ex) {}
        }
    }

    /* 
     * (non-Javadoc)
     * @see com.garmin.obn.client.nav.RouteListener#onComplete()
     */
    /** {@inheritDoc} */
    public void onComplete(){}

    /* 
     * (non-Javadoc)
     * @see com.garmin.obn.client.nav.RouteListener#onDistance(int)
     */
    /** {@inheritDoc} */
    public void onDistance(int distance){}

    /* 
     * (non-Javadoc)
     * @see com.garmin.obn.client.nav.RouteListener#onError(int)
     */
    /** {@inheritDoc} */
    public void onError(int status){}

    /* 
     * (non-Javadoc)
     * @see com.garmin.obn.client.nav.RouteListener#onPosition(int, int, int)
     */
    /** {@inheritDoc} */
    public void onPosition(int earlyTurn, int lateTurn, int lookAheadDistance){}


    /* 
     * (non-Javadoc)
     * @see com.garmin.obn.client.nav.RouteListener#onProgress(int)
     */
    /** {@inheritDoc} */
    public void onProgress(int sectionId) {}

    /* 
     * (non-Javadoc)
     * @see com.garmin.obn.client.nav.RouteListener#onReroute()
     */
    /** {@inheritDoc} */
    public void onReroute() {}

    /* 
     * (non-Javadoc)
     * @see com.garmin.obn.client.nav.RouteListener#onRouteReceived(TileData)
     */
    /** {@inheritDoc} */
    public void onRouteReceived(final TileData tile)
    {
        // A null tile clears the items.
        if(tile == null) items = new MapPoi[0];
        else
        {
            final RouteState state = Nav.getInstance().getNavInfo();
            // With no nav state the items are kept as they are, but refresh still runs.
            if(state != null)
            {
                final Vector segs = state.getSegments();
                
                // A null segment list also clears the items.
                if(segs == null) items = new MapPoi[0];
                else
                {
                    final int numSegs = segs.size();
                    items = new MapPoi[numSegs];
                    for(int i = 0; i < numSegs; ++i)
                    {  
                        // Every segment must be a TileIndex or the cast throws.
                        final TileIndex seg = (TileIndex)segs.elementAt(i);
                        items[i] = MapPoi.create(seg.getTileX(), seg.getTileY(), null, cameraIcon);
                    }
                }
            }
        }
        // Make the camera source refresh its items.
        cameraSource.refresh();
    }

    /* 
     * (non-Javadoc)
     * @see com.garmin.obn.client.nav.RouteListener#onTime(int)
     */
    /** {@inheritDoc} */
    public void onTime(int secondsRemaining) {}

    /* 
     * (non-Javadoc)
     * @see com.garmin.obn.client.nav.RouteListener#onCancel()
     */
    /** {@inheritDoc} */
    public void onCancel() {}

    /* 
     * (non-Javadoc)
     * @see com.garmin.obn.client.nav.RouteListener#onSegmentChanged(int)
     */
    /** {@inheritDoc} */
    public void onSegmentChanged(int segmentIndex) {}
}
