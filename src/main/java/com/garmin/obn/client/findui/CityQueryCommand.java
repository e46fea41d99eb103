/*
 * Runs a city-centre lookup on the server and turns the reply into the next screen. createScreen
 * reads the city text, the optional region and the locale index into a request table, starts the
 * request and returns a ProgressPage. The server then calls back onSuccess or onError. onSuccess
 * records how long the lookup took in a timing store shared by every instance. It then shows a
 * detail form, a result list or a "no city found" panel. setRegion must be called before
 * createScreen for the region to be sent.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.TimingStats;
import com.garmin.obn.client.menu.ValueListener;
import com.garmin.obn.client.i18n.LocaleManager;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationDetailForm;
import com.garmin.obn.client.locationui.LocationListForm;
import com.garmin.obn.client.locationui.LocationPage;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.Place;
import unnamed.RecordCodec;
import unnamed.ResultCallback;
import unnamed.ServerRequestTask;
import unnamed.ServerRequests;
import unnamed.TransactionException;

/**
 * This command displays a progress page while waiting for the result of
 * the city lookup request.
 */
public final class CityQueryCommand extends Page implements ResultCallback {

	/**
	 * Read with toString only when createScreen runs, so later edits to the field do not change a
	 * request already sent.
	 */
	private final EditField cityName;
	private final ValueListener listener;
	/**
	 * When null or empty, the country argument is left out of the request.
	 */
	private String region;

	private ProgressPage queryCommand;
	/**
	 * Shared by every instance, so the average and maximum times of earlier lookups seed the
	 * progress estimate of the next one.
	 */
	private static TimingStats sessionState = new TimingStats();

	public CityQueryCommand(final String title, final EditField cityName,
			final ValueListener listener) {
		super(title, MenuItem.FLAG_EMPTY);
		this.cityName = cityName;
		this.listener = listener;
	}

	final void setRegion(String region) {
		this.region = region;
	}

	public final ContainerPanel createScreen() {
		final String city = cityName.toString();
		setProperty("city", city);

		// Build the request parameter table.
		final Hashtable arguments = new Hashtable();
		arguments.put(RecordCodec.activityTypeKey, "cityCenter");
		arguments.put(RecordCodec.cityKey, city);
		if (region != null && region.length() > 0) {
			arguments.put(RecordCodec.countryKey, region);
		}
		// The language is sent as the decimal text of the current locale index, not as a locale
		// name.
		arguments.put(RecordCodec.languageKey, String.valueOf(LocaleManager.getCurrentLocale().getIndex()));

		final ServerRequestTask request = ServerRequests.createQueryRequest(arguments, this); 
		queryCommand = new ProgressPage(request, sessionState.getAverage(), sessionState.getMax());
		return queryCommand;
	}

	public final void onError(Throwable error) {
		Platform.getActiveNavApp().handleError(error);
	}

	public final void onSuccess(Object content) {
		// Cache timing info for later reference.
		if (queryCommand != null) {
			// Only recorded when createScreen has run; the value finishTask returns becomes one
			// more timing sample.
			sessionState.addSample(queryCommand.finishTask());
		}

		ContainerPanel screen = null;
		try {
			// The reply vector holds a status table first, then one table per result. Removing the
			// status entry changes the caller's vector so that only results remain. For example,
			// [status, a, b] becomes [a, b], which is two rows.
			Vector resultSet = (Vector) content;
			Hashtable status = (Hashtable) resultSet.elementAt(0);
			resultSet.removeElementAt(0);
			final String queryStatus = (String) status.get(RecordCodec.queryStatusKey);

			// A missing status is handled the same as results-follow.
			if (queryStatus == null || queryStatus.equals(RecordCodec.resultsFollowKey)) {
				final int len = resultSet.size();
				if (len <= 0) {
					onError(new Exception("Results follow, but resultSet.size() == 0"));
					return;
				}

				// Force values for destination lat/lon.
				for (int i = 0; i < len; ++i) {
					Hashtable entry = (Hashtable) resultSet.elementAt(i);
					String tmpLat = (String) entry.get("olat");
					if (tmpLat != null)
						entry.put("dlat", tmpLat);
					String tmpLon = (String) entry.get("olon");
					if (tmpLon != null)
						entry.put("dlon", tmpLon);
				}

				// Single result -> show location details directly.
				if (len == 1) {
					Hashtable entry = (Hashtable) resultSet.elementAt(0);
					entry.put("locationSource", Place.POI);
					Place place = new Place(entry);
					// With a listener, the single Place is handed over at index 0 and no screen is
					// shown.
					if (listener != null) {
						listener.onValueChanged(place, 0);
						return;
					}
					screen = new LocationDetailForm(place);
				} else {
					LocationListForm list = new LocationListForm(resultSet, Place.POI, null);
					screen = new LocationPage(list, false, null);
					// The listener then receives row selections instead of the list's default
					// handling.
					if (listener != null) {
						list.setItemHandler(listener);
					}
				}
			} else if (queryStatus.equals(RecordCodec.noResultsKey)) {
				final String message = Resources.translate("TXT_NO_CITY_FOUND");
				screen = new PagedListPanel(message, BACK_COMMAND);
			} else {
				onError(new Exception("unrecognized queryStatus '" + queryStatus
						+ "' in CityQueryCommand"));
				return;
			}
			PageManager.getNavApp().showScreen(screen);
		} catch (final Throwable excp) {
			onError(new TransactionException(20));
			return;
		}
	}
}
