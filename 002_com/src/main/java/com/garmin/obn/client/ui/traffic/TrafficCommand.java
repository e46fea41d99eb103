/*
 * Fetches traffic incidents around a chosen or current position and shows them as a selectable
 * list. createPage picks coordinates from the "locInfo" property or the device fix, starts a
 * coordinate search with this object as listener, and returns a lookup screen, shown behind a
 * splash screen for subscribers. The reply arrives in onResponse, which reads a status table from
 * the first element, turns the remaining elements into FavoriteData held in trafficIncidents, and
 * shows a list screen that uses this object as its ListModel. getItem, getIcon, getLabel, getCount
 * and createScreen all index that array, so they depend on onResponse having filled it. Choosing a
 * row opens a TrafficDetailScreenCommand for that incident.
 */
package com.garmin.obn.client.ui.traffic;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ItemFormat;
import com.garmin.obn.client.ui.ListModel;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ListScreen2;
import com.garmin.obn.client.ui.LookupCommand;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.SplashScreen;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.ui.Widget;
import com.garmin.obn.client.locationui.LocationLabelPainter;
import com.garmin.obn.client.locationui.LocationManager;
import com.garmin.obn.client.mapui.ViewMapCommand;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.subscription.SubscriptionCommand;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.Diagnostics;
import com.garmin.obn.client.sys.Log;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.FavoriteData;
import unnamed.GraphicImage;
import unnamed.ImageLoader;
import unnamed.ItemStyle;
import unnamed.Keys;
import unnamed.QueryListener;
import unnamed.Request;
import unnamed.ServerApi;
import unnamed.Strings;
import unnamed.TrafficIcons;

public class TrafficCommand extends SubscriptionCommand implements QueryListener, ListModel
{
    /**
     * Static, so it is shared by every instance; each response adds the lookup screen's elapsed
     * time as one sample.
     */
    private static TimingStats cache = new TimingStats();
    /**
     * When this is still null after createPage reads the "locInfo" property, the device position
     * is searched instead.
     */
    private FavoriteData locationInfo = null;
    /**
     * Filled only when the query status is found; the list model methods index it directly, so
     * they can run only after that response.
     */
    private FavoriteData[] trafficIncidents; // holds traffic incidents
    /**
     * Kept so that onResponse can read how long the lookup took.
     */
    private LookupCommand trafficView;

    public TrafficCommand ()
    {
        this(null);
    }

    private TrafficCommand (FavoriteData location)
    {
        super(2, ItemStyle.DEFAULT, Strings.getString("TXT_OK"));
    }

    /**
     * Chooses the search coordinates, sends the request and returns the screen that waits for the
     * answer; the result screen itself is shown later from onResponse.
     */
    protected final Screen createPage ()
    {
        // get location info, if available
        if (locationInfo == null)
        {
            // The property is read only while the field is empty, so a value taken on an earlier
            // call is reused.
            locationInfo = (FavoriteData) getProperty("locInfo");
        }

        // get either current location or dest location
        String lat, lon;

        if (locationInfo != null)
        {
            lat = locationInfo.getLatitude();
            lon = locationInfo.getLongitude();
        }
        else
        {
            PvtService svc = PvtService.getInstance();
            int quality = svc.getFixQuality();
            int latNum = svc.getLatitude();
            int lonNum = svc.getLongitude();

            // A fix quality of -1, or both coordinates exactly 0, counts as having no position; in
            // that case a message screen comes back and no request is sent.
            if (quality == -1 || (latNum == 0 && lonNum == 0))
            {
                return new ListScreen(Strings.getString("TXT_TRAFFIC_SERVICE_UNAVAILABLE"), BaseScreen.BACK_COMMAND);
            }

            // The integer fix values are sent as decimal strings, the same form as the
            // FavoriteData coordinate strings used in the other branch.
            lat = String.valueOf(latNum);
            lon = String.valueOf(lonNum);
        }

        // call model for data.
        Request request = ServerApi.searchByCoordinates(this, lat, lon, 0);

        // The lookup screen is sized to fill the display height left below the header.
        trafficView = new LookupCommand(request, 0L, 0L,
                -1, ScreenManager.getScreenHeight() - LookupCommand.getHeaderHeight(), -1, null);

        // show a splash screen with the provider's copyright for subscribers
        if (SubscriptionManager.isSubscribed(2, "CC"))
        {
            String copyright = Strings.getString("TXT_COPYRIGHT_CLEAR_CHANNEL_TRAFFIC");
            GraphicImage logo = ImageLoader.loadImage("/traffic_splash.png");
            return new SplashScreen(trafficView, logo, new String[] { copyright });
        }
        else
        {
            return trafficView;
        }
    }

    public final void handleError (Throwable t)
    {
        Diagnostics.getInstance().report(t);
    }

    /**
     * Branches on the activity status first and then on the query status. Each outcome either
     * shows a new screen or reports an error, and any exception thrown along the way, such as a
     * cast failure on an unexpected data shape, ends in handleError.
     */
    public final void onResponse (Object data)
    {
        if (trafficView != null)
        {
            // Records the round-trip time before the data is parsed, so the sample is taken even
            // when parsing fails.
            cache.addSample(trafficView.getElapsedTime());
        }

        try
        {
            Vector incidents = (Vector) data;

            // The first element is the status table; removing it leaves only incident tables, e.g.
            // a reply of four elements yields three incidents.
            Hashtable statusHash = (Hashtable) incidents.elementAt(0);
            incidents.removeElementAt(0);

            String activityStatusStr = (String) statusHash.get(Keys.activityStatus);
            // A missing activity status defaults to 0 and is handled as OK; a value that is not a
            // number throws and is caught below.
            int activityStatusCode = 0;
            if (activityStatusStr != null)
            {
                activityStatusCode = Integer.parseInt(activityStatusStr);
            }
            else
            {
                Log.getInstance().warn(
                        "TrafficCommand: activity status not set on response. assuming OK.");
            }

            if (activityStatusCode == 0)
            {
                String queryStatusCode = (String) statusHash.get(Keys.queryStatus);

                // if status code we expect is there, continue
                if (queryStatusCode == null)
                {
                    // Returns without showing any screen, so the lookup screen stays up.
                    handleError(new Exception("query status is null"));
                    return;
                }
                if (queryStatusCode.equals(Keys.statusFound))
                {
                    int len = incidents.size();
                    trafficIncidents = new FavoriteData[len];
                    for (int i = 0; i < len; i++)
                    {
                        Hashtable incidentHash = (Hashtable) incidents.elementAt(i);
                        // Each incident table is tagged with the traffic source and gets its
                        // server name copied under "name" before FavoriteData is built from it.
                        incidentHash.put("locationSource",
                                FavoriteData.SOURCE_TRAFFIC);
                        incidentHash.put("name", incidentHash.get(Keys.serverName));
                        FavoriteData location = new FavoriteData(incidentHash);
                        location.populate(incidentHash);
                        trafficIncidents[i] = location;
                    }

                    // create a location instance based on the request
                    if (locationInfo != null)
                    {
                        // The override uses the same "menu.traffic" id that the list screen
                        // receives below.
                        LocationManager.setOverrideLocation(locationInfo.getLatitude(),
                                locationInfo.getLongitude(), locationInfo.getLocality(),
                                "menu.traffic");
                    }

                    // This object is passed as the list's model, so the rows come from
                    // trafficIncidents through getLabel and getIcon.
                    Screen listScreen = new ListScreen2(this, true, true,
                            new LocationLabelPainter());
                    listScreen.setId("menu.traffic");

                    ViewMapCommand viewMap = new ViewMapCommand();
                    // The whole array is handed to the map command so that it can show every
                    // incident.
                    viewMap.setProperty("locInfo", trafficIncidents);
                    listScreen.addCommand(viewMap);

                    ScreenManager.getInstance().show(listScreen);
                }
                else if (queryStatusCode.equals(Keys.statusNoResults))
                {
                    ListScreen listScreen = null;
                    String noResultsMsg = Strings.getString("TXT_NO_TRAFFIC_INCIDENTS_FOUND");
                    listScreen = new ListScreen(noResultsMsg, BaseScreen.BACK_COMMAND);

                    ScreenManager.getInstance().show(listScreen);
                }
                else
                {
                    handleError(new Exception("unrecognized queryStatus '"
                            + queryStatusCode + "' in TrafficCommand"));
                }
            }
            else if (activityStatusCode == 10)
            {
                // Status 10 shows a regional message when the query status is
                // "serviceNotAvailable" and the general unavailable message otherwise.
                String noTrafficServiceMsg = "serviceNotAvailable".equals((String) statusHash
                        .get(Keys.queryStatus)) ? Strings
                        .getString("TXT_TRAFFIC_SERVICE_REGIONALLY_UNAVAILABLE") : Strings
                        .getString("TXT_TRAFFIC_SERVICE_UNAVAILABLE");
                ListScreen listScreen = new ListScreen(noTrafficServiceMsg, BaseScreen.BACK_COMMAND);

                ScreenManager.getInstance().show(listScreen);
            }
            else if (activityStatusCode == 15)
            {
                String unauthorizedServiceMsg = Strings.getString("TXT_NOT_AUTHORIZED_FOR_SERVICE");
                ListScreen listScreen = new ListScreen(unauthorizedServiceMsg, BaseScreen.BACK_COMMAND);

                ScreenManager.getInstance().show(listScreen);
            }
            else
            {
                // Any other activity code shows nothing and is only reported.
                handleError(new Exception("unexpected activity status [" + activityStatusCode + "]"));
            }
        }
        catch (Throwable t)
        {
            handleError(t);
        }
    }

    //
    // Details related methods.
    //

    public final Object getItem (int index)
    {
        return trafficIncidents[index];
    }

    public final String getSecondaryText (int index)
    {
        return null;
    }

    public final String getTertiaryText (int index)
    {
        return null;
    }

    /**
     * Icons are cached per incident as a WeakReference under "image" in its properties, so an icon
     * can be rebuilt after it has been collected.
     */
    public final Object getIcon (ScrollList list, int index, int rowHeight, int rowWidth)
    {
        FavoriteData favData = trafficIncidents[index];
        Hashtable ht = favData.getProperties();

        if (ht == null)
        {
            return null;
        }

        GraphicImage i = null;
        WeakReference ref = null;

        // Reuses the cached image while the reference still holds it.
        if ((ref = (WeakReference) ht.get("image")) != null)
        {
            i = (GraphicImage) ref.get();
        }

        if (i == null)
        {
            String iIndex;
            String sev;
            // When the icon index or severity is missing or not a number, the defaults -1 and 0
            // are passed to TrafficIcons.
            int iIndexInt = -1;
            int sevInt = 0;

            iIndex = (String) ht.get("iconIndex");
            if (iIndex != null)
            {
                try
                {
                    iIndexInt = Integer.parseInt(iIndex);
                }
                catch (NumberFormatException ex)
                {
                }
            }

            sev = (String) ht.get("severity");
            if (sev != null)
            {
                try
                {
                    sevInt = Integer.parseInt(sev);
                }
                catch (NumberFormatException ex)
                {
                }
            }

            i = TrafficIcons.getIcon(iIndexInt, sevInt);
            // Stores the new image so later repaints of the row skip the lookup.
            ht.put("image", new WeakReference<GraphicImage>(i));
        }

        return i;
    }

    public final String getLabel (int index, ItemFormat format)
    {
        format.setFlags(4);

        FavoriteData favData = trafficIncidents[index];
        StringBuffer buf = new StringBuffer();

        // Builds a label such as name + TXT_MENU_AT + street; when the street is empty, only the
        // name is used.
        buf.append(favData.getPlace().getName());

        // Show the intersection only if it is entered.
        String street = favData.getStreet();
        if (street != null && street.length() > 0)
        {
            buf.append(Strings.getString("TXT_MENU_AT"));
            buf.append(favData.getStreet());
        }

        return buf.toString();
    }

    public final int getCount ()
    {
        return trafficIncidents.length;
    }

    /**
     * Reads the selected row from the list widget and opens the detail command for the incident at
     * that same index.
     */
    public final BaseScreen createScreen (Widget source)
    {
        // Get the selected item in the list and pass the information.
        int index = ((ScrollList) source).getSelectedRow();
        TrafficDetailScreenCommand sd = new TrafficDetailScreenCommand();
        sd.setLocation(trafficIncidents[index]);
        return sd;
    }
}
