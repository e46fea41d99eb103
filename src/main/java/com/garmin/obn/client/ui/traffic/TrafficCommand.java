package com.garmin.obn.client.ui.traffic;

import com.garmin.obn.client.menu.LabelSource;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.TimingStats;
import com.garmin.obn.client.menu.SplashScreen;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.ImageCache;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationHeader;
import com.garmin.obn.client.locationui.LocationManager;
import com.garmin.obn.client.mapui.ViewMapCommand;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.subscription.SubscriptionCommand;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.syspage.MenuItem;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Loadable;
import com.garmin.obn.client.sys.Logger;
import unnamed.Place;
import unnamed.RecordCodec;
import unnamed.ResultCallback;
import unnamed.ServerRequests;
import unnamed.TrafficIcons;

/**
 * Runs a traffic search around a given or stored location, or the GPS fix, and shows the incidents
 * as a list page. It also supplies that list's rows. Every row lookup goes through getItem, so a
 * subclass that overrides it changes the order consistently.
 */
public class TrafficCommand extends SubscriptionCommand implements ResultCallback, LabelSource
{
    /** Collects timing samples of finished traffic queries. */
    private static TimingStats mapStateHolder = new TimingStats();

    /** 
     *  A page holding the progress to get traffic information
     */
    private ProgressPage trafficMapCommand;

    /**
     * This is the location to be used when querying for traffic incidents. If
     * this is null, then the call will assume that the current position is to
     * be used.
     */
    private Place location;

    /** The incidents returned by the last query. */
    private Place[] incidents;

    /**
     * Create the command without a location, so that the stored location or
     * the current position is used.
     */
    public TrafficCommand()
    {
        this(null);
    }

    /**
     * Create the command for the given location. Passing in a null value will
     * use the stored location or the current position.
     *
     * @param loc the location to search for traffic incidents
     */
    public TrafficCommand(Place loc)
    {
        super(2, MenuItem.FLAG_SECONDARY, Resources.translate("TXT_OK"));
        this.location = loc;
    }

    protected ContainerPanel createSubscribedCommand()
    {
        // use input location, if any
        if (location == null)
        {
            // The stored location is kept in the field, so later runs reuse it instead of the GPS
            // fix.
            location = (Place)getObject("locInfo");
        }

        // if not, use GPS position if any
        String lat;
        String lon;

        if (location != null)
        {
            lat = location.getLat();
            lon = location.getLon();
        }
        else 
        {
            // Check for GPS position
            PvtService pvtSvc = PvtService.getInstance();
            int sysState = pvtSvc.getState();
            int nLat = pvtSvc.getLatitude();
            int nLon = pvtSvc.getLongitude();

            // An unknown state (-1) or a fix of exactly 0,0 counts as no position. A message page
            // is shown and no query is sent.
            if ((sysState == -1) || ((nLat == 0) && (nLon == 0)))
            {
                return new PagedListPanel(
                        Resources.translate("TXT_TRAFFIC_SERVICE_UNAVAILABLE"),
                        Page.BACK_COMMAND);
            }

            // The raw integer coordinates are sent as decimal strings, unscaled.
            lat = String.valueOf(nLat);
            lon = String.valueOf(nLon);
        }

        // call
        Loadable task = ServerRequests.searchWithLimit(this, lat, lon, 0);

        // The progress page sits at the bottom of the screen: y = screen height - preferred
        // height.
        trafficMapCommand = new ProgressPage(
                task,
                0L,
                0L,
                -1,
                PageManager.getScreenHeight() - ProgressPage.getPreferredHeight(),
                -1,
                null);

        // add a splash screen if subscribed
        if (SubscriptionManager.isSubscribedTo(2, "CC"))
        {
            String copyright = Resources.translate("TXT_COPYRIGHT_CLEAR_CHANNEL_TRAFFIC");
            GfxImage splashIcon = ImageCache.getImage("/traffic_splash.png");
            // The splash screen wraps the progress page instead of replacing it.
            return new SplashScreen(trafficMapCommand, splashIcon, new String[] { copyright });
        }

        return trafficMapCommand;
    }

    /** {@inheritDoc} */
    public final void onError(Throwable th)
    {
        Platform.getActiveNavApp().handleError(th);
    }

    /** {@inheritDoc} */
    public final void onSuccess(Object results)
    {
        // Mark the time when the command finished.
        if (trafficMapCommand != null)
        {
            // This is null if a result arrives without createSubscribedCommand having run. In that
            // case no sample is recorded.
            mapStateHolder.addSample(trafficMapCommand.finishTask());
        }

        // Any bad cast, missing header or non-numeric status below is thrown and ends up in
        // onError through the catch at the end.
        try
        {
            // Check the activity and query status conditions.
            Vector responses = (Vector) results;

            // Get the properties out of the general response header
            Hashtable headerProps = (Hashtable) responses.elementAt(0);
            // The header is removed so that every remaining element is an incident record. This
            // changes the caller's Vector.
            responses.removeElementAt(0);
            String activityStatusText = (String)headerProps.get(RecordCodec.activityStatusKey);
            int activityStatus = 0;

            if (activityStatusText != null)
            {
                activityStatus = Integer.parseInt(activityStatusText);
            }
            else
            {
                Logger.getInstance().info("TrafficCommand: activity status not set on response. assuming OK.");
            }

            // Only 0 continues to the result list. 10 and 15 show message pages, and any other
            // value is reported as an error.
            switch (activityStatus)
            {
                case 0:
                    // Success, break out of the switch statement
                    break;

                case 10:
                    String queryStatus = (String)headerProps.get(RecordCodec.queryStatusKey);
                    String errorMsg = null;

                    // Only "serviceNotAvailable" selects the regional message. A missing query
                    // status gets the general one.
                    if ("serviceNotAvailable".equals(queryStatus))
                    {
                        // regional coverage
                        errorMsg = Resources.translate("TXT_TRAFFIC_SERVICE_REGIONALLY_UNAVAILABLE");
                    }
                    else
                    {
                        // total lack of coverage
                        errorMsg = Resources.translate("TXT_TRAFFIC_SERVICE_UNAVAILABLE");
                    }

                    PageManager.getNavApp().showScreen(new PagedListPanel(
                            errorMsg, Page.BACK_COMMAND));
                    return;

                case 15:
                    PageManager.getNavApp().showScreen(
                            new PagedListPanel(
                                Resources.translate("TXT_NOT_AUTHORIZED_FOR_SERVICE"),
                                Page.BACK_COMMAND));
                    return;

                default:
                    onError(new Exception("unexpected activity status [" + activityStatus + "]"));
                    return;
            }

            String queryStatus = (String) headerProps.get(RecordCodec.queryStatusKey);

            // Null is checked first, so the equals calls below cannot throw.
            if (queryStatus == null)
            {
                onError(new Exception("query status is null"));
                return;
            }
            else if (queryStatus.equals(RecordCodec.resultsFollowKey) == false)
            {
                if (queryStatus.equals(RecordCodec.noResultsKey))
                {
                    // No traffic incidents
                    String errorMsg = Resources.translate("TXT_NO_TRAFFIC_INCIDENTS_FOUND");
                    PageManager.getNavApp().showScreen(new PagedListPanel(
                            errorMsg, Page.BACK_COMMAND));
                }
                else
                {
                    // Unknown status
                    onError(new Exception("unrecognized queryStatus '" + queryStatus + "' in TrafficCommand"));
                }

                return;
            }

            // Build the incident list from the response records
            int total = responses.size();
            // A result with zero records still builds an empty list page.
            incidents = new Place[total];

            // Format the properties hashtables inside each Place instance
            for (int i = 0; i < total; i++)
            {
                Hashtable incidentProps = (Hashtable) responses.elementAt(i);
                incidentProps.put("locationSource", Place.TRAFFIC);
                // The display name is copied into the table before the Place is built from it.
                incidentProps.put("name", incidentProps.get(RecordCodec.locationNameKey));
                Place place = new Place(incidentProps);
                // The same table becomes the supplemental props. createView later caches the icon
                // in it under "image".
                place.setSupplementalProps(incidentProps);
                incidents[i] = place;
            }

            // If there was an override provided, use it
            if (location != null)
            {
                // The override is set only when a location was given or stored.
                LocationManager.setOverrideLocation(location.getLat(), location.getLon(), location.getTitle(), "menu.traffic");
            }
            // As far as the final list structure goes, set up and supply a page
            ContainerPanel page = new GridMenuPage(this, true, true, new LocationHeader());

            // Add the map and sort commands to the page.
            page.setTitle("menu.traffic");
            ViewMapCommand map = new ViewMapCommand();
            map.setObject("locInfo", incidents);
            page.addListener(map);
            // The sort command gets the same array, so its distance order is this array's order.
            page.addListener(new SortTrafficCommand(location, incidents));
            PageManager.getNavApp().showScreen(page);
        }
        catch (Throwable th)
        {
            onError(th);
        }
    }

    // -------------------------------------------------------------------------
    // LabelSource implementation
    // -------------------------------------------------------------------------

    /** {@inheritDoc} */
    public Object getItem(int i)
    {
        // SortTrafficCommand overrides this to return its current order, so rows and selections
        // follow the sort.
        return incidents[i];
    }

    /** {@inheritDoc} */
    public final Object createView(ScrollList scrollList, int i, int w, int h)
    {
        Place p = (Place)getItem(i);
        Hashtable props = p.getSupplementalProps();

        if (props == null)
        {
            // Rows without supplemental props show no icon.
            return null;
        }

        GfxImage icon = null;
        // The icon is held weakly and may be cleared. In that case it is rebuilt below and cached
        // again.
        WeakReference cached = (WeakReference) props.get("image");

        if (cached != null)
        {
            icon = (GfxImage) cached.get();
        }

        if (icon == null)
        {
            // A missing or unparsable value leaves the icon index at -1 and the severity at 0.
            int iconIndex = -1;
            int severityRating = 0;
            String severityStr = null;
            String iconIndexStr = (String) props.get("iconIndex");
            if (iconIndexStr != null)
            {
                try
                {
                    iconIndex = Integer.parseInt(iconIndexStr);
                }
                catch (NumberFormatException e) { /* ignore */ }
            }

            severityStr = (String) props.get("severity");
            if (severityStr != null)
            {
                try
                {
                    severityRating = Integer.parseInt(severityStr);
                }
                catch (NumberFormatException e) { /* ignore */ }
            }

            icon = TrafficIcons.createSeverityIcon(iconIndex, severityRating);
            props.put("image", new WeakReference(icon));
        }

        return icon;
    }

    /** {@inheritDoc} */
    public final String getLabel(int i, IntTriple triple)
    {
        triple.setY(4);
        Place item = (Place)getItem(i);
        // Format the address of the location and add its name
        StringBuffer addrBuf = new StringBuffer();
        addrBuf.append(item.getAddressInfo().getDisplayText());

        String name = item.getName();

        // The separator and name are added only for a non-empty name.
        if ((name != null) && (name.length() > 0))
        {
            addrBuf.append(Resources.translate("TXT_MENU_AT"));
            addrBuf.append(item.getName());
        }

        return addrBuf.toString();
    }

    /** {@inheritDoc} */
    public int getRowCount(ScrollList list)
    {
        // Return the total number of items in the master list
        return incidents.length;
    }

    /** {@inheritDoc} */
    public final Page getCommand(Component c)
    {
        // The index is mapped through getItem, so the detail shown matches the sorted row.
        int i = ((ScrollList)c).getSelectedIndex();

        TrafficDetailScreenCommand detailCmd = new TrafficDetailScreenCommand();
        detailCmd.setLocation((Place)getItem(i));
        return detailCmd;
    }

    /** {@inheritDoc} */
    public final String getDescription(int i)
    {
        return null;
    }

    /** {@inheritDoc} */
    public final String getName(int i)
    {
        return null;
    }
}
