/*
 * Runnable that closes the volume bar through ScreenManager when run, such as by the bar's timer.
 */
package com.garmin.obn.client.volumeui;

import com.garmin.obn.client.ui.ScreenManager;

final class VolumeHideTask implements Runnable
{

    VolumeHideTask(VolumeBar bar)
    {
        super();
    }
    
    public final void run()
    {
        // Close the volume bar
        ScreenManager.hideVolume();
    }
    
}
