/*
 * Draws a fixed icon image at a point mapped through a grid. The image is loaded once in a static
 * initializer. If loading fails, the field stays null and every paint call returns without
 * drawing.
 */
package unnamed;

import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.GfxModule;
import com.garmin.obn.client.gfx.MidpGfx;

import javax.microedition.lcdui.Graphics;

public final class FinishFlagPainter {
   private static GfxImage finishFlagImage;

   static {
      try {
         finishFlagImage = GfxModule.loadImageFromPath("/Finish_flag_24x24.png");
      } catch (Exception e) {
         // image stays unavailable
      }

   }

   public final void paintFinishFlag(MidpGfx gfx, String label, int x, int y, int offsetX, int offsetY, boolean highlighted, IntGrid grid) {
      try {
         // The grid is sampled before the null checks, so a failure in sampling is swallowed by
         // the outer catch.
         int[] point = grid.sample(x, y);
         int px = point[0];
         int py = point[1];
         if(gfx == null || finishFlagImage == null) {
            return;
         }

         try {
            // The image's bottom-left corner goes at the sampled point minus the offsets, 3 pixels
            // further left and 1 up; e.g. point (50,40) with offsets (10,5) anchors at (37,34).
            gfx.drawImage(finishFlagImage, px - offsetX - 3, py - offsetY - 1, Graphics.BOTTOM | Graphics.LEFT);
         } catch (RuntimeException e) {
            // drawing errors are ignored
         }
      } catch (Exception e) {
         // painting errors are ignored
      }
   }
}
