package com.garmin.obn.client.locationui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;

import unnamed.Place;

/**
 * Location detail as Command.
 *
 * <p>General information about the location is presented.</p>
 */
public class LocationDetailCommand extends Page {

    private Place location;
    
    /**
     * Initialize the object.
     */
    public LocationDetailCommand() {
        
        // Only this constructor adds the "locInfo" properties entry; the Place constructor leaves
        // properties untouched.
        properties.put("locInfo", "Location");
        location = null;
    }
    
    /**
     * Show information about the specified location.
     * 
     * <p>If the pointer <code>l</code> is <code>null</code> then the location
     * will be fetched from the key <code>locInfo</code> during {@link #createScreen()}.</p>
     *
     * @param l Location (may be <code>null</code>).
     */
    public LocationDetailCommand(final Place l) {
    	location = l;
    }
    
    /**
     * Set the location that this command will display detailed information about.
     * 
     * @param l Location.
     */
    public final void setLocation(final Place l) {
    	location = l;
    }
    
    /*
     * Inherited.
     */
    public final ContainerPanel createScreen() {
        
        // A place set directly takes precedence over the "locInfo" object.
        Place l = location;
        
        if (l == null) {
            l = (Place) getObject("locInfo");
        }
        
        if (l == null) {
			// With no place from either source, no screen is built.
			return null;
		}
        
        return buildDetailCommand(l);
    }
    
    /**
     * Create a detail page for an {@link Place}.
     */
    protected ContainerPanel buildDetailCommand(final Place l) {
    	// Subclasses override this to show a different form for the same place.
    	return new LocationDetailForm(l);
    }
}
