/*
 * Handles the reply to a route query. onSuccess closes the progress page, reads the first
 * Hashtable as a status header and, when results follow, parses faster and shorter route times and
 * distances from the next record into fields, then shows a two-row grid menu built from getLabel.
 * Otherwise it shows a route-not-available panel. Picking a row stores that choice as the route
 * preference and starts navigation again through the held command. progressPage must be assigned
 * before onSuccess runs, since finishTask is called on it first.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.nav.PreferenceKeys;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.sys.SystemProperties;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.GeoUtil;
import unnamed.NavFormat;
import unnamed.RecordCodec;
import unnamed.ResultCallback;

final class RouteChoiceCallback implements ResultCallback, ItemSource {
	ProgressPage progressPage;
	private int shorterTime;
	private int shorterDistance;
	private int fasterTime;
	private int fasterDistance;
	private final StartNavigatingCommand navigateCommand;



	private RouteChoiceCallback(StartNavigatingCommand navigateCommand) {
		this.navigateCommand = navigateCommand;
	}       



	public final void onError(Throwable th) {
		Platform.getActiveNavApp().handleError(th);
	}



	public final void onSuccess(Object response) {
		progressPage.finishTask();
		Vector results = (Vector) response;
		Hashtable h = (Hashtable) results.elementAt(0);
		// Dropping the header leaves the first route record at index 0, which the size check and
		// the next lookup rely on.
		results.removeElementAt(0);

		String queryStatus = (String) h.get(RecordCodec.queryStatusKey);
		if ( ( queryStatus.equals( RecordCodec.resultsFollowKey ) ) && ( results.size() > 0 ) )
		{
			h = (Hashtable) results.elementAt(0);

			try
			{
				// A missing key hands null to parseInt, which also throws NumberFormatException,
				// so absent and malformed values both end in onError with no menu pushed.
				shorterTime = Integer.parseInt( (String) h.get( "shorterRouteTime" ) );
				shorterDistance = Integer.parseInt( (String) h.get( "shorterRouteDist" ) );
				fasterTime = Integer.parseInt( (String) h.get( "fasterRouteTime" ) );
				fasterDistance = Integer.parseInt( (String) h.get( "fasterRouteDist" ) );
			}
			catch ( NumberFormatException ex )
			{
				onError( ex );
				return;
			}

			PageManager.pushPage(new GridMenuPage(this, true, true, new LabelItem("TXT_CHOOSE_ROUTE", false)));

		}
		else {
			PageManager.pushPage(new PagedListPanel(Resources.translate("TXT_ROUTE_NOT_AVAILABLE"), Page.BACK_COMMAND));
		}
	}



	public final Object getItem(int ix) {
		return getLabel(ix, null);
	}



	public final Object createView(ScrollList list, int ix, int width, int height) {
		// Returning null leaves each row without a view of its own.
		return null;
	}



	public final String getLabel(int row, IntTriple found) {
		StringBuffer s = new StringBuffer();
		// Row 0 is the faster route and row 1 the shorter one; any other row gives an empty
		// string. Times are stored in seconds and turned into milliseconds, so a fasterTime of 90
		// is formatted as 90000.
		if (row == 0) {
			s.append(Resources.translate("TXT_ROUTE_PREFERENCE_FASTER_TIME"));
			s.append('\n');
			s.append(GeoUtil.formatDistance((long) fasterDistance));
			s.append(" - ");
			s.append(NavFormat.formatDuration((long) (fasterTime * 1000), true));
		} else if (row == 1) {
			s.append(Resources.translate("TXT_ROUTE_PREFERENCE_SHORTER_DISTANCE"));
			s.append('\n');
			s.append(GeoUtil.formatDistance((long) shorterDistance));
			s.append(" - ");
			s.append(NavFormat.formatDuration((long) (shorterTime * 1000), true));
		}

		return s.toString();
	}



	public final int getRowCount(ScrollList list) {
		// Fixed at two to match the two rows getLabel builds.
		return 2;
	}



	public final Page getCommand(Component comp) {
		ScrollList list = (ScrollList) comp;
		int ix = list.getSelectedIndex();

		// Stores 0 for the faster route and 1 for the shorter one, the same order as the rows in
		// getLabel; any other selection does nothing.
		if (ix == 0) {
			SystemProperties.setValue(PreferenceKeys.promptRoutePreferenceKey, String.valueOf(0));
		} else if (ix == 1) {
			SystemProperties.setValue(PreferenceKeys.promptRoutePreferenceKey, String.valueOf(1));
		} else {
			return null;
		}

		// Execute the command again, now that we picked a faster/shorter route.
		try {
			PageManager.pushPage(StartNavigatingCommand.startNavigationFor(navigateCommand));
		} catch (Exception ex) {
			Platform.getActiveNavApp().handleError(ex);
		}

		// Just avoid pushing a new Page onto the stack. 
		return null;
	}



	RouteChoiceCallback(StartNavigatingCommand command, RouteChoiceArgTag tag) {
		this(command);
	}
}
