package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.ContainerListener;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.ThemePalette;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.i18n.LocaleManager;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.nav.Nav;
import com.garmin.obn.client.nav.PreferenceKeys;
import com.garmin.obn.client.sys.PropertyChange;
import com.garmin.obn.client.sys.PropertyListener;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.syspage.SystemPageFeatures;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.SettingKeys;

/**
 * SettingsScreen is used to display the settings menu.
 */
public final class SettingsScreen extends ContainerPanel implements ItemSource,
			ContainerListener, PropertyListener {
	/** Current state */
	private com.garmin.obn.client.syspage.MenuItem currentState = Page.OK_COMMAND;
	/** Scroll list showing the settings */
	private ScrollList listView = null;
	/** A list of listed settings in CDP format */
	private Vector items = null;
	/** Used to store temporarily changed values on settings page */
	private Hashtable settingValues = new Hashtable();
	/**
	 * Constructor for when the settings menu items are directly provided.
	 * @param items a list of settings
	 */
	public SettingsScreen(Vector items, LabelItem header) {
		// Set before layoutList, which reads the overlay height to place the list below it.
		this.overlay = header;
		this.items = items;
		layoutList(PageManager.getScreenWidth(), PageManager.getScreenHeight());
		// set back command
		this.addListener(Page.BACK_COMMAND);
		// With three softkeys the select command becomes currentState, and onMenuItemChanged
		// treats it as "open the selected row".
		if (SystemPageFeatures.hasThreeSoftkeys()) {
			currentState = Page.SELECT_COMMAND;
			this.addListener(currentState);
		}
		// listen to both vehicle property and locale
		SystemProperties.addListener(PreferenceKeys.vehicleKey, this);
		LocaleManager.setLocaleSetting(this);
		PageManager.addListener((ContainerListener) this);
	}
	/**
	 * Gets a menu item by its index
	 *
	 * @param index the index of the item
	 * @return an object representing the menu item
	 */
	public final Object getItem(int index) {
		return items.elementAt(index);
	}
	/**
	 * Gets the label for a menu item by its index
	 *
	 * @param index the index of the item
	 * @return a String containing the label, or an empty String if the index
	 *         doesn't exist
	 */
	public final String getLabel(int index, IntTriple hint) {
		// An out-of-range index yields an empty label, but the hint's Y is still set below.
		StringBuffer buffer = new StringBuffer("");
		if (index >= 0 && index <items.size()) {
			AppPropertyDef settableDef = (AppPropertyDef) items.elementAt(index);
			buffer.append(settableDef.getLabel());
			if (settableDef.isEditable() && !settableDef.isHidden()) {
				buffer.append(":\n     ");
				Integer value =
					lookupSettingValue(settingValues, settableDef.getSettingName());
				if (value != null)
					buffer.append(settableDef.getDisplayTextForValue(value.intValue()));
			} else if (settableDef.isFixed() && !settableDef.isHidden()) {
				// on or off
				buffer.append(":\n     ");
				Integer value = lookupSettingValue(settingValues,
						settableDef.getSettingName());
				// A missing or zero value shows as disabled; any other number shows as enabled.
				if (value == null || (value != null && value.intValue() == 0))
					buffer.append(Resources.translate("TXT_DISABLED"));
				else 
					buffer.append(Resources.translate("TXT_ENABLED"));
			} else if (!settableDef.isHidden()) {
				buffer.append(SystemProperties.getValue(settableDef.getSettingName()));
			}
			String hintText = settableDef.getHint();
			if (hintText != null) {
				buffer.append(" ");
				buffer.append(hintText);
			}
			// the bandwidth item is shown disabled while navigating
			if (settableDef.getSettingName().equals(SettingKeys.bandwidthUsage)
					&& Nav.getInstance().isNavigating()) {
				hint.setZ(ThemePalette.colorAt(11));
				hint.setX(2);
			}
		}
		hint.setY(4);
		return buffer.toString();
	}
	
	public final Object createView(ScrollList list, int index, int x, int y) {
		return null;
	}
	public final int getRowCount(ScrollList list) {
		return items.size();
	}
	public final int defaultKeyResult(int key) {
		return this.resolveKey(key);
	}
	// ///////////////////////////////////////////////////////////
	// Drawing
	// ///////////////////////////////////////////////////////////
	public final void paint(MidpGfx gc) {
		com.garmin.obn.client.menu.PageDrawing.fillScreen(gc);
		this.paintOverlay(gc, null);
		this.paintComponents(gc);
	}
	public final void onResize(int w, int h) {
		layoutList(w, h);
	}
	private void layoutList(int w, int h) {
		// list size and navigation
		int rectY = (overlay == null ? 0 : overlay.getHeight());
		int availableHeight = h - rectY;
		// The number of visible rows is the available height divided by the double-line row
		// height, minus 2. For example, h=320, rectY=40, unit width 20, scale 2 gives 280/40 - 2 =
		// 5.
		int nItems = (h - rectY) / (int) (com.garmin.obn.client.menu.PageDrawing.getScreenUnitWidth()
				* com.garmin.obn.client.menu.PageDrawing.doubleLineScale) - 2;
		if (listView != null) {
			listView.setBounds(0, rectY, PageManager.getScreenWidth(),
					availableHeight, nItems, 2);
		} else {
			// create a new list viewer
			listView = new ScrollList(0, rectY, w, availableHeight, nItems, 2, this);
			// add component
			this.addComponent(listView);
		}
	}
	protected final void onMenuItemChanged(com.garmin.obn.client.syspage.MenuItem newItem) {
		if (newItem == currentState) {
			// open the selected list item
			getCommand((Component) listView);
			return;
		}
		if (listener != null) listener.onItemSelected(newItem);
	}
	/**
	 * Gets a specified command associated with a list component
	 *
	 * @param comp the list component
	 * @return the command
	 */
	public final Page getCommand(Component comp) {
		// on click
		int idx = ((ScrollList) comp).getSelectedIndex();
		AppPropertyDef settableDef = (AppPropertyDef) items.elementAt(idx);
		// While navigating, the bandwidth row opens nothing and the listener is not told, matching
		// the greyed label in getLabel.
		if (settableDef.getSettingName().equals(SettingKeys.bandwidthUsage)
				&& Nav.getInstance().isNavigating()) {
			return null;
		}
		String helpText = settableDef.getHelpText();
		Page page = Page.createPage(helpText);
		if (page != null) {
			// The page gets this screen's pending table, so edits stay in settingValues until
			// onScreenLeave writes them to SystemProperties.
			Hashtable prop = new Hashtable(2);
			prop.put(AppPropertyKeys.settableDefKey, settableDef);
			prop.put(AppPropertyKeys.delayedSettingsKey, settingValues);
			page.setProperties(prop);
		}
		if (page != null && listener != null) listener.onItemSelected(page);
		return page;
	}
	public final void destroyComponents() {
		PageManager.getSystemPage().setKeyState(4);
	}
	public final void onHide() {
	}
	/**
	 * Only fires for this screen. Pending entries are written back, and any key or value that is
	 * not a String is skipped.
	 */
	public final void onScreenLeave(ContainerPanel stage) {
		// We should apply the changes so that there is consistency between what
		// is in the settings screen and the actual system properties
		if (stage == this) {
			// Removed before the writes below, so this screen is not notified of its own vehicle
			// update.
			SystemProperties.removeListener(PreferenceKeys.vehicleKey, this);
			Enumeration keys = settingValues.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				if (key instanceof String) {
					Object value = settingValues.get(key);
					if (value instanceof String) {
						if (key.equals(PreferenceKeys.vehicleKey)) {
							// A pending vehicle value of "1" is written only while the GPS signal
							// is lost; any other vehicle value is always written.
							if (!value.equals(Integer.toString(1))
									|| Nav.getInstance().isGpsSignalLost()) {
								SystemProperties.setValue((String) key, (String) value);
							}							
						} else {
							SystemProperties.setValue((String) key, (String) value);							
						}
						
					}
				}
			}
			PageManager.removeListener((ContainerListener) this);
		}
	}
	public final void onScreenEnter(ContainerPanel stage) {
	}
	// ///////////////////////////////////////////////////////////////
	// helper functions
	// ///////////////////////////////////////////////////////////////
	public static Integer lookupSettingValue(Hashtable table, String key) {
		// A pending String value takes precedence. If it is absent (or there is no table), not a
		// String, or parses to null, the stored system property is used instead.
		Integer value = null;
		Object pending = table != null ? table.get(key) : null;
		if (pending instanceof String) {
			value = PropertyChange.parseInteger((String) pending);
		}
		if (value == null) {
			value = SystemProperties.getIntegerValue(key); 				
		} 
		return value;
	}
	/**
	 * Called when a system property is changed. Updates the cached vehicle
	 * value if the settings page already holds one.
	 * 
	 * @param change PropertyChange object
	 */
	public final void onPropertyChanged(PropertyChange change) {
		// Only an existing pending vehicle entry is refreshed. Without one, lookupSettingValue
		// already reads the new system value.
		if (change.getName().equals(PreferenceKeys.vehicleKey)) {
			if (settingValues.containsKey(PreferenceKeys.vehicleKey)) {
				settingValues.put(PreferenceKeys.vehicleKey,
						change.getValue());
			}
		}
	}
}
