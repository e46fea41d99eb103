package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.EditField;
import com.garmin.obn.client.ui.EditFieldScreen;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ListScreen2;
import com.garmin.obn.client.ui.LookupCommand;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.TextLabel;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.locationui.LocationCommandNames;
import com.garmin.obn.client.sys.Diagnostics;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.AddressKeys;
import unnamed.FavoriteData;
import unnamed.QueryListener;
import unnamed.Keys;
import unnamed.Request;
import unnamed.Strings;

/**
 *	Saves the user's location by prompting for the name of the location.
 * 
 */
public class SaveLocationCommand extends BaseScreen 
	implements QueryListener {
	
	/**
	 * Values stored in the "target" property and compared with equals.
	 */
	private static String favoritesTarget = "favorites";
	private static String portalTarget = "portal";
	/**
	 * Canned names, loaded once per class. A location still named with one of these must be
	 * renamed before saving.
	 */
	private static String currentLocationName 
	= Strings.get("TXT_MY_CURRENT_LOCATION");
	private static String selectedLocationName 
	= Strings.get("TXT_SELECTED_LOCATION");
	private String portalId = null;
	private EditField nameField = null;
	private FavoriteData locationCopy = null;
	private boolean saved = false;
	private LookupCommand persistActivity = null;
	private static TimingStats activitySession = new TimingStats();
	
	public boolean isModal() {
		return saved;
	}

	public Screen createScreen() {
		saved = false;
		portalId = ActivationRequests.getActivationKey();
		// Copied into the properties so the prompt command and menu items built from them see the
		// key. A null key leaves any earlier value.
		if (portalId != null) {
			getProperties().put("portalId", portalId);
		}
		Screen screen = null;
		FavoriteData location =	(FavoriteData) getProperty("locInfo");
		// Two-pass flow. The first pass builds a name prompt whose select command is a new
		// instance with nameField set. That instance takes the else branch, marks the prompt as
		// shown and applies the name.
		String state = getStringProperty("nameEntryScreenPresented");
		boolean nameEntered = 
			(state != null && state.equals("true")) ? true : false;
		if (!nameEntered) {
			if (nameField == null) {
				String defaultname = location.getName();
				String type = location.getSource();
				String saveAction = getStringProperty("saveAction");
				boolean updateAction = (saveAction == null) ? false : 
					saveAction.equals("update");
				String address1 = 
					location.getAddress().getAddress1();
				String address2 =
					location.getAddress().getAddress2();
				// The address is empty only when both lines are null or empty. An empty address
				// puts the name in a text box instead of a list item.
				boolean emptyAddress = address1 == null || 
						address1.length() <= 0;
				if (address2 != null && address2.length() > 0) {
					emptyAddress = false;
				}
				
				boolean editScreenNeeded = false;
				if (defaultname == null || defaultname.length() <= 0) {
					editScreenNeeded = true;
				}
				else {
					// if they are canned names then we need to prompt the user
					// for the name, otherwise just persist normally
					if (updateAction) {
						editScreenNeeded = true;
					}
					else if (type != null && type.equals(FavoriteData.currentLocationSource) && 
							defaultname.equals(currentLocationName)) {
						editScreenNeeded = true;
					}
					else if (type != null && type.equals(FavoriteData.selectedLocationSource) &&
							defaultname.equals(selectedLocationName)) {
						editScreenNeeded = true;
					}
				}
				if (editScreenNeeded) {
					SaveLocationCommand editPrompt = new SaveLocationCommand();
					// The prompt command gets this command's properties, including locInfo,
					// saveAction and portalId.
					editPrompt.setProperties(getProperties());
					screen = new EditFieldScreen();
					EditField nameItem = 
						EditField.create(Strings.get("TXT_ENTER_NAME"), 50);
					editPrompt.nameField = nameItem;
					nameItem.setAlignment((byte) 1);
					if (emptyAddress) {
						((EditFieldScreen)screen).addTextBox(nameItem);
					}
					else {
						((EditFieldScreen)screen).addItem(nameItem);
					}
					((EditFieldScreen) screen).setSelectCommand(editPrompt);
				}
			}
			else {
				setStringProperty("nameEntryScreenPresented", "true");
				state = nameField.toString();
				// An empty entry keeps the original name, and locationCopy then stays null.
				if (state != null && state.length() > 0) {
					// hold onto a copy of the FavoriteData with the original name
					locationCopy = new FavoriteData(location.getData());
					
					// since the name field exists then override the favorite data with the
					// name given to us by the user
					location.setName(nameField.toString());
				}
			}
		}
		// Still null when no prompt was needed or the name has just been applied, so move on to
		// choosing a target.
		if (screen == null) {
			String target = getStringProperty("target");
			if (target == null || target.length() <= 0) {
				// if we have a portal id then we need to prompt them with the list of
				// available portal targets, otherwise just perform an add to the favorites
				// since there is nowhere else to put that location
				String saveAction = getStringProperty("saveAction");
				// Without an activation key, favorites is the only possible target.
				if (portalId == null) {
					target = favoritesTarget;
				}
				else if ("update".equals(saveAction)) {
					location = (FavoriteData) getProperty("locInfo");
					if (location != null) {
						String type = location.getSource();
						if (type != null) {
							if (type.equals(FavoriteData.portalSource)) {
								target = portalTarget;
							}
							else if (type.equals(FavoriteData.localSource)) {
								target = favoritesTarget;
							}
						}
					}
				}
				if (target != null) {
					setStringProperty("target", target);
				}
			}
			// No target could be derived, so the user picks one from the save menu.
			if (target == null) {
				// prompt the user for the target they want to save to
				Vector items = AddressKeys.getMenuItems(LocationCommandNames.saveMenuKey);
				ListScreen2 saveMenu =
					new ListScreen2(items, true, getProperties(), 
							new TextLabel("TXT_SAVE_TO", false));
				screen = saveMenu;
			}
			else {
				target = getStringProperty("target");
				if (target.equals(favoritesTarget)) {
					screen = persistLocation();
				}
				else if (target.equals(portalTarget)) {
					String saveAction = getStringProperty("saveAction");
					// Adding to the portal first requests the label list. handleResponse then
					// offers the labels as save targets.
					if ("add".equals(saveAction)) {
						Request request = 
							ActivationRequests.buildAccountRequest(this, portalId, false);
						persistActivity = new LookupCommand(request, activitySession.getAverageTime(), activitySession.getMaxTime());
						screen = persistActivity;
					}
					else {
						screen = persistLocation();
					}
				}
				else {
					// rethrow never returns. The throw only lets this branch end without a value.
					throw rethrow(new Exception("unknown target in save [" + target + "]"));
				}
			}
		}
		return screen;
	}
	
	/*
	 * @see unnamed.QueryListener#handleResponse(java.lang.Object)
	 */
	public void handleResponse(Object data) {
		if (persistActivity != null) {
			activitySession.addSample(persistActivity.getElapsedTime());
		}
		
		try {
			// get the status and proceed depending on the status value
			Vector categories = (Vector) data;
			Hashtable attributes = (Hashtable) categories.elementAt(0);
			String status = (String) attributes.get(Keys.status);
			if (status == null || status.length() <= 0) {
				throw new Exception("activity status string not set in response from server");
			}
			categories.removeElementAt(0); // chomp these since they are already processed
			int activityStatus = Integer.parseInt(status);
			if (activityStatus == 0) {
				// we were successful, see how many categories we got returned
				int categoryCount = categories.size();
				// No labels yet, so save directly without a label.
				if (categoryCount == 0) {
					// they must not have any categories there yet so just try and put it in the default
					Screen screen = persistLocation();
					ScreenManager.getInstance().replaceScreen(screen);
				}
				else {
					// we found some categories, these can be private categories themselves or the
					// categories created to house the public address labels. Have the screen manager
					// over write the splash screen with the menu
					Vector menuItems = new Vector();
					Hashtable properties = null;
					Hashtable subMenu = new Hashtable();
					
					// add the fake UNFILED label entry
					FavoriteData location = (FavoriteData) getProperty("locInfo");
					properties = new Hashtable();
					properties.put("portalId", portalId);
					// An empty labelName is the TXT_NONE choice.
					properties.put("labelName", "");
					properties.put("saveAction", "add");
					// Every item carries target and saveAction so the chosen command skips the
					// target menu. All items share the same locInfo object.
					properties.put("target", portalTarget);
					properties.put("locInfo", location);
					menuItems.addElement(AddressKeys.createMenuItem(null, 
						Strings.get("TXT_NONE"), null, LocationCommandNames.saveCommandName, properties));
									
					// now add all the real labels for that portal
					for (int i=0; i<categoryCount; i++) {
						Hashtable category = (Hashtable) categories.elementAt(i);
						String labelName = (String) category.get(Keys.labelName);
						
						// create the properties this command will need to save to that label
						properties = new Hashtable();
						properties.put("portalId", portalId);
						properties.put("labelName", labelName);
						properties.put("saveAction", "add");
						properties.put("target", portalTarget);
						properties.put("locInfo", location);
						
						// now add the menu item
						menuItems.addElement(AddressKeys.createMenuItem(null, labelName, 
								null, LocationCommandNames.saveCommandName, properties));
					}					
					
					ScreenManager.getInstance().replaceScreen(new ListScreen2(menuItems, true, false, null));
				}
			}
			else if (activityStatus == 20) {
				// The status record is already removed, so element 0 is the one with the password.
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
			else {
				throw new Exception("unexpected activity status [" + activityStatus + "]");
			}
		}
		catch (Throwable t) {
			handleError(t);
		}
	}

	/*
	 * @see unnamed.QueryListener#handleError(java.lang.Throwable)
	 */
	public void handleError(Throwable t) {
		Diagnostics.getInstance().report(t);
	}
	
	/*
	 * Utility method for creating a location persistence screen.
	 */
	private Screen persistLocation() {
		PersistLocationCommand persistScreen = new PersistLocationCommand();
		persistScreen.setProperties(getProperties());
		// locationCopy is null when no name was entered in this instance.
		persistScreen.setListener(locationCopy);
		Screen screen = persistScreen.createScreen();
		// This command's isModal follows the persist screen's modality.
		saved = persistScreen.isModal();
		return screen;
	}
	
	/*
	 * Throws the given exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception escape without a throws clause. The
		// RuntimeException return type is never actually produced.
		throw (T) thrown;
	}
}
