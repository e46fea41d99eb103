package unnamed;

import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.nav.PreferenceKeys;
import com.garmin.obn.client.sys.SystemProperties;

import java.util.Hashtable;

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

	private byte blinkPhase = 0;

	/**
	 * arrowScaleThousandths scales the arrow shape; 1000 keeps it at its base size.
	 */
	public RotatingArrow(int arrowScaleThousandths) {
		computeOffsets(arrowScaleThousandths);
	}

	/**
	 * Draws the marker at the projected position, rotated by the course.
	 */
	public final void draw(MidpGfx g, int centerX, int centerY, int lon,
			int lat, int course, int speed, boolean hasTraffic, IntGrid grid) {
		try {
			int[] ll = grid.sample(lon, lat);
			int j = ll[0];
			int cy = ll[1];
			boolean showConfidence = hasTraffic;
			int i = 0;
			int bearing = course;
			int projY = cy;
			int projX = j;
			int relY = centerY;
			int relX = centerX;
			MidpGfx g2 = g;

			if (g2 == null) {
				return;
			}

			try {
				int nVehicle = SystemProperties.getIntegerOrDefault(
						PreferenceKeys.vehicleKey, 0).intValue();
				// Vehicle setting 1 draws a filled dot with a double outline instead of the arrow.
				if (nVehicle == 1) {
					MidpGfx g4 = g;
					int cx = projX - relX;
					int cy1 = projY - relY;
					FontFactory.fillCircle(g4, cx, cy1, 6, 0xff1080b0);
					g4.setColor(0xff153740);
					g4.drawArc(cx - 6, cy1 - 6, 12, 12, 0, 360);
					g4.drawArc(cx - 7, cy1 - 7, 14, 14, 0, 360);
				} else {
					int b = bearing - i;
					// Rotated points are recomputed only when the angle changes, and are looked up
					// per angle in rotationCache.
					if (rotatedPoints == null || cachedAngle != b) {
						cachedAngle = b;
						Integer angle = new Integer(cachedAngle);
						if (rotationCache.containsKey(angle)) {
							rotatedPoints = (int[]) rotationCache.get(angle);
						} else {
							int sin = FixedMath3.sin(b);
							int cos = FixedMath3.cos(b);

							rotatedPoints = new int[6];
							for (int index = 0; index < 6; index += 2) {
								// Standard rotation, with offsets shifted left 16 bits for the
								// fixed-point multiply and back afterwards.
								rotatedPoints[index] = FixedMath3.multiply(arrowPoints[index] << 16, cos)
										- FixedMath3.multiply(arrowPoints[(index + 1)] << 16, sin);
								rotatedPoints[index] >>= 16;

								rotatedPoints[(index + 1)] = FixedMath3.multiply(arrowPoints[index] << 16, sin)
										+ FixedMath3.multiply(arrowPoints[(index + 1)] << 16, cos);
								rotatedPoints[(index + 1)] >>= 16;
							}
							// The cache is cleared at 75 entries to bound its size.
							if (rotationCache.size() == 75) {
								rotationCache.clear();
							}
							rotationCache.put(angle, rotatedPoints);
						}
					}

					int p1x = j - relX + rotatedPoints[0];
					int p1y = cy - relY + rotatedPoints[1];
					int p2x = j - relX + rotatedPoints[2];
					int p2y = cy - relY + rotatedPoints[3];
					int p3x = j - relX + rotatedPoints[4];
					int p3y = cy - relY + rotatedPoints[5];
					int c = g.getColor();
					if (c != 0xff000000) {
						g.setColor(0xff000000);
					}
					g.fillTriangle(p1x, p1y, p2x, p2y, p3x, p3y);
					g.setColor(0xffffffff);
					g.drawLine(p1x, p1y, p2x, p2y);
					g.drawLine(p2x, p2y, p3x, p3y);
					g.drawLine(p3x, p3y, p1x, p1y);
				}
				// blinkPhase alternates 0 and 1 on each call, so the '?' shows every other frame.
				if (showConfidence && blinkPhase == 0) {
					int charWidth = labelFont.charWidth('?');
					int xl = charWidth >> 1;
					int h = labelFont.getHeight();
					int yl = h >> 1;
					g2.setFont(labelFont);
					g2.setColor(0xffffffff);
					g2.drawChar('?', projX - xl - relX, projY - yl - relY, 20);
					g2.setColor(0x9000);
					g2.drawChar('?', projX - xl - relX - 1, projY - yl - relY
							- 1, 20);
				}
				blinkPhase++;
				blinkPhase %= 2;
			} catch (Exception e) {
				return;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Tip at (0,-10), base corners at (+-7,10), scaled in thousandths with integer division. For
	 * scale 1500, 7 becomes 10.
	 */
	private void computeOffsets(int scale) {
		arrowPoints = new int[6];
		arrowPoints[0] = 0;
		arrowPoints[1] = -10;
		arrowPoints[2] = 7;
		arrowPoints[3] = 10;
		arrowPoints[4] = -7;
		arrowPoints[5] = 10;

		for (int i = 0; i < arrowPoints.length; i++) {
			if (arrowPoints[i] != 0) {
				arrowPoints[i] = arrowPoints[i] * scale / 1000;
			} else {
				arrowPoints[i] = 0;
			}
		}
	}

}
