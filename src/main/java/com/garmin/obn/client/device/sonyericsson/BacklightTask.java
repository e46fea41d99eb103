package com.garmin.obn.client.device.sonyericsson;

import com.nokia.mid.ui.DeviceControl;

import java.util.TimerTask;

/**
 * Runs on the Timer thread created in resume, every 4.5 s until pause cancels it.
 */
final class BacklightTask extends TimerTask {
   BacklightTask(DeviceManager manager) {
      this.manager = manager;
   }
   
   public final void run() {
      // Turn light 0 (the display backlight) on at full level.
      DeviceControl.setLights(0, 100);
      
      // Flash briefly unless the jackknife-open property is present.
      if (!DeviceManager.isJackknifeOpen(this.manager)) {
         // The argument is the flash duration in milliseconds.
         DeviceControl.flashLights(10);
      }
      
   }
   
   private final DeviceManager manager;
}
