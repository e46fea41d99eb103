package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.LookupCommand;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.locationui.LocationStore;
import com.garmin.obn.client.sys.Diagnostics;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.FavoriteData;
import unnamed.ItemStyle;
import unnamed.Keys;
import unnamed.QueryListener;
import unnamed.Request;
import unnamed.Strings;
import unnamed.TransactionException;

/** 
 * Command for removing an existing Locations favorite data.  Upon deletion a confirmation
 * dialog is presented.
 */
public class RemoveLocationCommand extends BaseScreen 
	implements QueryListener {
	
	/**
	 * Drives isModal. Reset on every createScreen and set only once a removal has completed.
	 */
	private boolean removed = false;
	private FavoriteData locationInfo = null;
	private LookupCommand removeActivity = null;
	private static TimingStats activitySession = new TimingStats();
	
	public RemoveLocationCommand() {
		super(Strings.get("TXT_REMOVE"), ItemStyle.standard);
	}
	
	/*
	 * @see com.garmin.obn.client.ui.BaseScreen#createScreen()
	 */
	public Screen createScreen() {
		Screen screen = null;
		removed = false;
		locationInfo = (FavoriteData)getProperty("locInfo");
		// Requires the locInfo property, with a source set.
		String locationType = locationInfo.getSource();
		if(locationType.equals(FavoriteData.localSource)){
			//Local Locations Case
			int result = LocationStore.removeLocation(
					(FavoriteData) getProperty("locInfo"));
			// A result of 0 switches to the find my locations menu before the confirmation screen
			// is built.
			if(result == 0) {
				ScreenManager.switchToMenu(MenuKeys.findMyLocationsMenu);
			}
			// Local removal completes here, so the screen is modal at once. Portal removal sets
			// this only after a successful response.
			removed = true;
			screen = new ListScreen(Strings.get("TXT_REMOVED"), 
					2, null, true);
		}
		else if (locationType.equals(FavoriteData.portalSource)){
			//Portal Locations Case
				String removeTitle = 
					((FavoriteData)getProperty("locInfo")).getTitle();
					Request request = ActivationRequests.buildActivationRequest(this, 
							ActivationRequests.getActivationKey(),
							removeTitle);
					removeActivity = new LookupCommand(request, activitySession.getAverageTime(), activitySession.getMaxTime());
					screen = removeActivity;
		}
		// A source that is neither local nor portal returns null and does not release the
		// location.
		if(screen != null){
			//release the resources held by the location data
			locationInfo.release();
		}
		return screen;
	}
     
	/*
	 * @see unnamed.QueryListener#handleError(java.lang.Throwable)
	 */
	public void handleError(Throwable error) {
		Diagnostics.getInstance().report(error);
	}
	
	/*
	 * @see unnamed.QueryListener#handleResponse(java.lang.Object)
	 */
	public void handleResponse(Object data) {
		if (removeActivity != null) {
			activitySession.addSample(removeActivity.getElapsedTime());
		}
		
		try {
			Vector items = (Vector) data;
			Hashtable responseInfo = (Hashtable) items.elementAt(0);
		    // Dropped before the status check, so for status 20 element 0 is the record carrying
		    // the password.
		    items.removeElementAt(0); // go past the status part of the response
			
		    // get the status for the query command, if we could not parse the 
		    // status then let the user know
		    String status = (String) responseInfo.get(Keys.status);
		    if (status == null || status.length() <= 0) {
		    	throw new Exception("activity status string not set in response from server");
		    }
		    
		    // continue based on the status string in the response
		    int activityStatus = Integer.parseInt(status);
		    if (activityStatus == 0) {
		    	//Update the local stash
			    LocationStore.removeFromCache(locationInfo);
			    // Leave the removed location's screen before looking at the menu size.
			    ScreenManager.goBack();
			    
        		// if the menu is now empty then go back to the find my locations menu
		    	if (items.size() > 0) {
        			// This optional second record carries menuSize as a decimal string. A value of
        			// 0 returns to find my locations, with an extra goBack if the switch did not
        			// land there.
        			Hashtable properties = (Hashtable) items.elementAt(0);
        			int menuSize = Integer.parseInt((String) properties.get(Keys.menuSize));
        			if (menuSize == 0) {
        				ScreenManager.switchToMenu(MenuKeys.findMyLocationsMenu);
        				if (!ScreenManager.getCurrentScreen().getName().equals(MenuKeys.findMyLocationsMenu)) {
        					ScreenManager.goBack();
        				}
        			}
        		}

				removed = true;
				ListScreen removedScreen = new ListScreen(Strings.get("TXT_REMOVED"), 
						2, null, true);
				ScreenManager.getInstance().replaceScreen(removedScreen);
		    	
		    }
		    else if (activityStatus == 20) {
				responseInfo = (Hashtable) items.elementAt(0);
				String error = (String) responseInfo.get(Keys.password);
				if (error == null) {
					throw new Exception("password not in response");
				}
				ActivationForm form = new ActivationForm(error);
				Screen loginScreen = form.createScreen();
				ScreenManager.getInstance().replaceScreen(loginScreen);
			}
			else if (activityStatus == 15) {
				// the server thinks we authenticated but now we appear to not be.
				// indicate to the user that we had a problem
				String txt = Strings.get("TXT_PORTAL_AUTHENTICATION_ERROR");
				ScreenManager.getInstance().replaceScreen(new ListScreen(txt, BACK_COMMAND));
			}
			else if (activityStatus == 10) {
				handleError(new TransactionException(20));
			}
			else {
				throw new Exception("unexpected activity status [" + activityStatus + "]");
			}
		}
		catch (Throwable t) {
			handleError(t);
		}
	}
	
	/*
	 * @see com.garmin.obn.client.ui.BaseScreen#isModal()
	 */
	public boolean isModal(){
		// True only after a completed removal.
		return removed;
	}
   
}
