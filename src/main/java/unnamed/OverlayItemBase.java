/*
 * Base for map overlay items that hold a growable list of points, each tagged with a short id, and
 * select one of them for the subclass's prepare and draw. selectNearest sets selectedIndex, which
 * subclasses then read. The static fonts are shared by all items and stay null until loadResources
 * runs; the public static timing counters are shared as well.
 */
package unnamed;

import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.GfxModule;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.mpm.threed.MapRenderer;

import java.io.IOException;

public abstract class OverlayItemBase {

	protected String label;

	protected boolean selected = false;

	protected boolean dirty = false;

	protected int selectedIndex = 0;

	protected int anchorX = 0;

	protected int count = 0;

	/**
	 * points and pointIds are parallel arrays, count is the number of used slots, and both arrays
	 * start with capacity 1.
	 */
	protected int[][] points = new int[1][];

	protected short[] pointIds = new short[1];

	protected int[] bounds = new int[4];

	protected RotatedRect screenRect;

	protected int drawCount;

	protected int iconWidth = -1;

	protected int iconHeight = -1;

	protected static GfxFont largeFont = null;

	protected static GfxFont smallFont = null;

	protected static GfxFont mediumFont = null;

	protected static GfxFont defaultFont = null;

	protected static GfxFont tinyFont = null;

	public static long frameTimeMillis = 0;

	public static long lastFrameMillis = 0;

	public static long drawTimeMillis = 0;

	public static void loadResources() {
		largeFont = FontFactory.getFont(256, 0, 8);
		smallFont = FontFactory.getFont(129, 0, 8);
		mediumFont = FontFactory.getFont(129, 0, 8);
		defaultFont = FontFactory.getDefaultFont();
		tinyFont = FontFactory.getFont(0, 0, 8);
		FontFactory.getFont(0, 1, 0);
		HighwayShield.loadImages();
		PositionMarker.chooseFont();
		try {
			// An IOException while loading the pushpin image is printed, not rethrown, so the rest
			// of loading has already finished.
			GfxModule.loadImageFromPath("/pushpin_24x24.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void addPoint(int[] pt, short id) {
		// When the arrays are full, both double together, so capacity grows 1, 2, 4, 8 and an id
		// always shares its point's index.
		if (points.length == count) {
			int[][] ptArr = new int[points.length << 1][];
			System.arraycopy(points, 0, ptArr, 0, points.length);
			points = ptArr;
			short[] arr = new short[pointIds.length << 1];
			System.arraycopy(pointIds, 0, arr, 0, pointIds.length);
			pointIds = arr;
		}
		pointIds[count] = id;
		points[count++] = pt;
	}

	public final void selectNearest(long[] flags, long category, int x, int y,
			MapRenderer mapCanvas) {
		selectedIndex = -1;
		for (int i = 0; i < count; i++) {
			short ptid = pointIds[i];
			// Category 0 accepts every point, and an id of -1 skips the flag check. Otherwise
			// flags[id] must share at least one bit with category.
			if (category == 0 || ptid == -1 || (flags[ptid] & category) != 0) {
				int[] pt = points[i];
				if (this.accepts(pt, mapCanvas)) {
					// The first accepted point becomes the selection, and a later point replaces
					// it only if its Manhattan distance to (x, y) is strictly smaller, so ties
					// keep the earlier point. For a target of (10, 10), the points (13, 10) and
					// (11, 12) are both 3 away, so the first stays selected. If no point passes,
					// selectedIndex stays -1.
					if (selectedIndex == -1) {
						selectedIndex = i;
					} else {
						int dx = x - pt[0];
						if (dx < 0) {
							dx = -dx;
						}
						int dy = y - pt[1];
						if (dy < 0) {
							dy = -dy;
						}
						if (Math.abs(x - points[selectedIndex][0]) + Math.abs(y - points[selectedIndex][1]) > dx + dy) {
							selectedIndex = i;
						}
					}
				}
			}
		}
	}

	/**
	 * Every point is accepted by default; subclasses may override this to reject points.
	 */
	protected boolean accepts(int[] pt, MapRenderer mapCanvas) {
		return true;
	}

	public abstract void prepare(MapRenderer mapCanvas);

	public abstract void draw(MidpGfx g, boolean showInfo);

	protected static String truncateLabel(String labelStr, int maxWidth,
			GfxFont currentFont) {
		if (labelStr == null || currentFont == null) {
			return labelStr;
		}
		int textLen = labelStr.length();
		// The buffer holds the text followed by three dots, but the width test below measures only
		// the text. Dots are added only when the bare text is wider than 176 pixels.
		char[] tmpLabel = new char[textLen + 3];
		labelStr.getChars(0, textLen, tmpLabel, 0);
		tmpLabel[textLen] = '.';
		tmpLabel[textLen + 1] = '.';
		tmpLabel[textLen + 2] = '.';
		if (currentFont.charsWidth(tmpLabel, 0, textLen) > 176) {
			// Walking back from the full length, each step writes a dot at position i, so the
			// first i+3 chars are i text chars plus three dots. The first candidate narrower than
			// 176 pixels is returned, trimmed; "Main Street" tries "Main Street...", then "Main
			// Stree...", and so on. If nothing fits, the original label is returned.
			for (int i = textLen; i > 0; --i) {
				tmpLabel[i] = '.';
				if (currentFont.charsWidth(tmpLabel, 0, i + 3) < 176) {
					return new String(tmpLabel, 0, i + 3).trim();
				}
			}
		}
		return labelStr;
	}

}
