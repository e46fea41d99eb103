package com.garmin.obn.client.mapui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.Screen;

import unnamed.ItemStyle;
import unnamed.Strings;

/**
 * Return to the map screen during navigation.
 */
public class ViewNavMapCommand extends BaseScreen
{
	/** Current map page displaying */
	private static Screen currentPage;
	
	/**
	 * Constructor
	 */
	public ViewNavMapCommand()
	{
		super(Strings.getString("TXT_CMD_VIEW_MAP"), ItemStyle.MAP);
	}

	public final Screen createScreen()
	{
		return currentPage;
	}
	
	/**
	 *  Setter for the the current page
	 *
	 *  @param  page
	 */
	static void setPage(Screen page)
	{
		currentPage = page;
	}
	
	/**
	 * Clears the last page
	 */
	static void clearPage()
	{
		currentPage = null;
	}

}
