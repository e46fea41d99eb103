/*
 * Base for commands that run a location search around a point and show the results. createScreen
 * takes the point from the "dlat" and "dlon" properties or from CurrentLocation, starts the
 * subclass's query and returns a progress screen; the reply comes back through onResult2. The
 * first page is parsed here: one match opens its action menu directly, several open a
 * LocationDetailScreen, and none shows a message. For overflow results the detail screen becomes
 * this command's listener, so replies that arrive while the scroll index is above 0 go to it
 * instead.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.navapp.NavAppController;
import com.garmin.obn.client.sys.SysModule;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.Navigator;
import unnamed.PlaceRecord;
import unnamed.RecordCodec;
import unnamed.Resources;
import unnamed.ResponseTask;
import unnamed.ResultListener;

/**
 * This is a naive style screen that does a query to get a screen list
 * and displays it.  If there's only one result, the destination menu
 * is automatically displayed.
 */
public abstract class LocationQueryCommand extends MoreMenuItem implements ResultListener {

	protected LocationQueryCommand() {
	}

	protected LocationQueryCommand(String id) {
		super(id);
		commandDefs.put("type", "numeric");
		commandDefs.put("subtype", "numeric");
	}

	/**
	 * Subclasses build the search task for the point and an optional route description; returning
	 * null makes createScreen return null instead of a progress screen.
	 */
	protected abstract ResponseTask queryLocation(String lat, String lon,
			String rdesc) ;

	private ProgressBar progressBar = null;
	/**
	 * Shared by all instances and subclasses, so timing samples from every search feed the
	 * progress bar's average and maximum estimates.
	 */
	private static TimingStats stats = new TimingStats();

	public final ListScreen createScreen() {
		ListScreen screen = null;

		String lat = getProperty("dlat");
		String lon = getProperty("dlon");

		// If either property is missing, both come from the active point, so an override is
		// honored.
		if (lat == null || lon == null) {
			lat = CurrentLocation.getLatText();
			lon = CurrentLocation.getLonText();
		}

		boolean useRoute = (getProperty("useRoute") != null);
		String rdesc = null;
		// Any value of "useRoute", even an empty one, turns on the route description.
		if (useRoute) {
			rdesc = Navigator.getInstance().getRouteDescription();
		}
		ResponseTask queryTask = queryLocation(lat, lon, rdesc);

		// Only the first page stores the point, so later pages search around the same coordinates
		// even if the position has changed.
		if (getScrollIndex() == 0) {
			setProperty("dlat", lat);
			setProperty("dlon", lon);
		}

		progressBar = null;
		if (queryTask != null) {
			progressBar = new ProgressBar(queryTask, stats.getAverageTime(), stats.getMaxTime());
		}
		screen = progressBar;

		return screen;
	}

	public final void onError(Throwable error) {
		SysModule.getNavApp().handleError(error);
	}

	/**
	 * Records how long the query took when a progress bar exists. After the first page, a listener
	 * set by createAndAttachTask takes the reply; otherwise the reply is parsed as a first page.
	 */
	public final void onResult2(Object object) {
		if (progressBar != null) {
			stats.addSample(progressBar.finishAndGetValue());
		}

		if (getScrollIndex() > 0 && (listener != null)) {
			listener.onResult2(object);
			return;
		}

		parse(object);
		return;
	}

	/**
	 * The reply is a Vector whose first element is a header table. A non-zero activity status goes
	 * to handleStatus, and a missing query status is an error. For needMoreInfo one more element
	 * is dropped and the status is rewritten from what remains; e.g. [header, X, A] leaves [A],
	 * which counts as results and, having one entry, opens its action menu. Unknown statuses and
	 * any exception, such as a bad cast, end in onError.
	 */
	private void parse(Object object) {
		NavAppController navigator = null;

		try {
			Vector response = (Vector) object;
			Hashtable ht = (Hashtable) response.elementAt(0);
			response.removeElementAt(0);
			String statusStr = (String) ht.get(RecordCodec.activityStatusKey);
			int status = 0;
			if (statusStr != null) {
				status = Integer.parseInt(statusStr);
			}
			if (status != 0) {
				handleStatus(status, response);
				return;
			}

			String queryStatus = (String) ht.get(RecordCodec.queryStatusKey);

			if (queryStatus == null) {
				onError(new Exception("query status is null"));
				return;
			}

			if (queryStatus.equals("needMoreInfo")) {
				response.removeElementAt(0);
				if (response.size() == 0) {
					queryStatus = RecordCodec.noResultsKey;
				} else {
					queryStatus = RecordCodec.resultsFollowKey;
				}
			}

			if (queryStatus.equals(RecordCodec.resultsFollowKey) || queryStatus.equals(RecordCodec.resultsOverflowKey)) {
				if (response.size() == 1) {
					Hashtable table = (Hashtable) response.elementAt(0);
					navigator = ScreenManager.getNavigator();

					// Tags the table with its source before the PlaceRecord is built, so the
					// source travels with the place.
					table.put("locationSource", getLocationSource());
					PlaceRecord locationInfo = new PlaceRecord(table);
					navigator.showScreen(new LocationActionMenu(locationInfo));

				} else {
					navigator = ScreenManager.getNavigator();
					navigator.showScreen(this.createTaskForStatus(queryStatus, response));
				}
				return;
			}

			if (queryStatus.equals(RecordCodec.noResultsKey)) {
				showNoLocationsFound();
				return;
			}

			onError(new Exception("unrecognized queryStatus '" + queryStatus + "' in LocationQueryCommand"));
		} catch (Throwable error) {
			onError(error);
		}
	}


	/**
	 * Subclasses may override this to change how overflow screens are built; the default attaches
	 * the screen without async loading.
	 */
	protected LocationDetailScreen createTaskFor(Vector v, LocationQueryCommand parent) {
		return createAndAttachTask(v, parent, false);
	}


	/**
	 * Creates a result screen and attaches it as the listener of the parent command.
	 */
	private LocationDetailScreen createAndAttachTask(Vector v, LocationQueryCommand parent, boolean async) {
		if (parent == null) {
			parent = this;
		}

		LocationDetailScreen lds = new LocationDetailScreen(v, getLocationSource(), parent, async);

		// A non-zero scroll index makes onResult2 send later replies to the listener instead of
		// parsing them; e.g. 20 results set it to 20.
		parent.setScrollIndex(v.size());
		((MoreMenuItem) parent).listener = lds;

		return lds;
	}

	/**
	 * Only overflow results get a screen attached as the listener for more pages; plain results
	 * get a standalone screen.
	 */
	protected LocationDetailScreen createTaskForStatus(String queryStatus, Vector response) {
		LocationDetailScreen lds = null;
		if (queryStatus.equals(RecordCodec.resultsOverflowKey)) {
			//give priority to overflow, currently we are not really equipped to handle
			//multiple statuses
			lds = createTaskFor(response, null);
		} else {
			lds = new LocationDetailScreen(response, getLocationSource());
		}

		return lds;
	}

	/**
	 * Makes the same choice as createTaskForStatus, but every screen it builds is created with
	 * async set to true.
	 */
	protected final LocationDetailScreen createTaskForStatusAsync(String queryStatus, Vector response, boolean async) {
		LocationDetailScreen lds = null;
		if (queryStatus.equals(RecordCodec.resultsOverflowKey)) {
			//give priority to overflow, currently we are not really equipped to handle
			//multiple statuses
			lds = createAndAttachTask(response, null, true);
		} else {
			lds = new LocationDetailScreen(response, getLocationSource(), true);
		}

		return lds;
	}

	/**
	 * Subclasses can override this to handle specific activity statuses; the default reports every
	 * non-zero status as an error.
	 */
	protected void handleStatus(int status, Vector response) {
		onError(new Exception("unexpected activity status [" + status + "]"));
	}

	protected abstract String getLocationSource();

	/**
	 * Shows the translated no-results message with only a back command.
	 */
	protected void showNoLocationsFound() {
		String prompt = Resources.translate("TXT_NO_LOCATIONS_FOUND");
		ScreenManager.getNavigator().showScreen(new ScrollableList(prompt, BaseCommand.backCommand));
	}
}
