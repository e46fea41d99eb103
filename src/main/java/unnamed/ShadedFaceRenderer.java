/*
 * Draws a map overlay label along the line between two projected points, rotated to the line's
 * angle and flipped so it never reads upside down. prepare projects the selected points into
 * bounds, works out the angle and the on-screen rectangle, and measures the label on first use.
 * draw writes the outlined text from the first point. accepts rejects placements whose projected
 * points are closer together than half the label width.
 */
package unnamed;

import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.mpm.threed.MapRenderer;

public final class ShadedFaceRenderer extends OverlayItemBase {
    private String[] labelLines = null;

    // Measures the label; skipped once a size is known.
    private void initialize() {
        long time = System.currentTimeMillis();
        if (this.iconWidth > 0 && this.iconHeight > 0) return;
        // Only one line is kept: the label as cut by truncateLabel with the limit 176 and the
        // large font.
        this.labelLines = new String[]{OverlayItemBase.truncateLabel(this.label, 176, largeFont)};
        this.iconWidth = largeFont.stringWidth(this.labelLines[0]);
        this.iconHeight = largeFont.getHeight();
        // The time spent measuring is added to lastFrameMillis.
        lastFrameMillis += System.currentTimeMillis() - time;
    }
    
    public final void prepare(MapRenderer mr) {
        // screen is the same array as bounds, so the swap below also moves the point that draw
        // starts from.
        int[] screen = this.bounds;
        int[] location = this.points[this.selectedIndex];
        long time = System.currentTimeMillis();
        mr.project(location, screen);
        drawTimeMillis += System.currentTimeMillis() - time;
        int angle = 0;
        time = System.currentTimeMillis();
        angle = Fixed32Math.atan2(screen[3] - screen[1], screen[2] - screen[0]) >> 16 & 65535;
        frameTimeMillis += System.currentTimeMillis() - time;
        // keep the text upright by swapping the end points
        if (angle > 16384 && angle < 49152) {
            angle -= 32768;
            int temp = screen[0];
            screen[0] = screen[2];
            screen[2] = temp;
            temp = screen[1];
            screen[1] = screen[3];
            screen[3] = temp;
        }
        // drawCount holds the angle that draw passes to drawOutlinedString.
        this.drawCount = angle;
        if (this.iconWidth == -1 || this.iconHeight == -1) initialize();
        this.screenRect = new RotatedRect(screen[0], screen[1], this.iconWidth, this.iconHeight, angle, false);
        this.screenRect.updateCorners();
        this.screenRect.normalizeCorners();
    }

    public final void draw(MidpGfx g, boolean drawLabel) {
        g.setFont(largeFont);
        
        int outlineColor;
        
        if (drawLabel) {
            g.setColor(0xFF000000);
            outlineColor = 0xFFFFFFFF;
        } else {
            g.setColor(0xFFFFFFFF);
            outlineColor = 0xFF000000;
        }
        
        // labelLines is set only by initialize, so prepare or accepts must have run before draw.
        g.drawOutlinedString(this.labelLines[0], this.bounds[0], this.bounds[1], this.drawCount, 36, 64, outlineColor);
    }

    protected final boolean accepts(int[] locations, MapRenderer mapRenderer) {
        if (this.iconWidth == -1) initialize();
        int halfWidth = iconWidth >> 1;
        int minDistanceSq = halfWidth * halfWidth;
        int left;
        int dx;
        int top;
        int dy;

        // The projection writes into bounds, replacing what prepare stored there.
        mapRenderer.project(locations, this.bounds);
        
        dx = (left = this.bounds[0]) - this.bounds[2];
        dy = (top = this.bounds[1]) - this.bounds[3];

        // With iconWidth 100 the limit is 2500; points 30 and 40 pixels apart give exactly 2500
        // and are accepted.
        if (dx * dx + dy * dy < minDistanceSq) {
            return false;
        }

        return true;
    }
}
