/*
 * Runs a fuel-price search around a point or along the active route and turns the server's reply
 * into a screen. createScreen starts the request with this object as the ResultCallback and
 * returns a ProgressPage, and the server later calls onSuccess or onError. onSuccess reads the
 * header's activity and query status and shows a detail screen for a single result, a
 * FuelPriceListModel list for several, or a message page. Each Place gets the requested type so
 * FuelPricesDetailCommand can name the fuel.
 */
package com.garmin.obn.client.ui.fuelprices;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.TimingStats;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.IndexedCommand;
import com.garmin.obn.client.locationui.LocationListForm;
import com.garmin.obn.client.locationui.LocationManager;
import com.garmin.obn.client.locationui.LocationPage;
import com.garmin.obn.client.mapui.ViewMapCommand;
import com.garmin.obn.client.nav.Nav;
import com.garmin.obn.client.rms.Preferences;
import com.garmin.obn.client.sys.Platform;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.Loadable;
import unnamed.Place;
import unnamed.RecordCodec;
import unnamed.ResultCallback;
import unnamed.ServerRequests;

public class FuelPricesQueryCommand extends IndexedCommand
                              implements ResultCallback
{
    /**
     * Keys into each Place's fuelInfo table; FuelPriceListModel reads them through the static
     * getters at the end.
     */
    private static String brandKey = "brand";
    private static String priceKey = "price";
    /**
     * Translated once, when the class is initialised.
     */
    private static String currencyChar = Resources.translate("TXT_CURRENCY_CHAR");

    /**
     * Created on the first multi-result response; later responses to the same instance refill it
     * with setItems instead of showing a new page.
     */
    private LocationListForm listModel;
    private String locationName;

    private ProgressPage progressPage = null;
    /**
     * Shared by every instance, so the ProgressPage estimate reflects the average and maximum
     * duration of all earlier searches.
     */
    private static TimingStats searchTimings = new TimingStats();

    public final ContainerPanel createScreen()
    {
        String latitudeValue = getProperty("dlat");
        String longitudeValue = getProperty("dlon");

        // If either dlat or dlon is missing, both come from LocationManager, so a lone property is
        // never mixed with the current location.
        if ((latitudeValue == null) || (longitudeValue == null))
        {
            latitudeValue = LocationManager.getLatitudeValue();
            longitudeValue = LocationManager.getLongitudeValue();
        }
        locationName = LocationManager.getLocationLabel();
        // Any value of useRoute, not only "true", turns on the route search, and the route
        // description then goes to the server.
        boolean routeSearch = getProperty("useRoute") != null;
        String routeDescription = null;

        if (routeSearch)
        {
            routeDescription = Nav.getInstance().getRouteDescription();
        }

        String type = getProperty("type");

        // Store type into settings so we start here next time.
        try
        {
            // A missing or non-numeric type makes parseInt throw, which is caught, so the stored
            // preference is left unchanged; FuelSelectionCommand reads it to preselect the menu
            // item.
            Preferences.writeInt("LastFuelSelection",
                                    Integer.parseInt(type));
        }
        catch (NullPointerException npe)
        {
        }
        catch (NumberFormatException nfe)
        {
        }

        // Passes the command's index as the search offset; the reply is delivered to this object's
        // onSuccess or onError.
        Loadable loadable = ServerRequests.searchWithOffset(
                                                this,
                                                latitudeValue,
                                                longitudeValue,
                                                type,
                                                -1,
                                                routeDescription,
                                                getIndex());

        // Kept in the field so onSuccess can stop its timer and record the sample.
        progressPage = new ProgressPage(loadable, searchTimings.getAverage(), searchTimings.getMax());
        return progressPage;
    }

    public final void onError(Throwable t)
    {
        Platform.getActiveNavApp().handleError(t);
    }

    /***
    Gets called with a Vector whose first element is the header Hashtable
    and whose remaining elements are the location record Hashtables.
    ***/
    public final void onSuccess(Object result)
    {
        // The query succeeded, so record how long it took to get it back.
        if (progressPage != null)
        {
            // Only a page created by createScreen yields a sample; finishTask's return value is
            // the elapsed time added to the statistics.
            searchTimings.addSample(progressPage.finishTask());
        }

        try
        {
            Vector records = (Vector) result;

            Hashtable header = (Hashtable) records.elementAt(0);

            // Removing the header leaves only location records, so the indices below start at the
            // first record.
            records.removeElementAt(0);

            int activityStatus = 0;

            String activityStatusStr = (String) header.get(RecordCodec.activityStatusKey);

            if (activityStatusStr != null)
            {
                // No status in the header counts as 0; a non-numeric one makes parseInt throw, and
                // the catch at the end reports it through onError.
                activityStatus = Integer.parseInt(activityStatusStr);
            }

            switch (activityStatus)
            {
                case 0:
                {
                    String queryStatus = (String) header.get(RecordCodec.queryStatusKey);

                    if (queryStatus == null)
                    {
                        // A missing query status ends processing through onError before any screen
                        // is shown.
                        onError(new Exception("query status is null"));
                        return;
                    }

                    // Both results-follow and results-overflow show results. Overflow also passes
                    // this command as the list's more command on a first list, and the overflow
                    // flag to setItems on later ones.
                    if (queryStatus.equals(RecordCodec.resultsFollowKey) ||
                        queryStatus.equals(RecordCodec.resultsOverflowKey))
                    {
                        // If there was only one result, then go ahead
                        // and pop up the basic info
                        if (records.size() == 1)
                        {
                            // A single record skips the list: the Place goes straight to
                            // FuelPricesDetailCommand, which needs the type for its fuel name.
                            Hashtable record = (Hashtable)records.elementAt(0);
                            Place place = Place.fromHashtable(record,
                                Place.FUEL_PRICE);
                            // Add in the type to the Place's supplemental properties
                            // so the Detail command can use it
                            place.getSupplementalProps().put(
                                "type",
                                getProperty("type"));
                            FuelPricesDetailCommand detailCommand = new FuelPricesDetailCommand();
                            detailCommand.setLocation(place);
                            // Go directly to the location display now.
                            PageManager.getNavApp().onItemSelected(detailCommand);
                            return;
                        }
                        else // still multiple destinations
                        {
                            // An empty record list also reaches this branch and yields an empty
                            // list.
                            int recordCount = records.size();
                            Vector places = new Vector(recordCount);
                            String type = getProperty("type");

                            for (int i = 0; i < recordCount; i++)
                            {
                                Hashtable record = (Hashtable)records.elementAt(i);
                                Place place = Place.fromHashtable(record,
                                    Place.FUEL_PRICE);
                                // Add in the type to the Place's supplemental
                                // properties so the Detail command can use it
                                place.getSupplementalProps().put(
                                    "type", type);
                                places.addElement(place);
                            }

                            boolean resultsOverflow = queryStatus.equals(RecordCodec.resultsOverflowKey);

                            if (listModel != null)
                            {
                                listModel.setItems(places, Place.FUEL_PRICE, resultsOverflow);
                            }
                            else // listModel == null
                            {
                                // Example: 12 records with results-overflow give a model of 12
                                // places with this command as the more command; with
                                // results-follow the more command is null.
                                listModel = new FuelPriceListModel(places, Place.FUEL_PRICE,
                                                (resultsOverflow ? (IndexedCommand) this : null));

                                StringBuffer destLabelStr = null;
                                LabelItem destLabel = null;

                                // With a known location name the page shows a label made of the
                                // translated near-text, a space and the name; otherwise it shows
                                // no label.
                                if (locationName != null)
                                {
                                    destLabelStr = new StringBuffer(Resources.translate("TXT_NEAR"));
                                    destLabelStr.append(' ');
                                    destLabelStr.append(locationName);
                                    destLabel = new LabelItem(destLabelStr.toString());
                                }

                                LocationPage resultsViewPage = new LocationPage(listModel, true, destLabel);
                                resultsViewPage.onEvent(new ViewMapCommand());
                                PageManager.getNavApp().showScreen(resultsViewPage);
                            }
                        }
                        break;
                    }
                    else if (queryStatus.equals(RecordCodec.noResultsKey))
                    {
                        // No results shows a message page with only a back command; statuses 10
                        // and 15 below do the same with their own texts.
                        String s = Resources.translate("TXT_NO_LOCATIONS_FOUND");
                        PagedListPanel paged = new PagedListPanel(s, Page.BACK_COMMAND);
                        PageManager.getNavApp().showScreen(paged);
                        break;
                    }
                    else
                    {
                        // throw an exception since we don't know how to process it
                        onError(new Exception("unrecognized queryStatus '" + queryStatus +
                                              "' in FuelPricesQueryCommand"));
                        return;
                    }
                }
                case 10:
                {
                    // If the service is unavailable
                    String s = Resources.translate("TXT_FUEL_PRICE_SERVICE_UNAVAILABLE");
                    PagedListPanel paged = new PagedListPanel(s, Page.BACK_COMMAND);
                    PageManager.getNavApp().showScreen(paged);
                    break;
                }
                case 15:
                {
                    // If not authorized for the service
                    String s = Resources.translate("TXT_NOT_AUTHORIZED_FOR_SERVICE");
                    PagedListPanel paged = new PagedListPanel(s, Page.BACK_COMMAND);
                    PageManager.getNavApp().showScreen(paged);
                    break;
                }
                default:
                {
                    // Any other status is reported through onError, as are exceptions such as a
                    // bad cast of the result or header.
                    onError(new Exception("unexpected activity status [" + activityStatus + "]"));
                    return;
                }
            }
        }
        catch (Throwable t)
        {
            onError(t);
        }
    }

    /**
     * Package-level accessors used by FuelPriceListModel to build labels.
     */
    static String getPriceKey()
    {
        return priceKey;
    }
    static String getBrandKey()
    {
        return brandKey;
    }
    static String getCurrencyChar()
    {
        return currencyChar;
    }
}
