package com.garmin.obn.client.menu;

import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.MenuItemLoader;

/**
 * A Page object that builds a menu screen from a menu id, a list of
 * menu definitions or a menu listener.
 */
public class MenuScreenCommand extends Page {
    private boolean hasBackButton = true;
    private Vector menuItems = new Vector();

    /**
     * Constructor
     */
    public MenuScreenCommand() {
        this(true, MenuItem.FLAG_EMPTY);
    }

    /**
     * Constructor
     *
     * @param hasBack
     *            {@code true} if "Back" is available; {@code false}
     *            otherwise.
     */
    public MenuScreenCommand(boolean hasBack, int flags) {
        super(Resources.translate("TXT_MENU"), flags);
        this.hasBackButton = hasBack;
        properties.put("menuId", "id");
        properties.put("menuDefs", "vector");
    }

    public ContainerPanel createScreen() {
        GridMenuPage page = null;
        Vector menuDefs = null;
        ItemSource listener = null;
        LabelItem newPageTitle = null;

        // A menu id takes precedence over the menuDefs object; the menuListener is consulted only
        // when neither yields a definition vector.
        String menuId = getProperty("menuId");
        if (menuId != null) {
            menuDefs = MenuItemLoader.buildMenuItems(menuId);
        } else {
            menuDefs = (Vector) getObject("menuDefs");
        }

        // Must have one of these.
        if (menuDefs == null) {
            // Look for listener if no menu definition found
            listener = (ItemSource) getObject("menuListener");
        }

        // With no definitions and no listener no screen is built and null is returned.
        if (menuDefs == null && listener == null) {
            // No menu source
            return null;
        }

        // Determine labels
        // see if the calling page named a class to use as the title item
        String pageTitleClass = getProperty("pageTitleClass");
        boolean allowPageTitle = false;
        ContainerPanel currentPage = PageManager.getCurrentPage();
        // An explicit title class wins; if it cannot be loaded or cast, the title stays null and
        // is not inherited either.
        if (pageTitleClass != null) {
            try {
                Class newTitleClass = Class.forName(pageTitleClass);
                newPageTitle = (LabelItem) (newTitleClass.newInstance());
            } catch (Exception e) {
                // Leave the title unset
            }
        } else {
            // see if we inherit the title of the containing page,
            // only when there isn't one provided and the current containing page
            // is a GridMenuPage
            if (currentPage instanceof GridMenuPage) {
                // Only a selectable GridMenuPage passes its overlay down as the title, and only
                // then is allowPageTitle set.
                GridMenuPage currentMenuPage = (GridMenuPage) currentPage;
                if (currentMenuPage.getSelectable()) {
                    newPageTitle = currentMenuPage.getOverlay();
                    allowPageTitle = true;
                }
            }
        }

        if (menuDefs == null) {
            // The listener-based page is built without a title, so an inherited title only reaches
            // definition-based pages.
            page = new GridMenuPage(listener, hasBackButton, false,
                                    null);
        } else {
            // Extract extraneous property to pass down to the menu
            // objects that require it for additional settings.
            Hashtable props = new Hashtable();
            // Extra properties are copied only when there is more than one property in total. The
            // keys skipped below are read by this method itself or hold the command list.
            if (getProperties().size() > 1) {
                for (Enumeration keys = getProperties().keys(); keys
                        .hasMoreElements();) {
                    String key = (String) keys.nextElement();
                    if (!key.equals("menuId") && 
                        !key.equals("pageTitleClass") &&
                        !key.equals("selectedIndex") &&
                        !key.equals("menuDefs") &&
                        !key.equals("cmdDefs")) {
                        props.put(key, getProperty(key));
                    }
                }
            }
            page = new GridMenuPage(menuDefs, hasBackButton, props,
                                    newPageTitle);
        }

        if (newPageTitle != null && allowPageTitle) {
            // inherit title behavior in contained menu pages (only when requested)
            page.setSelectable(true);
        }

        ValueListener selector = (ValueListener) getObject("selectionListener");
        if (selector != null) {
            page.setSelectionListener(selector);
        }
        
        page.setTitle(menuId);

        // Non-numeric selectedIndex or topIndex values are ignored.
        String val = getProperty("selectedIndex");
        if (val != null) {
            try {
                page.setSelectedIndex(Integer.parseInt(val));
            } catch (Exception ignore) {
            }
        }

        val = getProperty("topIndex");
        if (val != null) {
            try {
                page.setScrollOffset(Integer.parseInt(val));
            } catch (Exception ignore) {
            }
        }

        /* Inject any late-bound items into the page before they go on-screen... */
        for (int i = 0; i < menuItems.size(); i++) {
            page.addListener((MenuItem) menuItems.elementAt(i));
        }
        
        return page;
    }
}
