package unnamed;

import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.SystemPageFeatures;

import javax.microedition.lcdui.Graphics;

/**
 * Navigation-specific overlay that shows status messages in a top bar.
 */
public class NavigationBar extends MessageOverlay {
	/**
	 * These fields are static, so a resize from any instance changes the layout of every instance.
	 */
	private static int screenWidth2;
	private static RotatedRect topBar;
	private static int topBarHeight;
	private static GfxImage topBarImage;

	/**
	 * Creates <code>NavigationBar</code> object.
	 */
	public NavigationBar() {

		// If this is first time, adjust initialization
		if (topBar == null) {
			// Layout runs only for the first instance, while topBar is still null.
			onResize(MapOverlay.screenWidth, MapOverlay.screenHeight);
            StringBuffer sb = getDebugBuffer();
            sb.append("top bar height=" + topBarHeight + "\n");
            sb.toString();
		}
	}
	


	/**
	 * Does nothing in this overlay.
	 * 
	 * @param v
	 *            Graphics context.
	 * @param s
	 *            Text.
	 */
	protected final void paintMessage(MidpGfx v, String s) {
	}

	/**
	 * Does nothing in this overlay.
	 * 
	 * @param v
	 *            Graphics context.
	 */
	protected final void paintOverlay(MidpGfx v) {

	}

	/** Draw status text in status bar. */
	protected final void drawStatus(MidpGfx v, int i, boolean b, String s) {
		String direction = null;
		String details = null;
		// A null graphics context draws nothing.
		if (v == null) {
			return;
		}

		// Decide what to print; then print it
		if (b) {
			StringBuffer sb = new StringBuffer(Resources
					.translate("TXT_GOING"));
			sb.append(" ");
			sb.append(NavFormat.formatDirection(i, true));
			direction = sb.toString();
			details = (SystemPageFeatures.hasTrackball()) ? null : s;
		} else if (i != -1) {
			direction = Resources.translate("TXT_READY_TO_NAVIGATE");
			details = (SystemPageFeatures.hasTrackball()) ? null : s;
		}
		drawWrappedText(v, direction, details);
	}

	/** Does nothing in this overlay. */
	protected final void drawZoomLevel(MidpGfx v, int i) {
	}

	/** Does nothing in this overlay. */
	protected final void drawMap(MidpGfx v) {
	}

	/**
	 * Draws the top bar image at the origin of the canvas.
	 * 
	 * @param v
	 *            Graphics context for drawing.
	 */
	protected final void prepareCanvas(MidpGfx v) {
		if (v != null) {
			try {
				// 20 matches the MIDP TOP (16) | LEFT (4) anchor. Drawing failures are ignored.
				v.drawImage(topBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Does nothing in this overlay.
	 */
	protected final void drawDetails(MidpGfx v, int iconIndex, String secondIcon, String distanceText) {
	}

	/**
	 * Does nothing in this overlay.
	 */
	protected final void drawFooter(MidpGfx v) {
	}
	
	/** Update UI based on dimensions specified. */
	protected final void onResize(int w, int h) {
		MapOverlay.screenWidth = w;
		MapOverlay.screenHeight = h;
		// Fonts must be initialised before defaultFont's height is read below.
		initFonts();

		screenWidth2 = w;
		// Four pixels are added to the font height, so a 14-pixel font gives an 18-pixel bar.
		topBarHeight = MapOverlay.defaultFont.getHeight() + 4;

		// Allocate fresh images
		topBarImage = MessageOverlay.createBitmap(w, topBarHeight);

		// Allocate map overlay
		int mapHeight = h - topBarHeight;
		// The second argument always equals h. For example, with h=320 and a bar of 18, mapHeight
		// is 302 and the second argument is 320.
		topBar = new RotatedRect(0, topBarHeight + mapHeight, w, mapHeight);
	}

	/**
	 * Retrieve a map area to use it as a reference when zooming.
	 */
	protected final RotatedRect getMapArea() {
		return topBar;
	}

	/** Returns the width last passed to onResize. */
	protected final int getFontSize() {
		return screenWidth2;
	}

	/** Resizes the overlay to the given dimensions. */
	protected final void onPointerPressed(int x, int y) {
		onResize(x, y);
	}
}
