package com.garmin.obn.client.ui.traffic;

import com.garmin.obn.client.locationui.LocationStore;
import com.garmin.obn.client.sys.NumberListener;

import unnamed.FavoriteData;

/**
 * Traffic module initialization logic that registers the traffic detail
 * screen for traffic locations.
 */
public final class TrafficDetailRegistrar implements NumberListener
{
    /** Whether or not this class has been registered. Ensures only 1 time. */
    private boolean registered;

    /**
     * Traffic detail screen class.
     */
    private static Class detailScreenClass;

    //
    // NumberListener implementation
    //

    public final void onStart ()
    {
        // The flag is per instance, so each new registrar registers again. The class reference is
        // static and is loaded only on first use. Registration is by class name.
        if (!registered)
        {
            // Register the detail screen for traffic locations
            LocationStore.registerCommand(FavoriteData.SOURCE_TRAFFIC,
                    (detailScreenClass == null ? detailScreenClass = loadClass("com.garmin.obn.client.ui.traffic.TrafficDetailScreenCommand") : detailScreenClass)
                            .getName());
            registered = true;
        }
    }

    /**
     * These lifecycle events need no work here.
     */
    public final void onShow ()
    {
    }

    public final void onHide ()
    {
    }

    public final void onDestroy ()
    {
    }

    /**
     * Loads a class in a safe manner.
     * 
     * @param className The name of the class
     * @return The loaded class
     * @throws NoClassDefFoundError If there was a problem loading the class
     */
    private static Class loadClass (String className)
    {
        try
        {
            // Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers
            // need no catch block.
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
