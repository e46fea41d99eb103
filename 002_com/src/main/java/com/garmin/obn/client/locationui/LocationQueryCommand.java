package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.LookupCommand;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.TextLabel;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.navapp.NavAppMidlet;
import com.garmin.obn.client.sys.Diagnostics;
import com.garmin.obn.client.sys.Log;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.FavoriteData;
import unnamed.Keys;
import unnamed.MapRenderer;
import unnamed.QueryListener;
import unnamed.Request;
import unnamed.Strings;

/**
 * Base class for Screen implementations that query the server
 * and return locations. Subclasses construct a Request for
 * the query, and are provided a common implementation for
 * the display of search results.
 */
public abstract class LocationQueryCommand extends BaseLocationCommand implements QueryListener {
	private String _location;
	private LookupCommand _results = null;
	private static TimingStats _resultsTiming = new TimingStats();
	
	/**
	 * Constructor suitable for setting attributes externally.
	 */
	public LocationQueryCommand() {
	}

	/**
	 * Constructs a LocationQueryCommand with the given parameters.
	 * @param name textual name for the command.
	 */
	public LocationQueryCommand(String name) {
		super(name);

		attributes.put("type","numeric");
		attributes.put("subtype","numeric");
	}

	/**
	 * This should create a Request for the given latitude
	 * and longitude. Returning a Request will cause
	 * the request to be issued. Returning null will suppress
	 * this behavior.
	 * @param lat latitude.
	 * @param lon longitude.
	 * @param route Route id in which to search (may be null).
	 * @return Request for the given location.
	 */
	protected abstract Request buildRequest(String lat, String lon,
											String route);
		
	/**
	 * This builds a Request for the requested input and
	 * constructs a new LookupCommand to perform it.
	 * If a location was specified in the "dlat" and "dlon"
	 * properties, it is used instead of the current one.
	 * @return LookupCommand, or null if no Request was built.
	 */
	public Screen createScreen() {
		// dlat and dlon are used only as a pair. If either is missing, both come from
		// LocationManager, which honours an override.
		String lat = getStringProperty("dlat");
		String lon = getStringProperty("dlon");
		
		if ((lat == null) || (lon == null)) {
			lat = LocationManager.getLatitudeValue();
			lon = LocationManager.getLongitudeValue();
		}
		
		this._location = LocationManager.getLocationLabel();
		
		String route = null;
		// Only the presence of "useRoute" matters, not its value.
		boolean routeSpecified = (getStringProperty("useRoute") != null);
		if (routeSpecified) {
			route = MapRenderer.getInstance().getRouteId();
		}
		
		Request request = buildRequest(lat,lon,route);
		
		// At index 0 the coordinates used are written back, so a repeated query reads the same
		// point from dlat and dlon.
		if (getSelectedIndex() == 0) {
			//remember the coordinates that were used
			setStringProperty("dlat",lat);
			setStringProperty("dlon",lon);
		}
		
		// Cleared first so that a null request leaves no earlier lookup to be timed in onResponse.
		_results = null;
		
		if (request != null) {
			//NOTE: use the timing stats in the lookup cmd
			_results = new LookupCommand(request,_resultsTiming.getAverageTime(),_resultsTiming.getMaxTime());
		}
		
		return _results;
	}
		
	/**
	 * Traps and routes errors into Diagnostics.record.
	 *
	 * @param t Error that occurred.
	 */
	public final void onError(Throwable t) {
		Diagnostics.getInstance().record(t);
	}
	
	/**
	 * Constructs a LocationMenu of search results provided
	 * in response to the intial Request, or visits the location
	 * details screen of that record if only one result is found.
	 * If a response asks for more information, its first entry
	 * is dropped and the remaining results are shown.
	 * If an entry is already selected and content is set, the
	 * response is passed on to that content.
	 *
	 * @param data Body of server response.
	 */
	public final void onResponse(Object data) {
		
		// Each response adds the lookup's elapsed time. Later lookups receive the resulting
		// average and maximum.
		if ((this._results != null)) {
			// store the time elapsed for the request for later use
			LocationQueryCommand._resultsTiming.addSample(this._results.getElapsedTime());
		}
		
		// Once createResultView has set the selected index to the result count and installed the
		// menu as content, later responses go to that menu.
		if ((getSelectedIndex() > 0) && (content != null)) {
			content.onResponse(data);
			return;
		}
		
		try {
			Vector response = (Vector)data;
			Hashtable header = (Hashtable)response.elementAt(0);
			// The header is removed so that results start at index 0.
			response.removeElementAt(0);

			String statusString = (String)header.get(Keys.STATUS);
			int status = 0;
			// A missing status counts as 0. An unparsable one throws and ends in onError.
			if (statusString != null) {
				status = Integer.parseInt(statusString);
			}

			if (status != 0) {
				onUnexpectedStatus(status,response);
				return;
			}

			String queryStatus = (String)header.get(Keys.QUERY_STATUS);
			if (queryStatus == null) {
				onError(new Exception("query status is null"));
				return;
			} else if ((response.size() <= 0) && !queryStatus.equals(Keys.QUERY_NONE)) {
				Log.getInstance().warn("Server returned no results, "
									   + "but did not indicate that in its header.");
				queryStatus = Keys.QUERY_NONE;
			} else if (queryStatus.equals("needMoreInfo")) {
				//drop the first result
				response.removeElementAt(0);
				
				//check to see if there results left
				//if not, set status flag to indicate no records found
				if (response.size() == 0) {
					queryStatus = Keys.QUERY_NONE;
				} else {
					queryStatus = Keys.QUERY_FOUND;
				}
			}
			
			if (queryStatus.equals(Keys.QUERY_FOUND) || queryStatus.equals(Keys.QUERY_MORE)) {
				// A single result skips the menu and opens its details, tagged with this command's
				// location source.
				if (response.size() == 1) {
					NavAppMidlet midlet = ScreenManager.getMidlet();
					
					Hashtable h = (Hashtable)response.elementAt(0);
					h.put("locationSource",this.getLocationSource());
					
					midlet.showScreen(new LocationDetail(new FavoriteData(h)));
				} else {
					LocationMenu s2 = createResultView(queryStatus,response,true);
					ScreenManager.getMidlet().showScreen(s2);
				}
			} else if (queryStatus.equals(Keys.QUERY_NONE)) {
				showNoResults();
			} else {
				onError(new Exception("unrecognized queryStatus '" + queryStatus
					+ "' in LocationQueryCommand"));
				return;
			}
		} catch (Throwable t) {
			onError(t);
		}
	}

	/**
	 * Retrieves the result data and formats it into it's
	 * appropriate menu format
	 * 
	 * @param queryStatus - the status of the query response
	 * 					gotten from the server
	 * @param result - the result data set
	 * @param list - flag passed on to the LocationMenu
	 * @return LocationMenu
	 */
	protected LocationMenu createResultView (String queryStatus, Vector result, boolean list) {
		// Only QUERY_MORE links the menu back to this command and stores it as content, with the
		// selected index set to the result count. When a label is known, the heading is the "near"
		// text, a space, then the label.
		LocationMenu menu = null;
		
		if (queryStatus.equals(Keys.QUERY_MORE)) {
			if (this._location != null) {
				StringBuffer str = new StringBuffer(Strings.get("TXT_NEAR"));
				str.append(' ');
				str.append(this._location);

				menu = new LocationMenu(result,this.getLocationSource(),this,new TextLabel(str.toString()),list);
			} else {
				menu = new LocationMenu(result,this.getLocationSource(),this,list);
			}
			this.setSelectedIndex(result.size());
			this.content = menu;
		} else {
			if (this._location != null) {
				StringBuffer str = new StringBuffer(Strings.get("TXT_NEAR"));
				str.append(' ');
				str.append(this._location);
				
				menu = new LocationMenu(result,this.getLocationSource(),null,new TextLabel(str.toString()),list);
			} else {
				menu = new LocationMenu(result,this.getLocationSource(),list);
			}
		}
		
		return menu;
	}
	
	/**
	 * Handles an unexpected server status in responding
	 * to a location query. This implementation calls
	 * onError with an exception describing the unexpected
	 * status.
	 *
	 * @param status Value returned in response to a status query.
	 */
	protected void onUnexpectedStatus(int status, Vector activities) {
		onError(new Exception("unexpected activity status [" + status + "]"));
	}

	/**
	 * Indicates the "source" being queried in this
	 * subclass, for various display and logic
	 * purposes.
	 */
	protected abstract String getLocationSource();
	
	/**
	 * Shows a screen that there were no results found
	 */
	protected void showNoResults () {
		String message = Strings.get("TXT_NO_LOCATIONS_FOUND");
		ListScreen noResults = new ListScreen(message,BaseScreen.BACK_COMMAND);
		ScreenManager.getMidlet().showScreen(noResults);
	}
}
