/*
 * Timer task that, on each run, sets device light 0 to level 100, then flashes the lights unless
 * its host suppresses flashing.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.util.TimerTask;

final class FlashLightTask extends TimerTask
{
    private final FlashHost host;

    FlashLightTask(FlashHost flasher)
	{
		host = flasher;
	}
	
    public final void run()
    {
        DeviceControl.setLights(0, 100);
        
		if (!FlashHost.isFlashSuppressed(host))
		{
		    DeviceControl.flashLights(10);
		}
    }
    
}
