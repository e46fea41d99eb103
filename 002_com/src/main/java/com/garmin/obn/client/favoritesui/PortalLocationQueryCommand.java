package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.locationui.LocationMenu;
import com.garmin.obn.client.locationui.LocationQueryCommand;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.FavoriteData;
import unnamed.Keys;
import unnamed.Request;
import unnamed.Strings;

/**
 * Command for performing a location query to a portal.
 */
public final class PortalLocationQueryCommand extends LocationQueryCommand {
	
	
	/**
	 * Leaves portalId and labelName unset. queryResults reads both from the properties.
	 */
	public PortalLocationQueryCommand() {
		super();
	}
	
	public PortalLocationQueryCommand(String queryTerm, 
			String portalId, String portalLabel) {
		super(queryTerm);
		// An empty label is passed when all portal locations are listed.
		setStringProperty("portalId", portalId);
		setStringProperty("labelName", portalLabel);
	}
	
	/*
	 * @see com.garmin.obn.client.locationui.LocationQueryCommand#queryResults(java.lang.String, java.lang.String, java.lang.String)
	 */
	protected Request queryResults(String placeName, String streetName, 
			String phoneNumber) {
		// phoneNumber is not sent. The page index from the base class drives paging.
		return ActivationRequests.buildPagedRequest(this, 
				getStringProperty("portalId"), 
				getStringProperty("labelName"), placeName, streetName, 
				getPageIndex());
	}
	
	/*
	 * @see com.garmin.obn.client.locationui.LocationQueryCommand#getLocationSource()
	 */
	protected String getLocationSource() {
		return FavoriteData.portalSource;
	}
	
	/*
	 * @see com.garmin.obn.client.locationui.LocationQueryCommand#createResultView(java.lang.String, java.util.Vector, boolean)
	 * override method so we can turn on the use of alt labels
	 */
	protected LocationMenu createResultView(String title, Vector items, boolean pageable) {
		LocationMenu menu = super.createResultView(title, items, pageable);
		// Portal results show their alternate labels.
		menu.enableAltLabels(true);
		return menu;
	}
	
	/*
	 * @see com.garmin.obn.client.locationui.LocationQueryCommand#onUnexpectedStatus(int, java.util.Vector)
	 */
	protected void onUnexpectedStatus(int status, Vector items) {
		// Status 20 asks for credentials again. A missing password is reported, and the current
		// screen is kept.
		if (status == 20) {
			// the password they had did not authenticate so get a new one from them
			String error = (String) 
				((Hashtable) items.elementAt(0)).get(Keys.password);
			if (error == null) {
				handleError(new Exception("password not in response"));
				return;
			}
			ActivationForm form = new ActivationForm(error);
			Screen loginScreen = form.createScreen();
			ScreenManager.getInstance().replaceScreen(loginScreen);
		}
		else if (status == 15) {
			// the server thinks we authenticated but now we appear to not be.
			// indicate to the user that we had a problem
			String txt = Strings.get("TXT_PORTAL_AUTHENTICATION_ERROR");
			ScreenManager.getInstance().replaceScreen(new ListScreen(txt, BaseScreen.BACK_COMMAND));
		}
		else {
			// handle the rest in the base class
			super.onUnexpectedStatus(status, items);
		}
	}
	
	/**
	 * Replaces the current screen with a message worded for portal searches.
	 */
	protected void showNoResults() {
		String txt = 
			Strings.get("TXT_NO_PORTAL_LOCATIONS_FOUND");
		ListScreen noResultScreen =
			new ListScreen(txt, BaseScreen.BACK_COMMAND);
		ScreenManager.getInstance().replaceScreen(noResultScreen);
	}
}
