/*
 * Sends the coordinates of the Place passed as locInfo in an address lookup, showing a progress
 * page while it runs. On a result, onSuccess writes the first returned address back into that same
 * Place, notifies it, and dismisses the popup. A "no results" status pushes a message panel, and
 * anything else goes to onError.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.sys.Platform;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.ResultCallback;
import unnamed.ServerRequestTask;
import unnamed.Place;
import unnamed.RecordCodec;
import unnamed.ServerRequests;

public class ResolveCoordinatesCommand extends Page implements ResultCallback {

	private ProgressPage coordinatesCommand;
	private Place locationInfo;

	public final ContainerPanel createScreen()
	{
		// Kept in a field so onSuccess can update the same Place that the request was built from.
		locationInfo = (Place)getObject("locInfo");

		Hashtable params = new Hashtable();
		params.put(RecordCodec.activityTypeKey, "addrinterfromlonlat");
		params.put("olat", locationInfo.getLat());
		params.put("olon", locationInfo.getLon());
		
		ServerRequestTask request = ServerRequests.createQueryRequest(params, this);
		coordinatesCommand = new ProgressPage(request);
		return coordinatesCommand;
	}
	
	////////// ResultCallback Methods ///////////////

	public final void onError(Throwable e)
	{
		Platform.getActiveNavApp().handleError(e);
	}

	public final void onSuccess(Object obj)
	{
		coordinatesCommand.finishTask();
		Vector locations = (Vector)obj;
		
		// The first element is the status table. It is removed so that only locations remain.
		Hashtable commandInfo = (Hashtable)locations.elementAt(0);
		locations.removeElementAt(0);

		String queryStatus = (String)commandInfo.get(RecordCodec.queryStatusKey);

		if (queryStatus == null) {
			// server did not respond status, treat this a "result follows"
			queryStatus = RecordCodec.resultsFollowKey;
		}

		if (queryStatus.equals(RecordCodec.resultsFollowKey))
		{
			// An empty result set is reported through onError and the method returns.
			if (locations.size() == 0) 
			{
				onError(new Exception("results follow but no results"));
				return;
			}
			
			// Only the exact string "true" builds the Place as an intersection.
			String intersection = getProperty("isIntersection");
			boolean isIntersection = "true".equals(intersection);

			Place place = new Place((Hashtable)locations.elementAt(0), isIntersection);
			// Only the first location is used; any further results are ignored.
			locationInfo.setAddressInfo(place.getAddressInfo());
			locationInfo.notifyAdded();
			PageManager.dismissPopup();
			return;
	
		} 
		else if (queryStatus.equals(RecordCodec.noResultsKey)) 
		{
			PagedListPanel panel = new PagedListPanel("No results", Page.BACK_COMMAND);
			panel.setSelectable(true);
			PageManager.pushPage(panel);
			return;
		} 
		else
		{
			onError( new Exception("unknown query status [" + queryStatus + "]"));
		}
	}	
}
