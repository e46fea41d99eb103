/*
 * Draws a current-position marker after mapping lon and lat through an IntGrid, with coordinates
 * taken relative to a given center. When the vehicle preference is 1 the marker is a filled dot
 * with a double ring. Otherwise it is the triangle from computeOffsets, rotated by the course in
 * 16.16 fixed point and cached per angle. An optional '?' blinks because it is drawn only on every
 * other call.
 */
package unnamed;

import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.nav.PreferenceKeys;
import com.garmin.obn.client.sys.SystemProperties;

import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

/**
 * Position marker drawn either as a rotated arrow or as a dot.
 */
public final class RotatingArrow {

	private int[] arrowPoints = null;

	private GfxFont labelFont = FontFactory.getFont(0, 1, 16);

	private int[] rotatedPoints;

	/** Cached set of pre-rotated offsets, indexed by the Integer angle. */
	private Hashtable rotationCache = new Hashtable(100);

	/** Angle of the cached rotation, or Integer.MIN_VALUE. */
	private int cachedAngle = Integer.MIN_VALUE;

	/**
	 * This toggles between 0 and 1 on each draw, and the '?' appears only in phase 0.
	 */
	private byte blinkPhase = 0;

	public RotatingArrow(int arrowScaleThousandths) {
		computeOffsets(arrowScaleThousandths);
	}

	/**
	 * Draws the marker at the projected position, rotated by the course.
	 */
	public final void draw(MidpGfx g, int centerX, int centerY, int lon,
			int lat, int course, int speed, boolean showConfidence, IntGrid grid) {
		try {
			// The grid is sampled before g is checked; all drawing positions are then taken
			// relative to centerX and centerY.
			int[] ll = grid.sample(lon, lat);
			int projX = ll[0];
			int projY = ll[1];

			if (g == null) {
				return;
			}

			try {
				int nVehicle = SystemProperties.getIntegerOrDefault(
						PreferenceKeys.vehicleKey, 0).intValue();
				if (nVehicle == 1) {
					int cx = projX - centerX;
					int cy = projY - centerY;
					// The dot has radius 6 and is ringed by two outlines, 12 and 14 pixels across.
					FontFactory.fillCircle(g, cx, cy, 6, 0xff1080b0);
					g.setColor(0xff153740);
					g.drawArc(cx - 6, cy - 6, 12, 12, 0, 360);
					g.drawArc(cx - 7, cy - 7, 14, 14, 0, 360);
				} else {
					// The rotation is recomputed only when the course changes, and each computed
					// triangle is also stored in rotationCache under its angle.
					if (rotatedPoints == null || cachedAngle != course) {
						cachedAngle = course;
						Integer angle = new Integer(cachedAngle);
						if (rotationCache.containsKey(angle)) {
							rotatedPoints = (int[]) rotationCache.get(angle);
						} else {
							int sin = Fixed16Math.sin(course);
							int cos = Fixed16Math.cos(course);

							rotatedPoints = new int[6];
							// Each offset (x, y) becomes (x·cos − y·sin, x·sin + y·cos). The
							// offsets are shifted into 16.16 fixed point before multiplying and
							// shifted back afterwards.
							for (int index = 0; index < 6; index += 2) {
								rotatedPoints[index] = Fixed16Math.multiply(arrowPoints[index] << 16, cos)
										- Fixed16Math.multiply(arrowPoints[(index + 1)] << 16, sin);
								rotatedPoints[index] >>= 16;

								rotatedPoints[(index + 1)] = Fixed16Math.multiply(arrowPoints[index] << 16, sin)
										+ Fixed16Math.multiply(arrowPoints[(index + 1)] << 16, cos);
								rotatedPoints[(index + 1)] >>= 16;
							}
							// The cache is emptied when it reaches 75 entries, which keeps it
							// bounded.
							if (rotationCache.size() == 75) {
								rotationCache.clear();
							}
							rotationCache.put(angle, rotatedPoints);
						}
					}

					int p1x = projX - centerX + rotatedPoints[0];
					int p1y = projY - centerY + rotatedPoints[1];
					int p2x = projX - centerX + rotatedPoints[2];
					int p2y = projY - centerY + rotatedPoints[3];
					int p3x = projX - centerX + rotatedPoints[4];
					int p3y = projY - centerY + rotatedPoints[5];
					int c = g.getColor();
					if (c != 0xff000000) {
						g.setColor(0xff000000);
					}
					// The triangle is filled in black and then outlined in white.
					g.fillTriangle(p1x, p1y, p2x, p2y, p3x, p3y);
					g.setColor(0xffffffff);
					g.drawLine(p1x, p1y, p2x, p2y);
					g.drawLine(p2x, p2y, p3x, p3y);
					g.drawLine(p3x, p3y, p1x, p1y);
				}
				if (showConfidence && blinkPhase == 0) {
					int charWidth = labelFont.charWidth('?');
					int xl = charWidth >> 1;
					int h = labelFont.getHeight();
					int yl = h >> 1;
					g.setFont(labelFont);
					g.setColor(0xffffffff);
					g.drawChar('?', projX - xl - centerX, projY - yl - centerY, Graphics.TOP | Graphics.LEFT);
					// A second '?' is drawn one pixel up and to the left of the white one, in
					// another color.
					g.setColor(0x9000);
					g.drawChar('?', projX - xl - centerX - 1, projY - yl - centerY
							- 1, Graphics.TOP | Graphics.LEFT);
				}
				// The phase advances on every call that reaches this point, whether or not a '?'
				// was requested.
				blinkPhase++;
				blinkPhase %= 2;
			} catch (Exception e) {
				return;
			}
		} catch (Exception e) {
		}
	}

	private void computeOffsets(int scale) {
		arrowPoints = new int[6];
		// The base triangle has its tip at (0, -10) and base corners at (7, 10) and (-7, 10).
		arrowPoints[0] = 0;
		arrowPoints[1] = -10;
		arrowPoints[2] = 7;
		arrowPoints[3] = 10;
		arrowPoints[4] = -7;
		arrowPoints[5] = 10;

		for (int i = 0; i < arrowPoints.length; i++) {
			if (arrowPoints[i] != 0) {
				// The scale is in thousandths and the result is truncated: 1500 gives (0, -15),
				// (10, 15) and (-10, 15), since 7*1500/1000 is 10.
				arrowPoints[i] = arrowPoints[i] * scale / 1000;
			} else {
				arrowPoints[i] = 0;
			}
		}
	}

}
