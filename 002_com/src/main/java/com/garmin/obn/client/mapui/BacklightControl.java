package com.garmin.obn.client.mapui;

import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenListener;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.sys.EventLog;
import com.garmin.obn.client.sys.NumberListener;
import com.garmin.obn.client.sys.PropertyStore;

import unnamed.BacklightKeys;
import unnamed.DeviceIds;
import unnamed.MapScreen;

/**
 * Observes screen changes and illuminates the backlight as needed.
 */
public final class BacklightControl
        implements ScreenListener, NumberListener
{
    public BacklightControl()
    {
        /* nop */
    }
    
    /**
     * {@inheritDoc}
     */
    public final void onScreenHidden(Screen screen)
    {
        if (isBacklightNeeded(screen))
        {
            EventLog.getInstance().log("BacklightControl: backlight on");
            DeviceIds.touch();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public final void onScreenShown(Screen screen)
    {
        if (isBacklightNeeded(screen) && 
                !isBacklightNeeded(ScreenManager.getCurrentScreen()))
        {
            EventLog.getInstance().log("BacklightControl: backlight off");
            DeviceIds.touch();
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void onWake()
    {
    }

    /**
     * {@inheritDoc}
     */
    public final void onResume()
    {
    }
    
    /**
     * {@inheritDoc}
     */
    public final void onSleep()
    {
        /* nop */
    }
    
    public final void register()
    {
        // Enable callbacks
        ScreenManager.addListener(this);
    }
    
    /**
     * Whether the backlight setting applies to the given screen.
     */
    private static boolean isBacklightNeeded(Screen screen)
    {
        // Observe user setting for backlight
        int mode = PropertyStore
                .getIntProperty(BacklightKeys.BACKLIGHT).intValue();
        
        if (mode == 1)
        {
            // Check the instance
            return screen instanceof MapScreen;
        }
        
        // Nope, leave it off
        return false;
    }
}
