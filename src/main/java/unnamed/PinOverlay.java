/*
 * Projects the selected point, builds a square screen rectangle around it, and draws a traffic
 * severity row at its center.
 */
package unnamed;

import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.mpm.threed.MapRenderer;

public final class PinOverlay extends OverlayItemBase {

	private int offsetX;

	private int offsetY;

	protected int sourceWidth;

	protected int sourceHeight;

	private int centerX;

	private int centerY;

	public PinOverlay(int xOffset, int yOffset, int iconWidth, int iconHeight) {
		this.offsetX = xOffset;
		this.offsetY = yOffset;
		sourceWidth = iconWidth;
		sourceHeight = iconHeight;
	}

	public final void prepare(MapRenderer mapCanvas) {
		// The icon size is taken from TrafficIcons on the first prepare and used for both width
		// and height.
		if (iconWidth == -1 || iconHeight == -1) {
			iconWidth = TrafficIcons.getIconSize();
			iconHeight = iconWidth;
		}
		int[] rect = bounds;
		// This needs selectedIndex to be a valid index, so selectNearest must already have found a
		// point.
		int[] pt = points[selectedIndex];
		long now = System.currentTimeMillis();
		mapCanvas.project(pt, rect);
		// Only the time of the projection call is added to the shared drawTimeMillis counter.
		drawTimeMillis += System.currentTimeMillis() - now;
		drawCount = 0;
		// Because + binds tighter than >>, this is the midpoint of rect[0] and rect[2]; 100 and
		// 140 give 120.
		centerX = rect[0] + rect[2] >> 1;
		centerY = rect[1] + rect[3] >> 1;
		screenRect = new RotatedRect(centerX - iconWidth / 2, centerY + iconHeight / 2,
				iconWidth, iconHeight, 0, true);
	}

	public final void draw(MidpGfx g, boolean show) {
		TrafficIcons.drawSeverityRow(g, offsetY, offsetX, centerX, centerY);
	}

}
