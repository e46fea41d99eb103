/*
 * Timer task that sets the device lights with DeviceControl.setLights(0, 100) and, unless the
 * jackknife is reported open, flashes them for 10 milliseconds.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.util.TimerTask;

final class LightFlashTask extends TimerTask {
   private final SonyEricssonDevice device;

   LightFlashTask(SonyEricssonDevice device) {
      this.device = device;
   }

   public final void run() {
      DeviceControl.setLights(0, 100);
      if(!SonyEricssonDevice.isJackknifeOpen(this.device)) {
         DeviceControl.flashLights(10L);
      }

   }
}
