package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.pvt.PositionFallback;
import com.garmin.obn.client.pvt.PvtListener;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.sys.NumberListener;
import com.garmin.obn.client.sys.PropertyStore;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.ConfigKeys;
import unnamed.DistanceMath;
import unnamed.FavoriteData;
import unnamed.Keys;
import unnamed.NavTextFormat;
import unnamed.QueryListener;
import unnamed.QueryTask;
import unnamed.ServerApi;
import unnamed.Strings;
import unnamed.ThreadPool;

/**
 * Holds the reference position used for distance and direction text, together with the label
 * naming it. The position is an override when set, otherwise the live fix or a fallback. It also
 * fetches the current address once through a reverse geocode.
 */
public final class LocationManager implements QueryListener,PvtListener,NumberListener {
	private boolean registered = true;
	private static String overrideLatitude = null;
	private static String overrideLongitude = null;
	private static FavoriteData lastLocation = null;
	private static String locationLabel = Strings.get("TXT_CURRENT_LOCATION");
	private static boolean useOverride = false;
	private static boolean hasSavedLocation = false;
	private static TitleMatchListener savedLocationCommand = null;
	private static String currentAddress = null;
	
	public final void onShow() {}
	
	/**
	 * Adds the listener once; clearing the flag keeps later starts from adding it again.
	 */
	public final void onStart() {
		if (this.registered) {
			PvtService.getInstance().addListener(this);
			this.registered = false;
		}
	}

	public final void onHide() {}
	
	public final void onDestroy() {}

	/**
	 * Distance from the reference position, or the override when set, to the given point. Parsing
	 * stops at the first bad value, which is printed; any coordinate not yet parsed stays 0.
	 */
	public static Timestamp distanceTo(String latitude, String longitude) {
		int myLat = 0;
		int myLon = 0;
		int lat = 0;
		int lon = 0;
		try {
			myLat = Integer.parseInt(LocationManager.getLatitudeValue());
			myLon = Integer.parseInt(LocationManager.getLongitudeValue());
			
			lat = Integer.parseInt(latitude);
			lon = Integer.parseInt(longitude);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		long time = DistanceMath.computeDistance(lat,lon,myLat,myLon);
		
		return new Timestamp(time);
	}
	
	/**
	 * Sets the stored last location.
	 * 
	 * @param b - the FavoriteData object
	 */
	public static void setLastLocation(FavoriteData b) {
		LocationManager.lastLocation = b;
	}
	
	/**
	 * Retrieves the stored last location.
	 * 
	 * @return FavoriteData
	 */
	public static FavoriteData getLastLocation() {
		return LocationManager.lastLocation;
	}
	
	/**
	 * Gets the numeric latitude for the current location
	 * 
	 * @return String for the latidute
	 */
	public static String getLatitudeText() {
		return Integer.toString(getLatitude());
	}
	
	/**
	 * Gets the numeric longitude for the current location
	 * 
	 * @return String for the longitude
	 */
	public static String getLongitudeText() {
		return Integer.toString(getLongitude());
	}

	/**
	 * Gets the Latitude for the current location
	 * 
	 * @return latitude value
	 */
	public static int getLatitude() {
		// Tried in order: the live fix, then PositionFallback, then the "Default-Lat" property,
		// then a built-in constant. The property is read only when the fallback throws.
		int latitude = 0;
		
		PvtService pvt = PvtService.getInstance();
		if ((pvt != null) && pvt.hasFix()) {
			latitude = pvt.getLatitude();
		} else {
			try {
				latitude = PositionFallback.getLatitude();
			} catch (Exception e) {
				Integer defaultVal = PropertyStore.getInteger("Default-Lat");
				if (defaultVal != null) {
					latitude = defaultVal.intValue();
				} else {
					latitude = 463575664;
				}
			}
		}
		
		return latitude;
	}
	
	/**
	 * Gets the Longitude for the current location
	 * 
	 * @return longitude value
	 */
	public static int getLongitude() {
		// Same order as getLatitude, using "Default-Lon".
		int longitude = 0;
		
		PvtService pvt = PvtService.getInstance();
		if ((pvt != null) && pvt.hasFix()) {
			longitude = pvt.getLongitude();
		} else {
			try {
				longitude = PositionFallback.getLongitude();
			} catch (Exception e) {
				Integer defaultVal = PropertyStore.getInteger("Default-Lon");
				if (defaultVal != null) {
					longitude = defaultVal.intValue();
				} else {
					longitude = -1130998488;
				}
			}
		}
		
		return longitude;
	}
	
	/**
	 * Gets the Latitude for the current location, or the
	 * override latitude when one is set
	 * 
	 * @return String latitude value
	 */
	public static String getLatitudeValue() {
		// The position is always computed, and it is replaced by the override string only while
		// useOverride is set.
		String latitude = Integer.toString(getLatitude());
		
		if (LocationManager.useOverride) {
			latitude = LocationManager.overrideLatitude;
		}
		
		return latitude;
	}
	
	/**
	 * Gets the Longitude for the current location, or the
	 * override longitude when one is set
	 * 
	 * @return String longitude value
	 */
	public static String getLongitudeValue() {
		String longitude = Integer.toString(getLongitude());
		if (LocationManager.useOverride) {
			longitude = LocationManager.overrideLongitude;
		}
		
		return longitude;
	}
	
	/**
	 * Gets the current location label to be displayed
	 * 
	 * @return String location label
	 */
	public static String getLocationLabel() {
		// An override or saved location shows its stored label. Otherwise the current-location
		// text is used, switched to the last-known text while the position service reports status
		// 2 or 100 to 108.
		String theLabel;
		
		if (LocationManager.useOverride || LocationManager.hasSavedLocation) {
			theLabel = LocationManager.locationLabel;
		} else {
			theLabel = Strings.get("TXT_CURRENT_LOCATION");
			//while the position is not current yet, report
			//"Last Known Location"
			PvtService pvt = PvtService.getInstance();
			int status = pvt.getStatus();
			if (status == 2 || (status >= 100 && status <= 108)) {
				theLabel = Strings.get("TXT_LAST_KNOWN_LOCATION");
			}
		}
		
		return theLabel;
	}
	
	/**
	 * Sets the location label for all the services the client
	 * provides.
	 * 
	 * @param locationName - the name of the location
	 * @param commandTitle - the title given to the registered
	 * 							TitleMatchListener
	 * @see TitleMatchListener
	 */
	public static void setLocationLabel(String locationName, String commandTitle) {
		// A null name changes nothing. This does not set useOverride, so coordinates still come
		// from the live position.
		if (locationName != null) {
			LocationManager.locationLabel = locationName;
			if (LocationManager.savedLocationCommand != null) {
				ScreenManager.removeListener(LocationManager.savedLocationCommand);
			}
			LocationManager.savedLocationCommand = new TitleMatchListener(commandTitle);
			LocationManager.hasSavedLocation = true;
			ScreenManager.addListener(LocationManager.savedLocationCommand);
		}
	}

	/**
	 * Sets the location label for all the services the client
	 * provides.
	 * <BR><BR><I><b>Note</b> -  Same functionality as
	 * <code>setLocationLabel(java.lang.String, java.lang.String)</code>, but also
	 * sets the lat and lon over ride values</I>
	 * 
	 * @param latitude - the latitude as a string value for this location
	 * @param longitude - the lontitude as a string value for this 
	 * 							location
	 * @param locationName - the name of the location
	 * @param commandTitle - the title given to the registered
	 * 							TitleMatchListener
	 */
	public static void setOverrideLocation (String latitude, String longitude, String locationName, String commandTitle) {
		// Coordinates are kept as strings and parsed only when a distance or direction is
		// computed. A null name falls back to the current-location text.
		LocationManager.overrideLatitude = latitude;
		LocationManager.overrideLongitude = longitude;
		
		if (locationName == null) {
			LocationManager.locationLabel = Strings.get("TXT_CURRENT_LOCATION"); 
		} else {
			LocationManager.locationLabel = locationName;
		}
		LocationManager.useOverride = true;
		if (LocationManager.savedLocationCommand != null) {
			ScreenManager.removeListener(LocationManager.savedLocationCommand);
		}
		LocationManager.savedLocationCommand = new TitleMatchListener(commandTitle);
		ScreenManager.addListener(LocationManager.savedLocationCommand);
	}

	/**
	 * Clears the current stored location info and puts the services
	 * in "current location" mode. All stored labels are reset
	 * back to they're defaults
	 *
	 */
	public static void clearOverride () {
		// Both modes are reset together so that getLocationLabel goes back to the live status
		// text.
		LocationManager.useOverride = false;
		LocationManager.hasSavedLocation = false;
		LocationManager.locationLabel = Strings.get("TXT_CURRENT_LOCATION");
		ScreenManager.removeListener(LocationManager.savedLocationCommand);
		LocationManager.savedLocationCommand = null;
	}
	
	/**
	 * Formats the direction from the source location to the given
	 * lat/lon
	 * 
	 * @param latitude - the latitude of of the location
	 * @param longitude - the longitude of the location
	 * @param longFormat - not used
	 * @return String giving the formatted direction
	 */
	public static String formatDistance(String latitude, String longitude, boolean longFormat) {
		int myLat = 0;
		int myLon = 0;
		int lat = 0;
		int lon = 0;
		try {
			myLat = Integer.parseInt(LocationManager.getLatitudeValue());
			myLon = Integer.parseInt(LocationManager.getLongitudeValue());
			
			lat = Integer.parseInt(latitude);
			lon = Integer.parseInt(longitude);
		} catch (Throwable t) {
			t.printStackTrace();
			return "";
		}
		
		// Argument order matters: the bearing runs from the reference position to the given point.
		int bearing = DistanceMath.computeBearing(myLat,myLon,lat,lon);
		return NavTextFormat.formatDirection(bearing,false);
	}
	
	/**
	 * Retrieves the current address the user is currently
	 * located at
	 * 
	 * @return String the address the user is currently located at
	 */
	public static String getAddress() {
		return LocationManager.currentAddress;
	}
	
	public final void onStatusChanged(int status) {}
	
	/**
	 * Only status 0 starts the lookup. The listener is removed first so that the address is
	 * requested once per registration. Any failure while building or queueing the request is
	 * swallowed.
	 */
	public final void onPositionUpdate(PvtService pvt) {
		int status = pvt.getStatus();
		if (status == 0) {
			pvt.removeListener(this);
			try {
				//retrieve current address
				Hashtable params = new Hashtable();
				params.put(Keys.REQUEST_TYPE,Keys.REVERSE_GEOCODE);
				params.put(Keys.LATITUDE,String.valueOf(pvt.getLatitude()));
				params.put(Keys.LONGITUDE,String.valueOf(pvt.getLongitude()));
				
				QueryTask request = ServerApi.createRequest(params,this);
				
				ThreadPool.getInstance().execute(request);
			} catch (Throwable t) {}
		}
	}
	
	public final void onError(Throwable t) {}
	
	/**
	 * The first element is the header, and it is removed so the first activity sits at index 0. A
	 * status that does not parse counts as 0. Only status 0 sets the address, with the field
	 * chosen by server engine; any other engine leaves it unchanged. Any malformed response is
	 * ignored.
	 */
	public final void onResponse(Object data) {
		try {
			Vector activities = (Vector)data;
			Hashtable header = (Hashtable)activities.elementAt(0);
			activities.removeElementAt(0);
			
			String val = (String)header.get(Keys.STATUS);
			int status = 0;
			
			try {
				status = Integer.parseInt(val);
			} catch (NumberFormatException nfe) {}
			
			switch (status) {
				case 0:
					Hashtable activity = (Hashtable)activities.elementAt(0);
					
					Integer server = PropertyStore.getInteger(ConfigKeys.SERVER_ENGINE);
					switch (server.intValue()) {
						case 0:
						case 3:
							LocationManager.currentAddress = (String)activity.get(Keys.ADDRESS);
							break;
						case 1:
							LocationManager.currentAddress = (String)activity.get(Keys.ALT_ADDRESS);
							break;
					}
					break;
			}
			
			// The address seeds the last-selected state only when none is set yet.
			if ((LocationManager.currentAddress != null) && LocationStore.getLastSelectedState() == null) {
				LocationStore.setLastSelectedState(LocationManager.currentAddress);
			}
		} catch (Throwable t) {}
	}
}
