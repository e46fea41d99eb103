/*
 * Ends navigation: it clears the current location info, stops the navigator, forgets the page
 * ViewNavMapCommand would return, and reactivates the navigator's bar.
 */
package com.garmin.obn.client.mapui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.locationui.CurrentLocation;

import unnamed.Navigator;
import unnamed.PlaceRecord;

/**
 * Stop navigation command.
 */
public class StopNavigatingCommand extends BaseCommand {
    /**
     * Create a "Stop Navigating" command without an argument.
     */
    public StopNavigatingCommand() {
    }

    public final ListScreen createScreen() {
        CurrentLocation.setLocationInfo((PlaceRecord) null);
        Navigator.getInstance().stopNavigation2();
        
        ViewNavMapCommand.clearCurrentPage();
        ScreenManager.getNavigator().activateBar();
        // No new screen is pushed, because the navigator's bar was reactivated directly.
        return null;
    }	

}
