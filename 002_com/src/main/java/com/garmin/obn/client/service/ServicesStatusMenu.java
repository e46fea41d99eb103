/*
 * Waits for a number from the keypad and opens either the services menu or an about box. With no
 * saved ActivationRecord, or an expired one, entering the default sequence shows the about box.
 * Any other input is saved with the current time and opens the menu. A record newer than seven
 * days opens the menu for any input. The about box sets the keypad key sequence to the scrambled
 * uptime. Number listening starts in onStart, stops in onStop, and is also switched when the
 * services menu is shown or hidden.
 */
package com.garmin.obn.client.service;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ListScreen2;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenListener;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.TextLabel;
import com.garmin.obn.client.sys.Diagnostics;
import com.garmin.obn.client.sys.NumberListener;
import com.garmin.obn.client.sys.PropertyStore;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.AddressKeys;
import unnamed.Strings;

/**
 * ServicesStatusMenu - Used to toggle, using a keypress
 *   between services information and a about info box. 
 *
 */
public final class ServicesStatusMenu implements ScreenListener, NumberListener {

    public final void onNumber(String inputString) {
        Screen screen = null;
        String lastInput = null;
        ActivationRecord record = ActivationRecord.load();
        String enteredString = inputString;
        boolean showProfileSelect;
        // isExpired loads the record again; with no record it returns false, which the null check
        // covers.
        if ((record == null) || ActivationRecord.isExpired()) {
            // For example, with no record, entering 1#3*#*1# gives false and shows the about box,
            // while 12345 gives true, is saved with the current time and opens the menu.
            showProfileSelect = !("1#3*#*1#".equals(enteredString));
            // any other number is saved with the current time.
            if (showProfileSelect == true) {
                ActivationRecord.save( 
                      new ActivationRecord(enteredString, System.currentTimeMillis()) );
            }
        }
        else {
            // A live record opens the menu for any input and is not updated.
            showProfileSelect = true;
        }
        
        if (showProfileSelect) {
            String selectedProfileTargetName = null;
            // Each entry is a LABEL/COMMAND table from menuItem, and the command is stored as a
            // class name string.
            Vector menuItems = new Vector( 7 );

            menuItems.addElement(menuItem("App Properties", "com.garmin.obn.client.service.ViewPropertyCommand"));
            menuItems.addElement(menuItem("App Settings", "com.garmin.obn.client.settingsui.SettingsMenuScreenCommand"));
            menuItems.addElement(menuItem("Gps Status", "com.garmin.obn.client.service.PvtStatusCommand"));
            menuItems.addElement(menuItem("Nav Status", "com.garmin.obn.client.service.NavStatusCommand"));
            menuItems.addElement(menuItem("Network", "com.garmin.obn.client.service.NetworkCommand"));
            menuItems.addElement(menuItem("System Info", "com.garmin.obn.client.service.PerformanceMonitorCommand"));
            menuItems.addElement(menuItem("Error Log", "com.garmin.obn.client.loggerui.ViewLogCommand"));
            
            ListScreen2 svcScreen = new ListScreen2( 
                  menuItems, true, false, new TextLabel("Services Status"));
            // onScreenShown and onScreenHidden match this id to switch number listening.
            svcScreen.setId("service.menu.id");
            screen = svcScreen;
        }
        else {
            String lastProfileSelected = null;
            StringBuffer sb = new StringBuffer();
            sb.append(PropertyStore.getString("Application-Name-In-App"));
            sb.append('\n');
            sb.append(Strings.get("TXT_VERSION_LABEL"));
            sb.append(PropertyStore.getString("MIDlet-Version"));
            sb.append('\n');
            
            // Uptime in milliseconds, shown in the text and used as input to scramble.
            String uptime = String.valueOf( Diagnostics.getUptime() ); // milliseconds
            sb.append('\n').append("App uptime: ").append(uptime).append("ms");
            
            // pass the scrambled uptime on as the key sequence
            lastInput = ActivationRecord.scramble(uptime);
            ScreenManager.getKeypad().setKeySequence(lastInput);
            
            ListScreen listScreen = 
                  new ListScreen(sb.toString(), BaseScreen.BACK_COMMAND);                
            screen = listScreen;
            listScreen.disableAnimation(false);
            screen.setId("service.helpme.id");
        }
        // set up focus listener just while showing the services menu screen.
        ScreenManager.addListener((ScreenListener)this);
        ScreenManager.show(screen);
    }

    /**
     * Builds one menu entry as a Hashtable keyed by AddressKeys.LABEL and AddressKeys.COMMAND.
     * onNumber puts these into the Vector given to ListScreen2.
     */
    private static Hashtable menuItem( String label, String command ) {
        Hashtable entry = new Hashtable();
        entry.put( AddressKeys.LABEL, label );
        entry.put( AddressKeys.COMMAND, command );
        return entry;
    }
    
    public final void onScreenHidden(Screen arg0) {
        // Only hiding the services menu stops number listening; other screens leave it unchanged.
        if ("service.menu.id".equals(arg0.getId())) {
            setListening(false);
        }
    }

    public final void onScreenShown(Screen arg0) {
        // When the menu appears, number listening is turned on and this object stops receiving
        // screen callbacks until onNumber registers it again.
        if ("service.menu.id".equals(arg0.getId()) ) {
            setListening(true);
            ScreenManager.removeListener(this);
        }
        // reset the key sequence
        ScreenManager number = ScreenManager.getKeypad();
        // The reset runs for every screen shown while this listener is registered, not just for
        // the menu.
        number.setKeySequence("1#3*#*1#");
    }

    /**
     * Attaches this object as the keypad's number listener, or detaches it by passing null.
     */
    private void setListening(boolean isListening) {
        ScreenManager numberPad = ScreenManager.getKeypad();
        if (isListening) {
            numberPad.setNumberListener(this);
        }
        else {
            numberPad.setNumberListener((ServicesStatusMenu)null);
        }
    }

    /**
     * Pausing and resuming leave listening and the key sequence unchanged.
     */
    public final void onPause() {
    }

    public final void onResume() {    
    }

    public final void onStart() {
        // reset the key sequence
        ScreenManager number = ScreenManager.getKeypad();
        number.setKeySequence("1#3*#*1#");
        setListening(true);
    }

    public final void onStop() {
        // Stopping detaches the number listener so keypad input no longer reaches onNumber.
        setListening(false);
    }
}
