/*
 * Static drawing helpers for menu screens, together with the layout metrics they share.
 * Backgrounds, raised and sunken boxes, scroll bar segments, banded grid rows, sprite arrows,
 * wrapped text and vertical gradients all take their colors from MenuColors, either a theme slot
 * or a fixed named shade, so they follow the active theme on each call. The metrics are computed
 * lazily from the device display height and optional integer properties read through AppConfig.
 * They are then cached in static fields where 0 means not yet computed, and class initialisation
 * already starts that chain through the padding value.
 */
package com.garmin.obn.client.ui;

import java.util.Enumeration;
import java.util.Vector;

import com.garmin.obn.client.sys.AppConfig;

import unnamed.DeviceInfo;
import unnamed.FixedMath;
import unnamed.FontUtil;
import unnamed.Graphics2;
import unnamed.SpriteWrapper;
import unnamed.TextMetrics;
import unnamed.TextWrapper;

public final class MenuDrawing {
    /**
     * Static caches and constants; the fields left at 0 are filled on first use by their getters.
     */
    private static int margin;
    private static int padding;
    private static int screenHeight;
    private static int menuFontMaxHeight;
    private static int menuItemHeight;
    private static int lineHeight;
    private static int borderWidth;
    private static int marginWidth;
    private static int itemSpacing;
    /**
     * Read only by getItemSpacing; it is separate from the margin factor that getMenuMarginFactor
     * caches in marginWidth.
     */
    private static int menuMarginFactor = 2;

    static {
        margin = 2;
        // Calling getScreenHeight here runs getMenuItemCount and reads AppConfig during class
        // initialisation; with a 320-pixel display and the default count 7 the row height is 45
        // and padding becomes 2 + 4 = 6.
        padding = 2 + getScreenHeight() / 10;
        borderWidth = 1;
        itemSpacing = 1;
    }

    /**
     * Fills the whole screen, as sized by ScreenManager, with theme slot 1.
     */
    public static void fillBackground(Graphics2 g) {
        g.setColor(MenuColors.getThemeColor(1));
        g.fillRect(0, 0, ScreenManager.getScreenWidth(), ScreenManager.getScreenHeight());
    }

    public static void fillBackgroundColor(Graphics2 g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, ScreenManager.getScreenWidth(), ScreenManager.getScreenHeight());
    }

    /**
     * Type 2 draws a sunken box in the background color and type 1 a raised frame filled with slot
     * 12. Type 0 draws the raised frame with a sunken box inset 2 pixels on every side, so a 20 by
     * 10 box gets a 16 by 6 inner box. Any other type draws nothing.
     */
    public static void drawStyledBox(Graphics2 g, int x, int y, int w, int h, byte type) {
        switch (type) {
            case 2: {
                drawInsetBox(g, x, y, w, h);
                break;
            }
            case 1: {
                drawFrame(g, x, y, w, h, MenuColors.getThemeColor(12));
                break;
            }
            case 0: {
                drawFrame(g, x, y, w, h, MenuColors.getThemeColor(12));
                drawInsetBox(g, x + 2, y + 2, w - 4, h - 4);
                break;
            }
        }
    }

    /**
     * Same shapes as drawStyledBox with the caller's fill color, except that in type 0 only the
     * outer frame takes fillColor and the inner box stays theme slot 1.
     */
    public static void drawStyledBoxWidth(Graphics2 g, int x, int y, int w, int h, int fillColor, byte type) {
        switch (type) {
            case 2: {
                drawInsetFrame(g, x, y, w, h, fillColor);
                break;
            }
            case 1: {
                drawFrame(g, x, y, w, h, fillColor);
                break;
            }
            case 0: {
                drawFrame(g, x, y, w, h, fillColor);
                drawInsetBox(g, x + 2, y + 2, w - 4, h - 4);
                break;
            }
        }
    }

    /**
     * style picks seven shades, and every value other than 2 to 5 falls to the gray default. The
     * bar is a body fill plus two shortened top lines and four bottom lines whose end insets round
     * the corners.
     */
    public static void drawScrollBar(Graphics2 g, int x, int y, int width, int height, int style, boolean selected) {
        int right = x + width - 1;
        int bright;
        int light;
        int mid;
        int darker;
        int darkest;
        int deepest;
        int softest;
        switch (style) {
            default: {
                bright = MenuColors.mediumGray;
                light = MenuColors.softGray;
                mid = MenuColors.faintGray;
                darker = MenuColors.silverGray;
                darkest = MenuColors.ashGray;
                deepest = MenuColors.dimGray;
                softest = MenuColors.darkGray;
                break;
            }
            case 2: {
                bright = MenuColors.highlightColor;
                light = MenuColors.brightAmber;
                mid = MenuColors.warmAmber;
                darker = MenuColors.orangeColor;
                darkest = MenuColors.deepOrange;
                deepest = MenuColors.burntOrange;
                softest = MenuColors.darkAmber;
                break;
            }
            case 3: {
                bright = MenuColors.greenBright;
                light = MenuColors.snowColor;
                mid = MenuColors.paleGreen;
                darker = MenuColors.leafGreen;
                darkest = MenuColors.forestGreen;
                deepest = MenuColors.mossGreen;
                softest = MenuColors.pineGreen;
                break;
            }
            case 4: {
                bright = MenuColors.lightSilver;
                light = MenuColors.whiteColor;
                mid = MenuColors.pearlGray;
                darker = MenuColors.silverTone;
                darkest = MenuColors.stoneGray;
                deepest = MenuColors.slateGray;
                softest = MenuColors.charcoal;
                break;
            }
            case 5: {
                bright = MenuColors.orangeTint;
                light = MenuColors.pureWhite;
                mid = MenuColors.honeyColor;
                darker = MenuColors.copperColor;
                darkest = MenuColors.rustColor;
                deepest = MenuColors.ochreColor;
                softest = MenuColors.umberColor;
                break;
            }
        }
        g.setColor(bright);
        // The body covers rows y+2 to y+height-5, and the first bottom line then overwrites its
        // last row. For height 10 the body spans y+2 to y+5, the edges are y, y+1 and y+5 to y+8,
        // and row y+9 is left untouched.
        g.fillRect(x, y + 2, width, height - 6);
        g.setColor(light);
        g.drawLine(x + 2, y, right - 2, y);
        g.setColor(mid);
        g.drawLine(x + 1, y + 1, right - 1, y + 1);
        g.setColor(darker);
        g.drawLine(x, y + height - 5, right, y + height - 5);
        g.setColor(darkest);
        g.drawLine(x, y + height - 4, right, y + height - 4);
        g.setColor(deepest);
        g.drawLine(x + 1, y + height - 3, right - 1, y + height - 3);
        g.setColor(softest);
        g.drawLine(x + 2, y + height - 2, right - 2, y + height - 2);
    }

    // x2 is the absolute right end of every line, not a width
    public static void drawGrid(Graphics2 g, int x, int y, int x2, int h) {
        // Draws h+1 rows, y to y+h inclusive. The top band is three rows of slot 26 and one each
        // of 27, 28 and 29, slot 25 fills rows 6 to h-6, and the bottom band mirrors the top. For
        // h 20 that is rows 0-5, 6-14 and 15-20. When h is below 11 the bands overlap and the
        // bottom rows overwrite the top ones.
        g.setColor(MenuColors.getThemeColor(26));
        g.drawLine(x, y, x2, y);
        g.setColor(MenuColors.getThemeColor(26));
        g.drawLine(x, y + 1, x2, y + 1);
        g.setColor(MenuColors.getThemeColor(26));
        g.drawLine(x, y + 2, x2, y + 2);
        g.setColor(MenuColors.getThemeColor(27));
        g.drawLine(x, y + 3, x2, y + 3);
        g.setColor(MenuColors.getThemeColor(28));
        g.drawLine(x, y + 4, x2, y + 4);
        g.setColor(MenuColors.getThemeColor(29));
        g.drawLine(x, y + 5, x2, y + 5);
        g.setColor(MenuColors.getThemeColor(25));
        for (int i = 6; i < h - 5; ++i) {
            g.drawLine(x, y + i, x2, y + i);
        }
        g.setColor(MenuColors.getThemeColor(29));
        g.drawLine(x, y + h - 5, x2, y + h - 5);
        g.setColor(MenuColors.getThemeColor(28));
        g.drawLine(x, y + h - 4, x2, y + h - 4);
        g.setColor(MenuColors.getThemeColor(27));
        g.drawLine(x, y + h - 3, x2, y + h - 3);
        g.setColor(MenuColors.getThemeColor(26));
        g.drawLine(x, y + h - 2, x2, y + h - 2);
        g.setColor(MenuColors.getThemeColor(26));
        g.drawLine(x, y + h - 1, x2, y + h - 1);
        g.setColor(MenuColors.getThemeColor(26));
        g.drawLine(x, y + h, x2, y + h);
    }

    /**
     * Raised frame: slot 13 on the top and left edges, slot 14 on the right and bottom, all drawn
     * inside the w by h rectangle.
     */
    private static void drawFrame(Graphics2 g, int x, int y, int w, int h, int fillColor) {
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        g.setColor(MenuColors.getThemeColor(13));
        g.drawLine(x, y, x, y + h - 1);
        g.drawLine(x, y, x + w - 1, y);
        g.setColor(MenuColors.getThemeColor(14));
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }

    /**
     * When both flags are set only the down arrow is drawn; with neither set nothing is drawn.
     */
    public static void drawIndicator(Graphics2 g, int x, int y, boolean showDown, boolean showUp, boolean highlighted) {
        if (showDown) {
            drawDownArrow(g, x, y, highlighted);
        } else if (showUp) {
            drawUpArrow(g, x, y, highlighted);
        }
    }

    /**
     * Component 1011 is used when highlighted and 1012 otherwise; frame 0 of that sprite is the up
     * arrow and frame 1 the down arrow, and each call makes a new SpriteFrame.
     */
    public static final void drawUpArrow(Graphics2 g, int x, int y, boolean highlighted) {
        SpriteWrapper arrows = highlighted ? UiFactory.getComponent(1011) : UiFactory.getComponent(1012);
        new SpriteFrame(arrows, 0).paint(g, x, y);
    }

    public static final void drawDownArrow(Graphics2 g, int x, int y, boolean highlighted) {
        SpriteWrapper arrows = highlighted ? UiFactory.getComponent(1011) : UiFactory.getComponent(1012);
        new SpriteFrame(arrows, 1).paint(g, x, y);
    }

    /**
     * The horizontal pair uses components 1009 and 1010 the same way, frame 0 for left and frame 1
     * for right.
     */
    public static final void drawLeftArrow(Graphics2 g, int x, int y, boolean highlighted) {
        SpriteWrapper arrows = highlighted ? UiFactory.getComponent(1009) : UiFactory.getComponent(1010);
        new SpriteFrame(arrows, 0).paint(g, x, y);
    }

    public static final void drawRightArrow(Graphics2 g, int x, int y, boolean highlighted) {
        SpriteWrapper arrows = highlighted ? UiFactory.getComponent(1009) : UiFactory.getComponent(1010);
        new SpriteFrame(arrows, 1).paint(g, x, y);
    }

    /**
     * Sunken box filled with theme slot 1.
     */
    private static void drawInsetBox(Graphics2 g, int x, int y, int w, int h) {
        drawInsetFrame(g, x, y, w, h, MenuColors.getThemeColor(1));
    }

    /**
     * Mirror of drawFrame: slot 14 on the top and left, slot 13 on the bottom and right.
     */
    private static void drawInsetFrame(Graphics2 g, int x, int y, int w, int h, int fillColor) {
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        g.setColor(MenuColors.getThemeColor(14));
        g.drawLine(x, y, x, y + h - 1);
        g.drawLine(x, y, x + w - 1, y);
        g.setColor(MenuColors.getThemeColor(13));
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }

    /**
     * Splits h evenly into maxLines slots, so maxLines must be at least 1. It picks a font for
     * that slot height and centres each line in its slot with half the spare height plus one
     * pixel. It returns the y below the last line drawn for wrapped text, but y itself when
     * maxLines is 1.
     */
    public static int drawWrappedText(Graphics2 g, String text, int x, int y, int w, int h, int maxLines, int fontHeight, int alignment) {
        int totalLineHeight = h / maxLines;
        TextMetrics font = FontUtil.getFontForHeight(totalLineHeight, fontHeight);
        g.setFont(font);
        int baseY = y;
        int slack = totalLineHeight - font.getHeight();
        int textOffset = (slack >> 1) + 1;
        int oldColor = g.getColor();
        // The clip limits drawing to columns x to x+w-1 over the full screen height; afterwards it
        // is reset to the whole screen, not to the caller's earlier clip, and the color read
        // before is set again.
        g.setClip(x, 0, w, ScreenManager.getScreenHeight());
        g.setColor(oldColor);
        int textX;
        int anchor;
        // flag 4 keeps the text at the left edge, otherwise it is centred
        if ((alignment & 4) == 4) {
            textX = x;
            anchor = 20;
        } else {
            textX = x + w / 2;
            anchor = 17;
        }
        if (maxLines > 1) {
            // When the text wraps to fewer lines than maxLines, the block moves down to centre it.
            // For example, h 40 and maxLines 2 give 20-pixel slots, and a single line shifts baseY
            // by (40 - 20) / 2 = 10. Lines beyond maxLines are not drawn.
            Vector<String> lines = TextWrapper.wrapText(text, font, w);
            if (lines.size() < maxLines) {
                baseY += (h - totalLineHeight * lines.size()) / 2;
            }
            Enumeration<String> e = lines.elements();
            int rows = 0;
            while (rows < maxLines && e.hasMoreElements()) {
                g.drawString(e.nextElement(), textX, baseY + textOffset, anchor);
                baseY += totalLineHeight;
                ++rows;
            }
        } else {
            g.drawString(text, textX, baseY + textOffset, anchor);
        }
        g.setClip(0, 0, ScreenManager.getScreenWidth(), ScreenManager.getScreenHeight());
        return baseY;
    }

    /**
     * Draws one line with its top-left at x, y in the given font, puts back the previous font and
     * returns y advanced by the font height.
     */
    public static int drawTextLine(Graphics2 g, String str, TextMetrics font, int x, int y) {
        TextMetrics oldFont = g.getFont();
        g.setFont(font);
        g.drawString(str, x, y, 20);
        g.setFont(oldFont);
        y += font.getHeight();
        return y;
    }

    /**
     * Wraps str to width and draws each line in theme slot 8; an empty wrap result still advances
     * y by one line. The font is restored afterwards, but the color is left at slot 8.
     */
    public static int drawTextLines(Graphics2 g, String str, TextMetrics font, int width, int x, int y) {
        Vector<String> lines = TextWrapper.wrapText(str, font, width);
        Enumeration<String> e = lines.elements();
        TextMetrics oldFont = g.getFont();
        g.setFont(font);
        g.setColor(MenuColors.getThemeColor(8));
        if (e.hasMoreElements()) {
            while (e.hasMoreElements()) {
                g.drawString(e.nextElement(), x, y, 20);
                y += font.getHeight();
            }
        } else {
            y += font.getHeight();
        }
        g.setFont(oldFont);
        return y;
    }

    public static int getMargin() {
        return margin;
    }

    public static int getPadding() {
        return padding;
    }

    /**
     * The default is the row height minus twice the sum of border width and line height, since +
     * binds before <<; with row height 45 and line height 5 that is 45 - (1 + 5) * 2 = 33. A
     * parsable property replaces it, and any exception while reading or parsing keeps the default.
     * A property value of 0 leaves the cache unset, so it is recomputed on the next call.
     */
    public static int getMenuFontMaxHeight() {
        if (menuFontMaxHeight == 0) {
            menuFontMaxHeight = MenuDrawing.getScreenHeight() - (borderWidth + MenuDrawing.getLineHeight() << 1);
            try {
                menuFontMaxHeight = Integer.parseInt(AppConfig.getProperty(CdpKeys.menuFontMaxHeight));
            }
            catch (Exception exception) {
                // keep the computed default
            }
        }
        return menuFontMaxHeight;
    }

    /**
     * Display height divided by the configured menu item count, which is the height of one row:
     * 320 pixels and 7 items give 45. The count must not be 0.
     */
    public static int getScreenHeight() {
        if (screenHeight == 0) {
            screenHeight = DeviceInfo.getInstance().getDisplayHeight() / MenuDrawing.getMenuItemCount();
        }
        return screenHeight;
    }

    /**
     * Row height divided by the margin factor, 45 / 8 = 5 with the defaults, truncated by integer
     * division.
     */
    public static int getLineHeight() {
        if (lineHeight == 0) {
            lineHeight = MenuDrawing.getScreenHeight() / MenuDrawing.getMenuMarginFactor();
        }
        return lineHeight;
    }

    /**
     * itemSpacing plus twice borderWidth, 1 + 2 = 3.
     */
    public static int getItemBlockSize() {
        return itemSpacing + (borderWidth << 1);
    }

    /**
     * Returns itemSpacing, which is 1.
     */
    public static int getBorderWidth() {
        return itemSpacing;
    }

    /**
     * Returns borderWidth, which is 1.
     */
    public static int getMarginWidth() {
        return borderWidth;
    }

    /**
     * Returns menuMarginFactor, 2, not the value from getMenuMarginFactor.
     */
    public static int getItemSpacing() {
        return menuMarginFactor;
    }

    /**
     * Cached in menuItemHeight; the default is 7, replaced by the menuItemCount property when it
     * parses as an integer.
     */
    private static int getMenuItemCount() {
        if (menuItemHeight == 0) {
            menuItemHeight = 7;
            try {
                menuItemHeight = Integer.parseInt(AppConfig.getProperty(CdpKeys.menuItemCount));
            }
            catch (Exception exception) {
                // keep the default
            }
        }
        return menuItemHeight;
    }

    /**
     * Cached in marginWidth; the default is 8, replaced by the menuMarginFactor property when it
     * parses.
     */
    private static int getMenuMarginFactor() {
        if (marginWidth == 0) {
            marginWidth = 8;
            try {
                marginWidth = Integer.parseInt(AppConfig.getProperty(CdpKeys.menuMarginFactor));
            }
            catch (Exception exception) {
                // keep the default
            }
        }
        return marginWidth;
    }

    // blends from color2 towards color1 line by line; the blend factor is 16.16 fixed point
    public static void drawGradient(Graphics2 g, int x, int y, int width, int height, int color1, int color2) {
        // endY and xEnd are inclusive, so exactly height lines of width pixels are drawn.
        int endY = y + height - 1;
        int startY = y;
        int xEnd = x + width - 1;
        int xStart = x;
        int factorEnd = 65535;
        int factorStart = 65535;
        // Per-line decrement of the blend factor, about one height-th of its 65535 start, so the
        // factor falls toward 0 by the last line.
        int rateY = FixedMath.divideFixed(factorStart, height << 16);
        int y1 = startY;
        while (y1 <= endY) {
            g.setColor(FontUtil.blendColor(color2, color1, factorEnd));
            g.drawLine(xStart, y1, xEnd, y1);
            // The check keeps the factor from going below 0 when less than one step remains.
            if (rateY <= factorEnd) {
                factorEnd -= rateY;
            }
            ++y1;
        }
    }
}
