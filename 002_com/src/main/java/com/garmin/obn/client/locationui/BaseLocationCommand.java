package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.BaseScreen;

import unnamed.ItemStyle;
import unnamed.Strings;

/**
 * The base class for commands that show locations. It keeps the selected
 * index and the result list so that the command can be restored after it
 * was suspended.
 */
public abstract class BaseLocationCommand extends BaseScreen {
	/**
	 * The selected index parameter. Use a centralized method to set and get
	 * this field. The default value is 0.
	 */
	private int selectedIndex = 0;

	/**
	 * The search result list
	 */
	protected LocationMenu content = null;

	/**
	 * Instantiates a new Base search command
	 */
	public BaseLocationCommand() {
		// The default title comes from the TXT_MORE string.
		this(Strings.get( "TXT_MORE" ));
	}

	/**
	 * Instantiates a new Base search command
	 */
	public BaseLocationCommand(String theTitle) {
		super( theTitle, ItemStyle.STANDARD );
	}

	/**
	 * Sets the selected index for the command when the command is suspended.
	 * 
	 * @param theSelectedIndex :
	 *            the newly selected index
	 */
	public final void setSelectedIndex(final int theSelectedIndex) {
		// There is no range check; the index is stored as given.
		selectedIndex = theSelectedIndex;
	}

	/**
	 * Returns the current active index.
	 * 
	 * @return the currently selected index.
	 */
	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Called to clean up the screen before re-showing it. Implementers may
	 * wish to clean up the state of the screen.
	 */
	protected final void reset() {
		// Clears the selection and the result list together, so a re-shown screen starts at the
		// first row with no list.
		selectedIndex = 0;
		content = null;
	}
}
