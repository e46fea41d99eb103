/*
 * Shows the menu its base class builds, with a header reading the search-near text.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuScreen;
import com.garmin.obn.client.ui.MenuScreenCommand;
import com.garmin.obn.client.ui.MessageBox;

import unnamed.FlagSet;
import unnamed.Resources;

public class SearchNearByMenuCommand extends MenuScreenCommand {
	
	public SearchNearByMenuCommand() {
		this(true, FlagSet.FLAG_NONE);
	}

	/**
	 * The base class is always called with true and the given flags; the default constructor
	 * passes FlagSet.FLAG_NONE.
	 */
	private SearchNearByMenuCommand(boolean alwaysCreate, int flags) {
		super(true, flags);
	}

	public ListScreen createScreen() {
		// The cast relies on the base class returning a MenuScreen.
		MenuScreen screen = (MenuScreen) super.createScreen();
		screen.setHeader(new MessageBox(Resources.translate("TXT_NAV_SEARCH_NEAR")));
		return screen;
	}

}
