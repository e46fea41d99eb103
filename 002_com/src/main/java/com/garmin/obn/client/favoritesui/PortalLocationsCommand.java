package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.ActivationScreen;
import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ListScreen2;
import com.garmin.obn.client.ui.LookupCommand;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.sys.Diagnostics;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.AddressKeys;
import unnamed.QueryListener;
import unnamed.Keys;
import unnamed.Request;
import unnamed.Strings;
import unnamed.TransactionException;

/**
 * Command for the root level of portal find functionality 
 */
public class PortalLocationsCommand extends BaseScreen 
	implements QueryListener {
	
	private String portalId = null;
	private LookupCommand portalActivity = null;
	/**
	 * Shared by every instance, so each completed request refines the average and maximum times
	 * handed to the next LookupCommand.
	 */
	private static TimingStats activitySession = new TimingStats();
		
	/*
	 * @see com.garmin.obn.client.ui.BaseScreen#createScreen()
	 */
	public Screen createScreen() {
		// if we have a portal id then we need to get the list of public and private portal
		// categories and present them.  Otherwise we need to get one so prompt the user for
		// the id to be entered.
		portalId = ActivationRequests.getActivationKey();
		// A null or empty key both count as not activated: the user gets the setup menu and no
		// request is sent.
		if (portalId == null || portalId.length() <= 0) {
			String message = ActivationConstants.setupMenu;
			Vector items = AddressKeys.getMenuItems(message);
			String instructions = Strings.get("TXT_PORTAL_SETUP_INSTRUCTIONS");
			ActivationScreen as = new ActivationScreen(instructions, items);
			as.setName(message);
			as.addCommand(BACK_COMMAND);
			return as;
		}
		else {
			Request request = ActivationRequests.buildAccountRequest(this, portalId, true);
			// Kept in a field so handleResponse can record the elapsed time. It stays null on the
			// setup path, so no sample is taken there.
			portalActivity = new LookupCommand(request, activitySession.getAverageTime(), activitySession.getMaxTime());
			return portalActivity;
		}
	}
	
	/*
	 * @see unnamed.QueryListener#handleResponse(java.lang.Object)
	 */
	public void handleResponse(Object data) {
		if (portalActivity != null) {
			activitySession.addSample(portalActivity.getElapsedTime());
		}
		
		try {
			// get the status and proceed depending on the status value
			Vector categories = (Vector) data;
			// Element 0 is always the status record. A malformed response fails the cast or index
			// here and ends in the Throwable catch.
			Hashtable attributes = (Hashtable) categories.elementAt(0);
			String status = (String) attributes.get(Keys.status);
			if (status == null || status.length() <= 0) {
				throw new Exception("activity status string not set in response from server");
			}
			// After this removal, element 0 is the first category, or for status 20 the record
			// holding the password.
			categories.removeElementAt(0); // chomp these since they are already processed
			// A non-numeric status throws NumberFormatException, which is reported through
			// handleError.
			int activityStatus = Integer.parseInt(status);
			if (activityStatus == 0) {
				// kick off the screen manager that is showing the progress bar if it still exists
				String canceledScreen = ScreenManager.getCurrentScreen().getName();
				// Go back only when the credentials screen is on top, so an unrelated screen is
				// not discarded.
				if (canceledScreen != null && canceledScreen.equals(ActivationConstants.credentialsScreen)) {
					ScreenManager.goBack();
				}
				
				// we were successful, see how many categories we got returned
				int categoryCount = categories.size();
				if (categoryCount == 0) {
					// With no labels there is nothing to choose, so query the portal directly with
					// the same empty label the TXT_ALL entry uses.
					ScreenManager.showScreen(new PortalLocationQueryCommand("", portalId, "").createScreen());
				}
				else {
					// we found some categories, these can be private categories themselves or the
					// categories created to house the public address labels. Have the screen manager
					// over write the splash screen with the menu
					Vector menuItems = new Vector();
					Hashtable properties = null;
					Hashtable subMenu = new Hashtable();
					
					// add the fake label entry for all locations in the portal
					properties = new Hashtable();
					// The TXT_ALL entry is always first and carries an empty labelName to the
					// category command.
					properties.put("portalId", portalId);
					properties.put("labelName", "");
					menuItems.addElement(AddressKeys.createMenuItem("TXT_ALL", 
							null, null, MenuKeys.portalCategoryCommandName, properties));
									
					// now add all the real labels for that portal
					for (int i=0; i<categoryCount; i++) {
						Hashtable category = (Hashtable) categories.elementAt(i);
						String labelName = (String) category.get(Keys.labelName);
						
						// create the properties this command will need to query the category list
						properties = new Hashtable();
						properties.put("portalId", portalId);
						properties.put("labelName", labelName);
						
						// now add the menu item
						menuItems.addElement(AddressKeys.createMenuItem(null, labelName, null, 
								MenuKeys.portalCategoryCommandName, properties));
					}					
					
					// Replaces the lookup screen instead of stacking the menu on top of it.
					ScreenManager.getInstance().replaceScreen(new ListScreen2(menuItems, true, false, null));
				}
			}
			else if (activityStatus == 20) {
				attributes = (Hashtable) categories.elementAt(0);
				String error = (String) attributes.get(Keys.password);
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
				// Status 10 is only reported, and no screen is shown.
				handleError(new TransactionException(20));
			}
			else {
				throw new Exception("unexpected activity status [" + activityStatus + "]");
			}
		}
		catch (Throwable t) {
			// Cast, index and parse failures all end here and are only reported.
			handleError(t);
		}
	}

	/*
	 * @see unnamed.QueryListener#handleError(java.lang.Throwable)
	 */
	public void handleError(Throwable error) {
		Diagnostics.getInstance().report(error);
	}
}
