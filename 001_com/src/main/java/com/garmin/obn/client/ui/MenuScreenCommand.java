/*
 * Builds a MenuScreen from the command's properties. Menu definitions come from MenuDataBuilder
 * when a menuId is set, otherwise from the menuDefs object, and an ItemSource stored as
 * menuListener is the fallback when neither gives a vector. The other properties are passed on to
 * the screen, then an optional title, starting selection and scroll offset are applied and the
 * extra commands are attached. Subclasses can override createMenuScreen to supply a different
 * MenuScreen.
 */
package com.garmin.obn.client.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.FlagSet;
import unnamed.MenuDataBuilder;
import unnamed.Resources;

/**
 * Command object to create MenuScreen
 * 
 */
public class MenuScreenCommand extends BaseCommand {
	private boolean wrapAround = true;

	private Vector extraCommands = new Vector();

	/**
	 * Create menu screen comamnd
	 */
	public MenuScreenCommand() {
		this(true, FlagSet.FLAG_NONE);
	}

	/**
	 * Create menu screen command
	 * 
	 * @param wrapAround true if the menu can wrap around
	 * @param flags the flags associated with the command
	 */
	public MenuScreenCommand(boolean wrapAround, int flags) {
		super(Resources.translate("TXT_MENU"), flags);
		this.wrapAround = wrapAround;
		
		commandDefs.put("menuId", "id");
		commandDefs.put("menuDefs", "vector");
	}


	public ListScreen createScreen() {

		String menuId = null;
		Vector menuDefs = null;
		MenuScreen menuScreen;
		ItemSource dataListener = null;
		if ((menuId = (String)getProperty("menuId")) != null) {
			menuDefs = MenuDataBuilder.buildMenu(menuId);
		} else {
			menuDefs = (Vector)getObject("menuDefs");
		}
		
		if (menuDefs == null) {
			dataListener = (ItemSource)getObject("menuListener");
		}

		// Produces no screen when there is neither a menu definition nor a listener.
		if (menuDefs == null && dataListener == null) {
			return null;
		}

		String titleClassName = (String)getProperty("pageTitleClass");
		boolean showTitle = false;
		MessageBox pageTitle = null;
		ListScreen currentBar = ScreenManager.getCurrentBar();
		// A pageTitleClass property names a MessageBox class that is created by reflection, and
		// any failure leaves the screen without a title; without that property, an active
		// MenuScreen currently shown lends its page title, and only in that case is the new screen
		// marked active.
		if (titleClassName != null) {
			try {
				Class clazz = Class.forName(titleClassName);
				pageTitle = (MessageBox)clazz.newInstance();
			} catch(Exception e) {
				//ignore
			}
		} else if (currentBar instanceof  MenuScreen) {
			if (((MenuScreen)currentBar).isActive()) {
				showTitle = true;
				pageTitle = ((MenuScreen)currentBar).getPageTitle();
			}
		}
		
		
		
		if (menuDefs == null) {
			menuScreen = new MenuScreen(dataListener, wrapAround, false, null);
		} else {
			Hashtable properties = new Hashtable();
			// Copies every property except those consumed here, so the screen gets only its own
			// extra settings; with one property or none, nothing is copied.
			if (getProperties().size() > 1) {
				Enumeration keys = getProperties().keys();
				String key;
				while (keys.hasMoreElements()) {
					key = (String)keys.nextElement();
					if (key.equals("menuId") != true && 
						key.equals("pageTitleClass") != true && 
						key.equals("selectedIndex") != true &&
						key.equals("menuDefs") != true &&
						key.equals("cmdDefs") != true) {
						properties.put(key, getProperty(key));
					}
				}
			}
			menuScreen = createMenuScreen(menuDefs, wrapAround, properties, pageTitle);
		}
		
		if (pageTitle != null && showTitle == true) {
			menuScreen.setActive(true);;
		}
		 
		menuScreen.setMenuId(menuId);
		String tmp;
		// selectedIndex and topIndex are parsed as integers; a value that fails to parse is
		// ignored and the screen keeps its default.
		if ((tmp = getProperty("selectedIndex")) != null) {
			try {
				menuScreen.setSelectedIndex2(Integer.parseInt(tmp));
			} catch(Exception e) {
				//ignore
			}
		}

		if ((tmp = getProperty("topIndex")) != null) {
			try {
				menuScreen.setScrollOffset(Integer.parseInt(tmp));
			} catch(Exception e) {
				//ignore
			}
		}

		for (int i = 0; i < extraCommands.size(); i++) {
			menuScreen.addCommand((FlagSet)extraCommands.elementAt(i));
		}

		return menuScreen;
	}

	protected MenuScreen createMenuScreen(Vector menuDefs, boolean wa, Hashtable properties, MessageBox titleBox) {
		return new MenuScreen(menuDefs, wa, properties, titleBox);
	}
}
