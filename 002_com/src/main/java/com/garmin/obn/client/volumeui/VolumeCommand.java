/*
 * Screen entry that builds a new VolumeBar each time createScreen is called.
 */
package com.garmin.obn.client.volumeui;

import com.garmin.obn.client.ui.AppScreen;
import com.garmin.obn.client.ui.BaseScreen;

public class VolumeCommand extends BaseScreen
{
    public final AppScreen createScreen()
    {
        // Show the volume bar
        return new VolumeBar();
    }

}
