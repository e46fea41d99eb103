package com.garmin.obn.client.ui.weather;

import com.garmin.obn.client.ui.ItemListAdapter;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ListScreen2;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.TextLabel;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.ui.SplashScreen;
import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.LookupCommand;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.subscription.SubscriptionCommand;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.Diagnostics;
import com.garmin.obn.client.sys.PropertyStore;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.AddressKeys;
import unnamed.ApiRequest;
import unnamed.DistanceMath;
import unnamed.FavoriteData;
import unnamed.GraphicImage;
import unnamed.ImageLoader;
import unnamed.ItemStyle;
import unnamed.Keys;
import unnamed.MessageFormatter;
import unnamed.QueryListener;
import unnamed.SearchSettings;
import unnamed.ServerApi;
import unnamed.Strings;
import unnamed.TransactionException;

/**
 * Command for displaying the current weather plus the forecast.
 */
public class WeatherCommand extends SubscriptionCommand implements QueryListener {
    
    /**
     * Static, so every instance shares it; each handled reply adds one sample, the lookup screen's
     * elapsed time.
     */
    private static final TimingStats weatherCache = new TimingStats();

    /**
     * Location being shown; set in createSubscribedScreen and attached by reference to every
     * item's data in handleResponse.
     */
    private FavoriteData locationInfo;
    
    /**
     * Lookup screen that issued the request; handleResponse reads its elapsed time and skips the
     * timing sample while it is still null.
     */
    private LookupCommand weatherScreen;
    
    public WeatherCommand() {
        // Passes 3 and the menu item style to SubscriptionCommand; the same 3 is used again in the
        // "Custom Weather" subscription check below.
        super(3, ItemStyle.MENU);
    }
    
    
    /**
     * Create the LookupCommand and make the query for weather info.
     * 
     * @return the lookup screen, wrapped in a splash screen for custom weather subscribers.
     */
    protected final Screen createSubscribedScreen() {
        // A location supplied by the caller takes precedence; otherwise one is built from GPS
        // below and stored back under the same key, so the same object is returned from this
        // property afterwards.
        locationInfo = (FavoriteData)getProperty("locInfo");
        
        // if no location was given, use the current GPS position
        if (locationInfo == null) {
            
            final PvtService pvt = PvtService.getInstance();
            
            final int locationStatus = pvt.getFixStatus();
            final int lat = pvt.getLatitude();
            final int lon = pvt.getLongitude();
            
            // A fix status of -1, or a position of exactly 0,0, counts as no position, and the
            // user gets a message screen instead of a request being sent.
            if(locationStatus == -1 || (lat == 0 && lon == 0)) {                        	
                return new ListScreen(Strings.get("TXT_WEATHER_UNAVAILABLE"), BaseScreen.BACK_COMMAND);
            }
            
            final Hashtable favMap = new Hashtable();
            favMap.put("dlat", String.valueOf(lat));
            favMap.put("dlon", String.valueOf(lon));
            favMap.put("locationSource", FavoriteData.SOURCE_GPS);
            // Status 0 labels the point as the current location; any other accepted status labels
            // it as the last known location.
            final String name = locationStatus == 0 ?
                    Strings.get("TXT_MY_CURRENT_LOCATION") :
                    Strings.get("TXT_LAST_KNOWN_LOCATION_COMPLETE");
            favMap.put("name", name);
            locationInfo = new FavoriteData(favMap);
            setProperty("locInfo", locationInfo);
        }

        final Hashtable attr = new Hashtable();
        attr.put(Keys.REQUEST_TYPE, Keys.TYPE_WEATHER);
        // The coordinates come from locationInfo, whether it was passed in or was just built from
        // the GPS values.
        attr.put(Keys.LATITUDE, locationInfo.getLatitude());
        attr.put(Keys.LONGITUDE, locationInfo.getLongitude());
        // Asks for 5 items, passed as a string like every other attribute value in this map.
        attr.put(Keys.COUNT, String.valueOf(5));
        
        // The user's search area setting is sent as a string along with the position.
        int searchAreaSize = SearchSettings.getInstance().getSearchAreaSize();
        attr.put(Keys.SEARCH_AREA, String.valueOf(searchAreaSize));
        // This object is the QueryListener, so the server's reply is delivered to handleResponse.
        final ApiRequest apiRequest = ServerApi.createRequest(attr, this);
        
        final long yOffset = 0L;
        final long spacelessTopMarginValue = 0L;
        final int contentHeight = -1;
        // The lookup view may use the full screen height minus the title bar.
        final int maxViewHeight = ScreenManager.getHeight() - LookupCommand.getTitleHeight();
        final int commandTrigger = -1;
        weatherScreen = new LookupCommand(apiRequest, yOffset,
                spacelessTopMarginValue, contentHeight, maxViewHeight, commandTrigger, null);
        
        Screen returnScreen;
        
        // Only "Custom Weather" subscribers see the splash; it wraps weatherScreen, which still
        // carries the pending request, so the reply is handled in the same way either way.
        if (SubscriptionManager.isSubscribed(
            3, "Custom Weather")) {
            final String[] copyrightArgs =
                {PropertyStore.getString("Copyright-Year") };
            final String copyright =
                Strings.get("TXT_COPYRIGHT_CUSTOM_WEATHER");
            final GraphicImage splashIcon = ImageLoader.load("/weather_splash.png");
            final SplashScreen splashScreen = new SplashScreen(
                    weatherScreen, splashIcon,
                    new String[] { MessageFormatter.format(copyright, copyrightArgs)});
            returnScreen = splashScreen;
        } else {
            returnScreen = weatherScreen;
        }
        
        return returnScreen;
    }
    
    /**
     * Callback for server response of WeatherCommand request.
     */
    public final void handleResponse(Object resp) {
        
        if (weatherScreen != null) {
            // The sample is taken before the reply is parsed, so replies that later fail are timed
            // too.
            weatherCache.addSample(weatherScreen.getElapsedTime());
        }

        try {
            
            final Vector respData;
            
            // The reply is a Vector: element 0 is a status record, removed here so that the
            // weather record moves up to index 0. An empty reply is logged as TransactionException
            // 20 and no screen is shown.
            if((respData = (Vector)resp).size() > 0) {
                final Hashtable gsResponse = (Hashtable)respData.elementAt(0);
                respData.removeElementAt(0);
                
                final String status = (String)gsResponse.get(Keys.STATUS);
                // A missing status counts as 0, the success path; a non-numeric status throws and
                // is logged by the catch at the end.
                int statusCode = 0;
                
                if (status != null) {
                    statusCode = Integer.parseInt(status);
                }
                
                Screen rpScreen = null;
                
                // Statuses 0, 10 and 15 each end with a screen being shown; any other status is
                // logged, and the method returns without changing the screen.
                if(statusCode == 0) {
                    final Hashtable hashCurrent;
                    final Vector vectorForecast;
                    final int forecastDepth;
                    final Vector pk;
                    final String currentIconIndex, currentTemp;
                    final Hashtable currentCell;
                    Hashtable hashForecast;
                    String dayOfWeek, lowTemp, highTemp, forecastIconIndex;
                    StringBuffer itemText;
                    
                    /* Element 0 holds the current conditions and the forecast */
                    final Hashtable weatherRecord = (Hashtable)respData.elementAt(0);
                    final String weatherTag = "current";
                    final String forecastTag = "forecast";
                    if(weatherRecord.containsKey(weatherTag) == false) {
                        
                        /* No current conditions: display the "Weather unavailable" message */
                        String unavailable = Strings.get("TXT_WEATHER_UNAVAILABLE");
                        rpScreen = new ListScreen(unavailable, BaseScreen.BACK_COMMAND);
                    }
                    else {

                        hashCurrent = (Hashtable)weatherRecord.get(weatherTag);
                        
                        /**
                         * Create a property with everything you'll need to display the details of "Today" info, a little later on.
                         */
                        hashCurrent.put("locInfo", locationInfo);   /* Note: reference, but NOT containment */
                        
                        // The forecast Vector is required because its size is read straight away;
                        // if it is missing, the exception ends in the catch below and nothing is
                        // shown.
                        vectorForecast = (Vector)weatherRecord.get(forecastTag);    
                        forecastDepth = vectorForecast.size();
                        
                        // Capacity for the current-conditions cell plus one cell per forecast day.
                        pk =  new Vector(forecastDepth + 1);
                        
                        /**
                         * Format the current temperature with host presentation(F/C) and indicate this is the temp *right now*.
                         */
                        currentIconIndex = (String)hashCurrent.get("iconIndex");
                        currentTemp = (String)hashCurrent.get("currTemp");
                        itemText = new StringBuffer();
                        final String currentlyText = Strings.get("TXT_CURRENTLY");
                        itemText.append(currentlyText);
                        itemText.append('\n');
                        // currTemp must be an integer string; otherwise parseInt throws and the
                        // catch below logs it without showing any screen.
                        itemText.append(DistanceMath.formatTemperature(Integer.parseInt(currentTemp)));
                        // Each cell names WeatherDetailCommand and carries its Hashtable as
                        // properties. The current cell has no dayOfWeek, which is how the detail
                        // command tells it apart from a forecast day.
                        currentCell = AddressKeys.createItem(null,
                                itemText.toString(), currentIconIndex, WeatherDetailCommand.class.getName(), hashCurrent);
                        
                        // Differentiates "today" from the remaining forecast items.
                        currentCell.put("style", "1");                             
                        
                        pk.addElement(currentCell);
                        
                        for(int xIndex = 0; xIndex < forecastDepth; xIndex++) {
                        
                            hashForecast = (Hashtable)vectorForecast.elementAt(xIndex);
                            
                            /**
                             * Create a property with everything you'll need to display the details of "forecast" info, a little later on.
                             */
                            hashForecast.put("locInfo", locationInfo);   /* Note: reference, but NOT containment */
                            
                            forecastIconIndex = (String)hashForecast.get("iconIndex");
                            dayOfWeek = (String)hashForecast.get("dayOfWeek");
                            highTemp = (String)hashForecast.get("highTemp");
                            lowTemp = (String)hashForecast.get("lowTemp");
                            
                            itemText = new StringBuffer();
                            // The cell text is the day name, a newline, then the high and low
                            // temperatures joined by a backslash. Unknown day numbers and
                            // non-numeric temperatures become empty strings rather than failing.
                            itemText.append(WeatherFormatter.formatDayOfWeek(dayOfWeek, true));
                            itemText.append('\n');
                            itemText.append(WeatherFormatter.formatTemperature(highTemp));
                            itemText.append('\\');
                            itemText.append(WeatherFormatter.formatTemperature(lowTemp));
                            pk.addElement(AddressKeys.createItem(null,
                                    itemText.toString(), forecastIconIndex, WeatherDetailCommand.class.getName(), hashForecast));
                        }
                        
                        final ItemListAdapter itemListAdapter = new ItemListAdapter(pk, null);
                        // This is the same prefix WeatherItem uses when it loads an icon by its
                        // index.
                        itemListAdapter.setImagePrefix("/all_weather_icons_");
                        
                            final TextLabel textLabel = new TextLabel(locationInfo.getName());
                            final int columns = 2;
                            // A two-column list headed by the location name.
                            rpScreen = new ListScreen2(itemListAdapter, true, false, textLabel, columns);
                        
                    }
                    
                }
                else if (statusCode == 10) {
                    
                    /* Nothing was found......display the "Weather unavailable" message */
                    final String unavailable = Strings.get("TXT_WEATHER_UNAVAILABLE");
                    rpScreen = new ListScreen(unavailable, BaseScreen.BACK_COMMAND);
                }
                else if (statusCode == 15) {

                    /* Not authorized for weather */
                    final String unauthorized = Strings.get("TXT_NOT_AUTHORIZED_FOR_SERVICE");
                    rpScreen = new ListScreen(unauthorized, BaseScreen.BACK_COMMAND);
                }
                else {
                    logError(new Exception("unexpected activity status [" + statusCode + "]"));
                    return;
                }
                
                final ScreenManager sm = ScreenManager.getInstance();
                // Reached only for statuses 0, 10 and 15, each of which has assigned rpScreen.
                sm.showScreen(rpScreen);
            }
            else {
                final Exception e = new TransactionException(20);
                logError(e);
                return;
            }
            
        }
        catch(Throwable t) {
            // Catches Throwable, so cast errors, number parsing errors or missing entries in the
            // reply are logged instead of leaving this callback.
            logError(t);
        }
    }
    
    
    /**
     * Handle error responses due to problems parsing the server response, etc.
     * @param t exception to log.
     */
    public final void logError(final Throwable t) {
        
        // All failures in this class go to the shared Diagnostics log.
        Diagnostics.getInstance().logException(t);
    }
    
}
