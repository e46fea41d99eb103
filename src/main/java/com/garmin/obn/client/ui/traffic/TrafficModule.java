package com.garmin.obn.client.ui.traffic;

import com.garmin.obn.client.locationui.LocationCommands;
import com.garmin.obn.client.sys.ManagedModule;

import unnamed.Place;

/**
 * Provides a traffic ui module.
 */
public final class TrafficModule implements ManagedModule
{
    /**
     * Whether this module has registered the traffic detail command with the
     * <code>LocationCommands</code> class.
     */
    private boolean registered;

    /**
     * Loaded on the first resume and then reused.
     */
    private static Class detailScreenClass;
    
    /** {@inheritDoc} */
    public final void pause()
    {
    }

    /** {@inheritDoc} */
    public final void resume()
    {
        if (!registered)
        {
        	// The detail command is registered by class name for Place.TRAFFIC only once per
        	// module instance.
        	LocationCommands.registerCommand(Place.TRAFFIC, (detailScreenClass == null ?
        		detailScreenClass = loadClass("com.garmin.obn.client.ui.traffic.TrafficDetailScreenCommand") :
        		detailScreenClass).getName());
            registered = true;
        }
    }

    /** {@inheritDoc} */
    public final void stop()
    {
        // empty
    }

    /** {@inheritDoc} */
    public final void init()
    {
    }
    
    private static Class loadClass(String name)
    {
		try
		{
			// A missing class is rethrown as NoClassDefFoundError, so callers need not declare a
			// checked exception.
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			// this should never happen if everything is built properly
			// if it does, well we can't much help that
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
