/*
 * Draws a position marker at a map point that a CoordTransform converts to screen space. The
 * marker is either a round vehicle icon or a small triangle rotated to a heading, with an optional
 * blinking '?' label on top. The constructor scales the triangle's vertex offsets once.
 * drawPointer rotates them with fixed-point sine and cosine and caches the result per angle, so
 * repeated headings skip the math. Drawing errors are swallowed, so a failed frame simply draws
 * nothing.
 */
package unnamed;

import com.garmin.obn.client.sys.AppConfig;
import java.util.Hashtable;

/**
 * Draws the vehicle arrow pointer on the map and updates it based on heading.
 */
public final class Pointer {
    public Pointer(final int scale) {
        this.initShape(scale);
    }

    /**
     * Scales each nonzero vertex offset by scale/1000 with integer division truncating toward
     * zero: scale 1500 turns 7 into 10 and -7 into -10, and zero offsets stay zero.
     */
    private void initShape(final int scale) {
        this.offsets = new int[]{0, -10, 7, 10, -7, 10};
        for (int n = 0, length = 0; n < this.offsets.length; ++n) {
            if (this.offsets[n] == 0) {
                this.offsets[n] = length;
            } else {
                this.offsets[n] = this.offsets[n] * scale / 1000;
            }
        }
    }

    public final void drawPointer(final Graphics2 g, final int pointerX, final int pointerY, final int gpsX, final int gpsY, final int angle, final int angle1, final boolean showLabel, final CoordTransform coordTransform) {
        try {
            // The screen position is the transformed point minus (pointerX, pointerY), which acts
            // as the drawing origin.
            final int[] pointXY = coordTransform.transformPoint(gpsX, gpsY);
            final int x = pointXY[0];
            final int y = pointXY[1];
            if (g != null) {
                try {
                    final int vehicleSetting = AppConfig.getInteger(SettingKeys.VEHICLE_ICON, 0).intValue();
                    if (vehicleSetting == 1) {
                        this.drawVehicleIcon(g, x - pointerX, y - pointerY);
                    } else {
                        final int n = angle;
                        // Rotation reruns only when the angle differs from the last one drawn; the
                        // null check covers the first call.
                        if (this.rotatedPoints == null || this.lastAngle != n) {
                            this.lastAngle = n;
                            final Integer key = new Integer(n);
                            if (this.shapeCache.containsKey(key)) {
                                this.rotatedPoints = (int[]) this.shapeCache.get(key);
                            } else {
                                final int sin = FixedMath.sinFixed(n);
                                final int cos = FixedMath.cosFixed(n);
                                this.rotatedPoints = new int[6];
                                for (int n2 = 0; n2 < 6; n2 += 2) {
                                    // Standard rotation x' = x cos - y sin and y' = x sin + y cos,
                                    // done on offsets shifted left 16 bits and shifted back
                                    // afterwards.
                                    this.rotatedPoints[n2] = (FixedMath.multiplyFixed(this.offsets[n2] << 16, cos) - FixedMath.multiplyFixed(this.offsets[n2 + 1] << 16, sin)) >> 16;
                                    this.rotatedPoints[n2 + 1] = (FixedMath.multiplyFixed(this.offsets[n2] << 16, sin) + FixedMath.multiplyFixed(this.offsets[n2 + 1] << 16, cos)) >> 16;
                                }
                                // Clearing at 75 entries before inserting caps the cache at 75
                                // angles.
                                if (this.shapeCache.size() == 75) {
                                    this.shapeCache.clear();
                                }
                                this.shapeCache.put(key, this.rotatedPoints);
                            }
                        }
                        final int n3 = x - pointerX
                                + this.rotatedPoints[0];
                        final int n4 = y - pointerY
                                + this.rotatedPoints[1];
                        final int n5 = x - pointerX
                                + this.rotatedPoints[2];
                        final int n6 = y - pointerY
                                + this.rotatedPoints[3];
                        final int n7 = x - pointerX
                                + this.rotatedPoints[4];
                        final int n8 = y - pointerY
                                + this.rotatedPoints[5];
                        // The triangle is filled first, then all three edges are outlined in color
                        // -1, so the outline is drawn over the fill.
                        if (g.getColor() != -16777216) {
                            g.setColor(-16777216);
                        }
                        g.fillTriangle(n3, n4, n5, n6, n7, n8);
                        g.setColor(-1);
                        g.drawLine(n3, n4, n5, n6);
                        g.drawLine(n5, n6, n7, n8);
                        g.drawLine(n7, n8, n3, n4);
                    }
                    // blinkFrame alternates 0 and 1 on every drawn frame, even without a label, so
                    // the '?' appears on every other call. It is drawn twice, one pixel apart in
                    // two colors, centred on the point.
                    if (showLabel && this.blinkFrame == 0) {
                        final int charWidth = this.labelFont.charWidth('?') >> 1;
                        final int n9 = this.labelFont.getHeight() >> 1;
                        g.setFont(this.labelFont);
                        g.setColor(-1);
                        g.drawChar('?', x - charWidth - pointerX,
                                y - n9 - pointerY, 20);
                        g.setColor(36864);
                        g.drawChar('?', x - charWidth - pointerX - 1, y - n9 - pointerY - 1, 20);
                    }
                    ++this.blinkFrame;
                    this.blinkFrame %= 2;
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex2) {
        }
    }

    /**
     * Draws the vehicle marker as a filled dot with a double outline.
     */
    private void drawVehicleIcon(final Graphics2 g, final int x, final int y) {
        FontUtil.fillCircle(g, x, y, 6, -15695696);
        g.setColor(-15386816);
        g.drawArc(x - 6, y - 6, 12, 12, 0, 360);
        g.drawArc(x - 7, y - 7, 14, 14, 0, 360);
    }

    private int[] offsets = null;
    private TextMetrics labelFont = FontUtil.getFont(0, 1, 16);
    private int[] rotatedPoints;
    private Hashtable shapeCache = new Hashtable(100);
    private int lastAngle = Integer.MIN_VALUE;
    private byte blinkFrame = 0;
}
