/*
 * Draws a rounded, semi-transparent label above an anchor point that lists point names. drawList
 * removes duplicate points, works out how many lines fit between the anchor and the top of the
 * screen, and shortens long names. It then passes the finished strings to drawBalloon. drawBalloon
 * measures the text and paints the balloon from four corner frames of one sprite, rows of a shared
 * translucent pixel buffer, contour lines and a pointer image. The constructor loads the images
 * and font. If loading throws, those fields stay null.
 */
package unnamed;

import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.GfxModule;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.gfx.MidpSprite;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.i18n.TextUtil;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class InfoBalloon {

    private GfxImage pointerImage;
    private MidpSprite frameImage;
    private GfxFont font;
    private int pointerHeight;
    private int pointerWidth;
    private int ellipsisWidth;
    private int pointerOffset;
    private int padding;
    /**
     * A single ARGB row, shared across calls, that fillGradientRows stamps down the balloon. It is
     * grown when a wider balloon is needed and is never shrunk.
     */
    private int[] shadowRow;

    public InfoBalloon() {
        try {
            pointerImage = GfxModule.loadImageFromPath("/rounded_rect_pointer_small.png");
            pointerHeight = pointerImage.getHeight();
            pointerWidth = pointerImage.getWidth();
            frameImage = GfxModule.createSprite(GfxModule.loadImageFromPath("/rounded_rect_small.png"), 6, 6);
            font = FontFactory.getFont(128, 0, 8);
            // The vertical space taken by the pointer plus a 12 pixel margin. drawList subtracts
            // it from ay to get the height left for text lines.
            pointerOffset = pointerHeight + 12;
            padding = 12;
            ellipsisWidth = font.charWidth('.') * 3;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws a balloon listing the names of the given points, truncating the
     * list and long names to fit.
     */
    public final void drawList(MidpGfx g, Vector poiList, int ax, int ay, int maxWidth, int result) {
        if (poiList == null || poiList.size() == 0) {
            return;
        }
        Vector poi = MapPoi.removeDuplicates(poiList);
        // Lines that fit above the anchor. For example, with ay=100, pointerOffset=20 and a font
        // height of 16, this gives 80/16 = 5. At least one line is always kept.
        int maxLines = (ay - pointerOffset) / font.getHeight();
        if (maxLines < 1) {
            maxLines = 1;
        }
        int lineCount = poi.size();
        String[] names;
        // When there are too many points, the last line becomes a count of the rest. For example,
        // 8 points with 5 lines give 4 names and a message carrying 4.
        if (lineCount > maxLines) {
            lineCount = maxLines - 1;
            names = new String[lineCount + 1];
            int moreObjects = poi.size() - lineCount;
            String msg = Resources.translate("TXT_MORE_NUM");
            names[lineCount] = TextUtil.formatMessage(msg, new String[]{String.valueOf(moreObjects)});
        } else {
            names = new String[lineCount];
        }
        char[] buf = null;
        int nameMaxWidth = maxWidth - (padding + ellipsisWidth);
        // A quick pre-check that assumes 1.5 'W' widths per character. For example, nameMaxWidth
        // 99 and a 'W' width of 8 give 99/12 = 8, so only names of 8 or more characters are
        // measured one character at a time.
        int maxLength = nameMaxWidth / ((font.charWidth('W') * 3) >> 1);

        for (int i = 0; i < lineCount; i++) {
            MapPoi p = (MapPoi) poi.elementAt(i);
            names[i] = p.getName();
            if (names[i].length() >= maxLength) {
                buf = names[i].toCharArray();
                int len = 0;
                for (int j = 0; j < buf.length; j++) {
                    int cw = font.charWidth(buf[j]);
                    // Cuts the name at the first character whose width would reach the limit,
                    // keeping the characters before it plus "...". A name that fits is left as it
                    // was.
                    if (len + cw >= nameMaxWidth) {
                        // truncate name
                        names[i] = new StringBuffer().append(new String(buf, 0, j)).append("...").toString();
                        break;
                    }
                    len += cw;
                }
            }
        }
        drawBalloon(g, names, ax, ay);
    }

    /**
     * Draws label onto given graphics.
     */
    private void drawBalloon(MidpGfx g, String[] names, int ax, int ay) {
        int lineCount = names.length;
        int maxNameWidth = 0;
        int nameWidth;
        for (int i = 0; i < lineCount; i++) {
            if ((nameWidth = font.stringWidth(names[i])) > maxNameWidth) {
                maxNameWidth = nameWidth;
            }
        }
        // A 6 pixel floor keeps the pixel row and the middle fills from being empty when every
        // name is empty.
        if (maxNameWidth < 6) {
            maxNameWidth = 6;
        }
        // create or enlarge the row of semi-transparent white pixels
        if (shadowRow == null || shadowRow.length < maxNameWidth) {
            shadowRow = new int[maxNameWidth];
            for (int i = 0; i < maxNameWidth; i++) {
                shadowRow[i] = 0xC0FFFFFF;
            }
        }
        int maxNameHeight = font.getHeight() * lineCount;

        int border = 6;
        int padding = 6;
        int imageOffset = 6;
        // Centers the balloon on ax with a 6 pixel border on each side. For example, text 40 wide
        // at ax=100 gives x0=74 and x1=126. The body ends pointerHeight above ay.
        int x0 = ax - (maxNameWidth / 2 + imageOffset);
        int x1 = x0 + maxNameWidth + padding * 2;
        int y0 = ay - (pointerHeight + padding * 2 + maxNameHeight);
        int y1 = ay - pointerHeight;

        // frame - top
        g.setColor(-1);
        frameImage.setFrame(0);
        frameImage.setPosition(x0, y0);
        frameImage.paint(g); // top-left corner
        g.setColor(-1); // background
        // Backgrounds are filled before each contour line so the lines are drawn over the
        // translucent fill.
        fillGradientRows(g, x0 + border, y0, maxNameWidth, border);
        g.setColor(0xFF000000); // top contour line
        g.drawLine(x0 + border, y0, x1 - border, y0);
        frameImage.setFrame(1); // top-right corner
        frameImage.setPosition(x1 - border, y0);
        frameImage.paint(g);

        // contents - names
        g.setColor(-1);
        fillGradientRows(g, x0, y0 + border, border, maxNameHeight);
        g.setColor(0xFF000000); // left static border
        g.drawLine(x0, y0 + border, x0, y0 + border + maxNameHeight);
        g.setColor(-1); // background
        fillGradientRows(g, x0 + border, y0 + border, maxNameWidth, maxNameHeight);
        g.setFont(font);
        g.setColor(0xFF000000);
        for (int i = 0, py = y0 + border; i < lineCount; i++) {
            // Centers each line within the widest one.
            int xOffset = (maxNameWidth - font.stringWidth(names[i])) / 2;
            g.drawString(names[i], x0 + border + xOffset, py, Graphics.TOP | Graphics.LEFT);
            py += font.getHeight();
        }
        g.setColor(-1);
        fillGradientRows(g, x1 - border, y0 + border, border, maxNameHeight);
        g.setColor(0xFF000000); // right static border
        g.drawLine(x1 - 1, y0 + border, x1 - 1, y1 - border);

        // frame - bottom
        frameImage.setFrame(2); // bottom-left border
        frameImage.setPosition(x0, y1 - border);
        frameImage.paint(g);
        g.setColor(-1);
        fillGradientRows(g, x0 + border, y1 - border, maxNameWidth, 5);
        g.setColor(0xFF000000); // bottom contour line
        // The bottom contour is drawn in two pieces from the outer corners inward, leaving a gap
        // about pointerWidth wide in the middle where the pointer image joins.
        g.drawLine(x0 + border, y1 - 1, x0 + border + maxNameWidth / 2 - pointerWidth / 2, y1 - 1);
        g.drawLine(x1 - border, y1 - 1, x1 - border - (maxNameWidth / 2 - pointerWidth / 2), y1 - 1);
        frameImage.setFrame(3); // bottom-right border
        frameImage.setPosition(x1 - border, y1 - border);
        frameImage.paint(g);
        // Anchored at its bottom-left corner, so the pointer tip ends just above ay and its left
        // edge is half its width left of ax.
        g.drawImage(pointerImage, ax - pointerWidth / 2, ay - 1, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Stamps the same shadowRow once per row for height rows, with alpha blending on, so each row
     * has the same color. drawBalloon must fill shadowRow first, and width must not exceed its
     * length.
     */
    private void fillGradientRows(MidpGfx g, int x, int y, int width, int height) {
        for (int i = 0; i < height; i++) {
            g.drawRgb(shadowRow, 0, shadowRow.length, x, y + i, width, 1, true);
        }
    }
}
