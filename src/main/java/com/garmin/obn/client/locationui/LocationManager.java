package com.garmin.obn.client.locationui;

import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.pvt.LastKnownPosition;
import com.garmin.obn.client.pvt.PvtListener;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.sys.ManagedModule;
import com.garmin.obn.client.sys.SystemProperties;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.GeoUtil;
import unnamed.NavFormat;
import unnamed.Place;
import unnamed.RecordCodec;
import unnamed.ResultCallback;
import unnamed.ServerRequestTask;
import unnamed.ServerRequests;
import unnamed.SettingKeys;
import unnamed.ThreadPool;

/**
 * Control location services and override.
 */
public final class LocationManager implements ResultCallback, PvtListener, ManagedModule {
	 
	 /** True until this is registered to the PvtService */
	private boolean registered = true;
	
	/** Latitude override. */
    private static String latitudeOverride = null;

    /** Longitude override. */
    private static String longitudeOverride = null;

    private static Place currentLocation = null;

    /** Current location label. */
    private static String locationLabel = Resources.translate("TXT_CURRENT_LOCATION");

    /** True while the location override is active. */
    private static boolean overrideActive = false;
    /**
     * Set by setCustomLocation and cleared only by clearOverride. While true, getLocationLabel
     * returns the custom label.
     */
    private static boolean customActive = false;
	/**
	 * Listener added to PageManager by both setters; clearOverride removes it.
	 */
	private static NameMatchListener customLocation = null;
	
	/** 
	 * The name associated with this location. 
	 *
	 * This comes from a reverse geocode request.
	 */
	private static String locationName = null;

    /*
     * Inherited.
     */
    public void init() {
    }

    /*
     * Inherited.
     */
    public void resume() {
		// The listener is added once, on the first resume; later resumes do nothing.
		if (registered){
			PvtService pvt = PvtService.getInstance();
			pvt.addListener(this);
			registered = false;
		}
    }

    /*
     * Inherited.
     */
    public void pause() {
    }

    /*
     * Inherited.
     */
    public void stop() {
    }

    /**
     * Compute the approximate distance from the active location to the given coordinates.
     */
    public static Distance distanceTo(String lat, String lon)
    {   
    	// A value that fails to parse leaves this and any later coordinate at 0, and the distance
    	// is still computed.
    	int latOverride = 0;
		int lonOverride = 0;
		int latLand = 0;
		int lonLand = 0;
		
	    try
	    {   	  
	    	latOverride = Integer.parseInt(LocationManager.getLatitudeValue());
	    	lonOverride = Integer.parseInt(LocationManager.getLongitudeValue());
		    latLand = Integer.parseInt(lat);
		    lonLand = Integer.parseInt(lon);
	    }
	    catch (Throwable e)
	    {
	    	e.printStackTrace();
	    }

		// The given coordinates come first and the active location second.
		long distanceToFix = GeoUtil.approxDistance(latLand, lonLand, latOverride, lonOverride);
        
        return new Distance(distanceToFix);
    }

    /**
     * Set the current location.
     * 
     * @param p Place either provided by applications or user input.
     */
    public static void setCurrentLocation(Place p) {
         currentLocation = p;
    }
    
    /**
     * Get the current location.
     *
     * @return Location object or null if there is no current location.
     */
    public static Place getCurrentLocation() {
        return currentLocation;
    }
    
    public static String getLatitudeText() { 
    	return Integer.toString(getLatitude());
    }
    
    public static String getLongitudeText() {
    	return Integer.toString(getLongitude());
    }
    
    /**
     * Fallback order: live fix, last stored position, the "Default-Lat" property, then a built-in
     * value.
     */
    public static int getLatitude() {
    	PvtService pvt = PvtService.getInstance();
    	int latitude = 0;
    	if (pvt != null && pvt.hasValidFix())
    		latitude = pvt.getLatitude();
    	else
    	{
    		try {
    			latitude = LastKnownPosition.readLastLatitude();
    		}
    		catch (Exception e) {
    			Integer lat = SystemProperties.getIntegerValue("Default-Lat");
		    	if (lat != null)
     				latitude = lat.intValue(); 
     			else
     				latitude = 463575664;
		    }	
    	}
    	return latitude; 
	}
    
    /**
     * Same fallback order as getLatitude, using "Default-Lon".
     */
    public static int getLongitude() { 
    	PvtService pvt = PvtService.getInstance();
    	int longitude = 0;
    	if (pvt != null && pvt.hasValidFix())
    		longitude = pvt.getLongitude();
    	else {
    		try {
    			longitude = LastKnownPosition.readLastLongitude();
    		}
    		catch (Exception e) {
		    	Integer lon = SystemProperties.getIntegerValue("Default-Lon");
		    	if (lon != null)
     				longitude = lon.intValue(); 
     			else
     				longitude = -1130998488;
     		}	     
     	}
    	return longitude;
    }

    /**
     * Get the latitude value to use in location calculations.
     * 
     * @return latitude override or current value.
     */
    public static String getLatitudeValue() {

        String lat = Integer.toString(getLatitude());
        
        // While the override is active its string is returned as given, even if null. Callers
        // parse it as an integer.
        if (overrideActive) {
            lat = latitudeOverride;
        }

        return lat;
    }

    /**
     * Get the longitude value to use in location calculations.
     * 
     * @return longitude override or current value.
     */
    public static String getLongitudeValue() {

        String lon = Integer.toString(getLongitude());

        if (overrideActive) {
            lon = longitudeOverride;
        }

        return lon;
    }

    /**
     * Get the current location label.
     * 
     * @return Override label or default value.
     */
    public static String getLocationLabel() {
        // An override or custom label wins over the state-dependent default.
        if (overrideActive || customActive) {
			return locationLabel;
		}
        String temp = Resources.translate("TXT_CURRENT_LOCATION");
        PvtService pvt = PvtService.getInstance();
        int pvtState = pvt.getState();
        // In these PVT states the label reads as last known location instead of current.
        if ( pvtState == 2 || (pvtState >= 100 && pvtState <= 108) ){
			temp = Resources.translate("TXT_LAST_KNOWN_LOCATION"); 
        }
        return temp;
    }

    /**
     * Sets a custom location label.
     * 
     * @param label human readable location name.
     * @param name cross check key.
     */
    public static void setCustomLocation(final String label, final String name) {
    	// A null label is ignored and any earlier custom location stays in place.
    	if (label != null) {
            locationLabel = label;
            if (customLocation != null) {
                PageManager.removeListener(customLocation);
            }
            customLocation = new NameMatchListener(name);
            customActive = true;
            PageManager.addListener(customLocation);
        }
    }

    /**
     * Sets the location override, disabling the regular location tracking.
     * 
     * @param lat latitude of custom location.
     * @param lon longitude of custom location.
     * @param label human readable location name.
     * @param name cross check key.
     */
    public static void setOverrideLocation(final String lat, final String lon, 
            final String label, final String name) {
        latitudeOverride = lat;
        longitudeOverride = lon;
        // A null label restores the default text rather than keeping the previous label.
        if (label == null) {
			locationLabel = Resources.translate("TXT_CURRENT_LOCATION");
        } else {
            locationLabel = label;
        }
        // The override leaves customActive untouched; clearOverride resets both flags.
        overrideActive = true;
        if (customLocation != null) {
            PageManager.removeListener(customLocation);
        }
        customLocation = new NameMatchListener(name);
        PageManager.addListener(customLocation);
    }

    public static void clearOverride() {

        overrideActive = false;
        customActive = false;
        locationLabel = Resources.translate("TXT_CURRENT_LOCATION");
        PageManager.removeListener(customLocation);
        customLocation = null;
    }
    
    /**
     * Format the direction from the active location to the given coordinates.
     * 
     * @param lat Latitude.
     * @param lon Longitude.
     * @param useMetric unused.
     * @return Text describing the direction.
     */
    public static String formatLocation(final String lat, final String lon, boolean useMetric) {
        
		int latOverride = 0;
		int lonOverride = 0;
		int latLand = 0;
		int lonLand = 0;
		
	    try
	    {   	  
	    	latOverride = Integer.parseInt(LocationManager.getLatitudeValue());
	    	lonOverride = Integer.parseInt(LocationManager.getLongitudeValue());
		    latLand = Integer.parseInt(lat);
		    lonLand = Integer.parseInt(lon);
	    }
	    catch (Throwable e)
	    {
	    	e.printStackTrace();
	    	return "";
	    }
        
        // The active location is the origin and the given point the target, the reverse of
        // distanceTo's argument order.
        final int bearing = GeoUtil.bearing(latOverride, lonOverride, latLand, lonLand);
        
        return NavFormat.formatDirection(bearing, false);
    }
    
    /**
     * Get the name of the user's location as returned by the server.
     * 
     * @return The name of the user's location.
     */
    public static String getLocationName() {
    	return locationName;
    }

	public void onStateChanged(int state) {}

	/**
	 * Once the PVT service reports state 0, stop listening and request the
	 * name of the current position from the server.
	 */
	public void paint(PvtService sample) {
		int pvtState = sample.getState();
		// Only state 0 triggers the request. Removing the listener first means it is sent once.
		if (pvtState == 0){
			sample.removeListener(this);
			try {
				//Create an instance of the hashtable for sending the request
				Hashtable content = new Hashtable();
				// Query asking the server to name the place at the current fix, with this object
				// as the callback.
				content.put(RecordCodec.activityTypeKey, RecordCodec.stateFromLatLonAction);
				content.put(RecordCodec.olatKey, String.valueOf(sample.getLatitude()));
				content.put(RecordCodec.olonKey, String.valueOf(sample.getLongitude()));
				ServerRequestTask req = ServerRequests.createQueryRequest(content, this);
				ThreadPool.getInstance().execute(req);
			}
			catch (Throwable t) {
			}
		}
	}

	public void onError(Throwable exception) {}

	public void onSuccess(Object response) {
		try {
			// The response must be a Vector holding a status table first and the result table
			// second. Removing the first shifts the result to index 0.
			Vector code = (Vector)response;
			Hashtable ht = (Hashtable)code.elementAt(0);
			//remove the Hashtable of codes
			code.removeElementAt(0);
			String codeString = (String)ht.get(RecordCodec.activityStatusKey);
			int status = 0;
			try {
				// A missing or non-numeric status stays 0 and is treated as success.
				status = Integer.parseInt(codeString);
			}
			catch (NumberFormatException e) {}
			if (status == 0){
				ht = (Hashtable)code.elementAt(0);
				// Map sets 0 and 3 take the state name and 1 the country. Others leave
				// locationName unchanged. A null setting unboxes into an exception that the outer
				// catch swallows.
				switch (SystemProperties.getIntegerValue(SettingKeys.mapSet)){
					case 0:
					case 3:
						locationName = (String)ht.get(RecordCodec.stateKey);
						break;
					case 1:
						locationName = (String)ht.get(RecordCodec.countryKey);
						break;
					default:
						break;
				}
			}
			// The first name found is kept in the store; later ones do not replace it.
			if (locationName != null && LocationCommands.getLastSelectedState() == null)
				LocationCommands.setLastSelectedState(locationName);
		}
		catch (Throwable t) {}
	}

}
