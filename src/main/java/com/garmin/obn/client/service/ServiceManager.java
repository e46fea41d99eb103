/*
 * Gatekeeper for the service menu: checkAccessCode compares the entered code with the stored
 * access code and pushes either the service grid menu or a help screen. The instance registers
 * itself as a page listener, so entering the menu detaches it from the system page and leaving the
 * menu reattaches it. The system page's key sequence is reset to the default code on resume and
 * whenever a screen is left while this listener is registered.
 */
package com.garmin.obn.client.service;

import com.garmin.obn.client.menu.ContainerListener;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.sys.ManagedModule;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.sys.SystemProperties;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.MenuItemLoader;

/**
 * Manages the service menu
 */

public final class ServiceManager implements ContainerListener, ManagedModule {
    /**
     * Shows either the service menu or the help screen, depending on the
     * entered code and the stored access code.
     * 
     * @param accessCode
     *            access code entered by user
     */

    public final void checkAccessCode(String accessCode) {
        // Help is shown only when there is no valid stored code and the default code was entered;
        // every other path leads to the menu.
        boolean showHelpMe = false;

        AccessCode c = AccessCode.load();

        // When no code is stored or the stored one is older than seven days, a non-default entry
        // is saved with the current time, starting a new seven-day period; a valid stored code
        // skips this block, so any entry then opens the menu.
        if (null == c || AccessCode.isExpired()) {
            if ("1#3*#*1#".equals(accessCode)) {
                showHelpMe = true;
            }
            else {
                AccessCode.save(new AccessCode(accessCode, System.currentTimeMillis()));
            }
        }

        ContainerPanel page = null;
        
        if (!showHelpMe) {
            // The initial capacity matches the seven items added below.
            Vector serviceMenuList = new Vector(7);
            serviceMenuList.addElement(makeItem("App Properties",
                    "com.garmin.obn.client.service.ViewPropertyCommand"));
            serviceMenuList.addElement(makeItem(
                    "App Settings",
                    "com.garmin.obn.client.settingsui.SettingsMenuScreenCommand"));
            serviceMenuList.addElement(makeItem("Gps Status",
                    "com.garmin.obn.client.service.PvtStatusCommand"));
            serviceMenuList.addElement(makeItem("Nav Status",
                    "com.garmin.obn.client.service.NavStatusCommand"));
            serviceMenuList.addElement(makeItem("Network",
                    "com.garmin.obn.client.service.NetworkCommand"));
            serviceMenuList
                    .addElement(makeItem("System Info",
                            "com.garmin.obn.client.service.PerformanceMonitorCommand"));
            serviceMenuList.addElement(makeItem("Error Log",
                    "com.garmin.obn.client.loggerui.ViewLogCommand"));

            // Create the grid menu
            GridMenuPage gerMenu = new GridMenuPage(serviceMenuList, true, false,
                    new LabelItem("Services Status"));

            // This title is what onScreenEnter and onScreenLeave match to recognise the menu.
            gerMenu.setTitle("service.menu.id");

            page = gerMenu;
        }
        else {
            // Help me screen
            StringBuffer text = new StringBuffer();
            text.append(SystemProperties.getValue("Application-Name-In-App"));
            text.append('\n');
            text.append(Resources.translate("TXT_VERSION_LABEL"));
            text.append(SystemProperties.getValue("MIDlet-Version"));
            text.append('\n');

            String uptime = String.valueOf(Platform.getUptime());
            text.append("\n").append("App uptime: ").append(uptime)
                    .append("ms");

            // The uptime string is encoded into a new key sequence and installed on the system
            // page, so the sequence depends on the uptime shown on this screen.
            String code = AccessCode.encode(uptime);

            PageManager.getSystemPage().setKeySequence(code);

            PagedListPanel textPage = new PagedListPanel(text.toString(),
                    Page.BACK_COMMAND);
            textPage.setVisible(false);
            textPage.setTitle("service.helpme.id");

            page = textPage;
        }
        
        // The listener is registered for both pages, but the callbacks match only the menu title,
        // so only leaving the menu removes it.
        PageManager.addListener(this);
        PageManager.pushPage(page);
    }

    // Create a service menu item
    private static Hashtable makeItem(String text, String cmdpath) {
        Hashtable h = new Hashtable();
        h.put(MenuItemLoader.text, text);
        h.put(MenuItemLoader.commandClass, cmdpath);
        return h;
    }

    /** {@inheritDoc} */
    public final void onScreenEnter(ContainerPanel screen) {
        String title = screen.getTitle();

        if ("service.menu.id".equals(title)) {
            // Disable the listener
            setListening(false);
        }
    }

    /** {@inheritDoc} */
    public final void onScreenLeave(ContainerPanel screen) {
        String title = screen.getTitle();

        if ("service.menu.id".equals(title)) {
            // enable the listener
            setListening(true);
            PageManager.removeListener(this);
        }

        // Runs for every screen left while registered, restoring the default key sequence.
        PageManager.getSystemPage().setKeySequence("1#3*#*1#");
    }
    
    /**
     * Listening means attaching this manager to the system page or setting it to null; the cast
     * fixes the parameter type for the null argument.
     */
    private void setListening(final boolean listening) {
        if (listening) {
            PageManager.getSystemPage().setServiceManager(this);
        }
        else {
            PageManager.getSystemPage().setServiceManager((ServiceManager) null);
        }        
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.garmin.obn.client.sys.ManagedModule#init()
     */
    public final void init() {
        // Do nothing
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garmin.obn.client.sys.ManagedModule#pause()
     */
    public final void pause() {
        // Do nothing
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garmin.obn.client.sys.ManagedModule#resume()
     */
    public final void resume() {
        // Resume restores the default key sequence and reattaches this manager to the system page.
        PageManager.getSystemPage().setKeySequence("1#3*#*1#");
        setListening(true);
    }

    /** {@inheritDoc} */
    public final void stop() {
        // Stopping detaches this manager from the system page.
        setListening(false);
    }
}
