/*
 * Static drawing helpers for menu pages, covering screen fills, bevelled and inset boxes,
 * multi-band shaded frames, stripe bands, checkmark and arrow sprites, wrapped or single text and
 * vertical gradients. Layout metrics are computed lazily and cached in static fields, where 0
 * means "not yet computed". The item count (default 7) and the margin factor (default 8) come from
 * system properties. The unit is the current system page height divided by the item count, the
 * margin is the unit divided by the factor, and the menu width is derived from both. The static
 * initializer calls getScreenUnitWidth, so a current system page must already exist when this
 * class is first used. setScreenWidth recomputes the unit, margin and menu width from a given
 * width.
 */
package com.garmin.obn.client.menu;

import java.util.Enumeration;
import java.util.Vector;

import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.gfx.MidpSprite;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.syspage.SystemPageHolder;

import unnamed.Fixed16Math;
import unnamed.TextWrap;
import javax.microedition.lcdui.Graphics;

public final class PageDrawing {
    /**
     * Divisor that turns the unit into the menu margin; 0 until first read.
     */
    private static int marginFactor;
    /**
     * Number of rows the page height is divided into; 0 until first read.
     */
    private static int menuItemCount;
    /**
     * Page height (or the width given to setScreenWidth) divided by menuItemCount, e.g. 280 / 7 =
     * 40.
     */
    private static int screenUnitWidth;
    /**
     * Unit divided by marginFactor, e.g. 40 / 8 = 5.
     */
    private static int menuMargin;
    private static int columnCount;
    private static int borderWidth;
    /**
     * Set once at class initialization to 2 plus a tenth of the unit, and not updated by
     * setScreenWidth.
     */
    private static int innerBorderWidth;
    private static int menuWidth;
    private static int lineWidth;
    private static int frameWidth;

    /**
     * Both scales default to 1.0, and if either property fails to parse, both fall back to 1.0.
     */
    public static final double singleLineScale;
    public static final double doubleLineScale;

    public static void fillScreen(final MidpGfx gfx) {
        gfx.setColor(ThemePalette.colorAt(1));
        gfx.fillRect(0, 0, PageManager.getScreenWidth(), PageManager.getScreenHeight());
    }

    public static void fillScreenWithColor(final MidpGfx gfx, final int color) {
        gfx.setColor(color);
        gfx.fillRect(0, 0, PageManager.getScreenWidth(), PageManager.getScreenHeight());
    }

    /**
     * Style 1 draws a raised box in theme color 12, style 0 draws that box with an inset box 2
     * pixels inside it, style 2 draws only the inset box, and any other style draws nothing.
     */
    public static void drawFrameStyled(final MidpGfx gfx, final int x, final int y, final int width, final int height, final byte style) {
        switch (style) {
            case 1: {
                drawBox(gfx, x, y, width, height, ThemePalette.colorAt(12));
                return;
            }
            case 0: {
                drawBox(gfx, x, y, width, height, ThemePalette.colorAt(12));
                drawInsetBox(gfx, x + 2, y + 2, width - 4, height - 4);
                return;
            }
            case 2: {
                drawInsetBox(gfx, x, y, width, height);
                break;
            }
        }
    }

    /**
     * Same as drawFrameStyled but with the caller's color; in style 0 the inner inset box still
     * uses theme color 1, not the given color.
     */
    public static void drawFrameStyledWithColor(final MidpGfx gfx, final int x, final int y, final int width, final int height, final int color, final byte style) {
        switch (style) {
            case 1: {
                drawBox(gfx, x, y, width, height, color);
                return;
            }
            case 0: {
                drawBox(gfx, x, y, width, height, color);
                drawInsetBox(gfx, x + 2, y + 2, width - 4, height - 4);
                return;
            }
            case 2: {
                drawInsetBoxWithColor(gfx, x, y, width, height, color);
                break;
            }
        }
    }

    /**
     * Schemes 3, 4 and 5 use fixed named palette colors, scheme 2 uses theme slots 55 to 61 and
     * any other value uses slots 48 to 54. The fill covers rows y+2 to y+height-5, two lines form
     * the top edge, indented 2 and 1 pixels to trim the corners, and four lines at height-5 to
     * height-2 form the bottom. For height 20 the fill covers rows 2 to 15 and the bottom lines
     * sit on rows 15 to 18, so row 19 is left untouched.
     */
    public static void drawShadedFrame(final MidpGfx gfx, final int x, final int y, final int width, final int height, final int colorScheme, final boolean flag) {
        final int right = x + width - 1;
        int fillColor;
        int topEdgeColor;
        int topInnerColor;
        int bottomHighlightColor;
        int bottomShadowColor;
        int bottomInnerColor;
        int bottomEdgeColor;
        switch (colorScheme) {
            case 5: {
                fillColor = ThemePalette.amberAccent;
                topEdgeColor = ThemePalette.frostWhite;
                topInnerColor = ThemePalette.goldLight;
                bottomHighlightColor = ThemePalette.goldDeep;
                bottomShadowColor = ThemePalette.goldMid;
                bottomInnerColor = ThemePalette.goldDark;
                bottomEdgeColor = ThemePalette.bronze;
                break;
            }
            case 4: {
                fillColor = ThemePalette.silverLight;
                topEdgeColor = ThemePalette.snowWhite;
                topInnerColor = ThemePalette.paleGray;
                bottomHighlightColor = ThemePalette.silverMid;
                bottomShadowColor = ThemePalette.silverDark;
                bottomInnerColor = ThemePalette.silverShade;
                bottomEdgeColor = ThemePalette.slateGray;
                break;
            }
            case 3: {
                fillColor = ThemePalette.limeBright;
                topEdgeColor = ThemePalette.pureWhite;
                topInnerColor = ThemePalette.limePale;
                bottomHighlightColor = ThemePalette.greenBright;
                bottomShadowColor = ThemePalette.greenMid;
                bottomInnerColor = ThemePalette.greenDeep;
                bottomEdgeColor = ThemePalette.greenDarkest;
                break;
            }
            case 2: {
                fillColor = ThemePalette.colorAt(55);
                topEdgeColor = ThemePalette.colorAt(56);
                topInnerColor = ThemePalette.colorAt(57);
                bottomHighlightColor = ThemePalette.colorAt(58);
                bottomShadowColor = ThemePalette.colorAt(59);
                bottomInnerColor = ThemePalette.colorAt(60);
                bottomEdgeColor = ThemePalette.colorAt(61);
                break;
            }
            default: {
                fillColor = ThemePalette.colorAt(48);
                topEdgeColor = ThemePalette.colorAt(49);
                topInnerColor = ThemePalette.colorAt(50);
                bottomHighlightColor = ThemePalette.colorAt(51);
                bottomShadowColor = ThemePalette.colorAt(52);
                bottomInnerColor = ThemePalette.colorAt(53);
                bottomEdgeColor = ThemePalette.colorAt(54);
                break;
            }
        }
        gfx.setColor(fillColor);
        gfx.fillRect(x, y + 2, width, height - 6);
        gfx.setColor(topEdgeColor);
        gfx.drawLine(x + 2, y, right - 2, y);
        gfx.setColor(topInnerColor);
        gfx.drawLine(x + 1, y + 1, right - 1, y + 1);
        gfx.setColor(bottomHighlightColor);
        gfx.drawLine(x, y + height - 5, right, y + height - 5);
        gfx.setColor(bottomShadowColor);
        gfx.drawLine(x, y + height - 4, right, y + height - 4);
        gfx.setColor(bottomInnerColor);
        gfx.drawLine(x + 1, y + height - 3, right - 1, y + height - 3);
        gfx.setColor(bottomEdgeColor);
        gfx.drawLine(x + 2, y + height - 2, right - 2, y + height - 2);
    }

    /**
     * Draws a six-row color ramp at the top (26, 26, 26, 27, 28, 29) and its mirror at the bottom,
     * filling the rows between with color 25. The loop's last row, height-6, is then overwritten
     * by the bottom ramp: for height 20 the fill covers rows 6 to 13. Below a height of 12 the two
     * ramps overlap, and the bottom one wins.
     */
    public static void drawHorizontalStripes(final MidpGfx gfx, final int x1, final int y, final int x2, final int height) {
        gfx.setColor(ThemePalette.colorAt(26));
        gfx.drawLine(x1, y, x2, y);
        gfx.setColor(ThemePalette.colorAt(26));
        gfx.drawLine(x1, y + 1, x2, y + 1);
        gfx.setColor(ThemePalette.colorAt(26));
        gfx.drawLine(x1, y + 2, x2, y + 2);
        gfx.setColor(ThemePalette.colorAt(27));
        gfx.drawLine(x1, y + 3, x2, y + 3);
        gfx.setColor(ThemePalette.colorAt(28));
        gfx.drawLine(x1, y + 4, x2, y + 4);
        gfx.setColor(ThemePalette.colorAt(29));
        gfx.drawLine(x1, y + 5, x2, y + 5);
        gfx.setColor(ThemePalette.colorAt(25));
        for (int i = 6; i < height - 5; ++i) {
            gfx.drawLine(x1, y + i, x2, y + i);
        }
        gfx.setColor(ThemePalette.colorAt(29));
        gfx.drawLine(x1, y + height - 6, x2, y + height - 6);
        gfx.setColor(ThemePalette.colorAt(28));
        gfx.drawLine(x1, y + height - 5, x2, y + height - 5);
        gfx.setColor(ThemePalette.colorAt(27));
        gfx.drawLine(x1, y + height - 4, x2, y + height - 4);
        gfx.setColor(ThemePalette.colorAt(26));
        gfx.drawLine(x1, y + height - 3, x2, y + height - 3);
        gfx.setColor(ThemePalette.colorAt(26));
        gfx.drawLine(x1, y + height - 2, x2, y + height - 2);
        gfx.setColor(ThemePalette.colorAt(26));
        gfx.drawLine(x1, y + height - 1, x2, y + height - 1);
    }

    /**
     * Raised bevel: the top and left edges use theme color 13 and the right and bottom edges use
     * color 14; drawInsetBoxWithColor swaps the two for the sunken look.
     */
    private static void drawBox(final MidpGfx gfx, final int x, final int y, final int width, final int height, final int color) {
        gfx.setColor(color);
        gfx.fillRect(x, y, width, height);
        gfx.setColor(ThemePalette.colorAt(13));
        gfx.drawLine(x, y, x, y + height - 1);
        gfx.drawLine(x, y, x + width - 1, y);
        gfx.setColor(ThemePalette.colorAt(14));
        gfx.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
        gfx.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    }

    /**
     * useAlt takes precedence and draws sprite frame 1 whatever show is; otherwise frame 0 is
     * drawn only when show is true.
     */
    public static void drawSelectionIndicator(final MidpGfx gfx, final int x, final int y, final boolean useAlt, final boolean show, final boolean active) {
        if (useAlt) {
            drawCheckmarkAlt(gfx, x, y, active);
        }
        else if (show) {
            drawCheckmark(gfx, x, y, active);
        }
    }

    /**
     * Sprite 1011 is used when active and 1012 otherwise, drawing frame 0; drawCheckmarkAlt draws
     * frame 1 of the same sprites.
     */
    public static final void drawCheckmark(final MidpGfx gfx, final int x, final int y, final boolean active) {
        MidpSprite sprite;
        if (active) {
            sprite = CdpProvider.getImage(1011);
        }
        else {
            sprite = CdpProvider.getImage(1012);
        }
        final SpriteFrame spriteFrame = new SpriteFrame(sprite, 0);
        spriteFrame.drawFrame(gfx, x, y);
    }

    public static final void drawCheckmarkAlt(final MidpGfx gfx, final int x, final int y, final boolean active) {
        MidpSprite sprite;
        if (active) {
            sprite = CdpProvider.getImage(1011);
        }
        else {
            sprite = CdpProvider.getImage(1012);
        }
        final SpriteFrame spriteFrame = new SpriteFrame(sprite, 1);
        spriteFrame.drawFrame(gfx, x, y);
    }

    /**
     * Sprite 1009 is used when active and 1010 otherwise, with frame 0 here and frame 1 in
     * drawArrowAlt.
     */
    public static final void drawArrow(final MidpGfx gfx, final int x, final int y, final boolean active) {
        MidpSprite sprite;
        if (active) {
            sprite = CdpProvider.getImage(1009);
        }
        else {
            sprite = CdpProvider.getImage(1010);
        }
        final SpriteFrame spriteFrame = new SpriteFrame(sprite, 0);
        spriteFrame.drawFrame(gfx, x, y);
    }

    public static final void drawArrowAlt(final MidpGfx gfx, final int x, final int y, final boolean active) {
        MidpSprite sprite;
        if (active) {
            sprite = CdpProvider.getImage(1009);
        }
        else {
            sprite = CdpProvider.getImage(1010);
        }
        final SpriteFrame spriteFrame = new SpriteFrame(sprite, 1);
        spriteFrame.drawFrame(gfx, x, y);
    }

    /**
     * Fills with theme color 1, the same background that fillScreen and the menu rows use.
     */
    private static void drawInsetBox(final MidpGfx gfx, final int x, final int y, final int width, final int height) {
        drawInsetBoxWithColor(gfx, x, y, width, height, ThemePalette.colorAt(1));
    }

    private static void drawInsetBoxWithColor(final MidpGfx gfx, final int x, final int y, final int width, final int height, final int color) {
        gfx.setColor(color);
        gfx.fillRect(x, y, width, height);
        gfx.setColor(ThemePalette.colorAt(14));
        gfx.drawLine(x, y, x, y + height - 1);
        gfx.drawLine(x, y, x + width - 1, y);
        gfx.setColor(ThemePalette.colorAt(13));
        gfx.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
        gfx.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    }

    /**
     * Each line is height / maxLines high, so maxLines 0 throws ArithmeticException, and the font
     * is picked to fit that line height. A maxLines of 1 draws s unwrapped on one line and returns
     * the starting y. Otherwise, wrapped lines beyond maxLines are dropped, and the y below the
     * last drawn line is returned.
     */
    public static int drawWrappedText(final MidpGfx gfx, final String s, final int x, final int y, final int width, final int height, final int maxLines, final int fontStyle, final int alignFlags) {
        final int lineHeight;
        final GfxFont font = FontFactory.getFontForHeight(lineHeight = height / maxLines, fontStyle);
        gfx.setFont(font);
        int lineY = y;
        final int baselineOffset = (lineHeight - font.getHeight() >> 1) + 1;
        gfx.setColor(gfx.getColor());
        int textX;
        int anchor;
        // flag 4 selects left alignment, otherwise the text is centered
        if ((alignFlags & 4) == 4) {
            textX = x;
            anchor = 20;
        }
        else {
            textX = x + width / 2;
            anchor = 17;
        }
        if (maxLines > 1) {
            final Vector lines;
            if ((lines = TextWrap.wrapText(s, font, width)).size() < maxLines) {
                lineY += (height - lineHeight * lines.size()) / 2;
            }
            final Enumeration elements = lines.elements();
            for (int i = 0; i < maxLines && elements.hasMoreElements(); ++i) {
                gfx.drawString((String)elements.nextElement(), textX, lineY + baselineOffset, anchor);
                lineY += lineHeight;
            }
        }
        else {
            gfx.drawString(s, textX, lineY + baselineOffset, anchor);
        }
        return lineY;
    }

    /**
     * Draws top-left with the given font, restores the previous font, and returns y advanced by
     * one font height.
     */
    public static int drawTextLine(final MidpGfx gfx, final String s, final GfxFont font, final int x, int y) {
        final com.garmin.obn.client.gfx.GfxFont previousFont = gfx.getFont();
        gfx.setFont(font);
        gfx.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        gfx.setFont(previousFont);
        y += font.getHeight();
        return y;
    }

    /**
     * Always uses theme color 8, restores the previous font, and returns the y below the block;
     * text that wraps to no lines still advances y by one line height.
     */
    public static int drawTextBlock(final MidpGfx gfx, final String s, final GfxFont font, final int width, final int x, int y) {
        final Enumeration elements = TextWrap.wrapText(s, font, width).elements();
        final com.garmin.obn.client.gfx.GfxFont previousFont = gfx.getFont();
        gfx.setFont(font);
        gfx.setColor(ThemePalette.colorAt(8));
        if (elements.hasMoreElements()) {
            while (elements.hasMoreElements()) {
                gfx.drawString((String) elements.nextElement(), x, y, Graphics.TOP | Graphics.LEFT);
                y += font.getHeight();
            }
        }
        else {
            y += font.getHeight();
        }
        gfx.setFont(previousFont);
        return y;
    }

    /**
     * Draws one line per row from y to y+height-1, so a height of 0 or less draws nothing. The
     * blend weight starts at 65535 and drops by step on each row. The subtraction is skipped once
     * step exceeds the remaining weight, which keeps the weight from going below zero.
     */
    public static void drawGradientBar(final MidpGfx gfx, final int x, final int y, final int width, final int height, final int startColor, final int endColor) {
        final int bottom = y + height - 1;
        final int right = x + width - 1;
        int weight = 65535;
        final int step = Fixed16Math.divide(65535, height << 16);
        for (int i = y; i <= bottom; ++i) {
            gfx.setColor(FontFactory.blendColor(endColor, startColor, weight));
            gfx.drawLine(x, i, right, i);
            if (step <= weight) {
                weight -= step;
            }
        }
    }

    public static int getBorderWidth() {
        return PageDrawing.borderWidth;
    }

    public static int getInnerBorderWidth() {
        return PageDrawing.innerBorderWidth;
    }

    /**
     * On first use, the width is the unit minus twice (frameWidth + margin), since + binds tighter
     * than <<: unit 40, margin 5 and frame 1 give 40 - 12 = 28. A parseable property value then
     * replaces that result; any exception, such as a missing value, keeps the computed width. A
     * result of 0 is computed again on the next call.
     */
    public static int getMenuWidth() {
        if (PageDrawing.menuWidth == 0) {
            PageDrawing.menuWidth = getScreenUnitWidth() - (PageDrawing.frameWidth + getMenuMargin() << 1);
            try {
                PageDrawing.menuWidth = Integer.parseInt(SystemProperties.getValue(CdpSettings.menuFontMaxHeightKey));
            }
            catch (Exception ex) {}
        }
        return PageDrawing.menuWidth;
    }

    /**
     * The value is cached only while it is non-zero, so a page shorter than the item count is
     * divided again on every call.
     */
    public static int getScreenUnitWidth() {
        if (PageDrawing.screenUnitWidth == 0) {
            PageDrawing.screenUnitWidth = SystemPageHolder.getCurrentPage().getHeight() / getMenuItemCount();
        }
        return PageDrawing.screenUnitWidth;
    }

    /**
     * Unit 40 with factor 8 gives 5; a property factor of 0 makes this divide by zero.
     */
    public static int getMenuMargin() {
        if (PageDrawing.menuMargin == 0) {
            PageDrawing.menuMargin = getScreenUnitWidth() / getMarginFactor();
        }
        return PageDrawing.menuMargin;
    }

    /**
     * lineWidth plus a frame on each side: 1 + 2 * 1 = 3 with the values set at initialization.
     */
    public static int getOuterWidth() {
        return PageDrawing.lineWidth + (PageDrawing.frameWidth << 1);
    }

    public static int getLineWidth() {
        return PageDrawing.lineWidth;
    }

    public static int getFrameWidth() {
        return PageDrawing.frameWidth;
    }

    public static int getColumnCount() {
        return PageDrawing.columnCount;
    }

    /**
     * Overwrites the cached metrics directly: width 240 gives unit 34, margin 4 and menu width 34
     * - 10 = 24. Unlike getMenuWidth, it does not apply the property override for the menu width.
     */
    public static void setScreenWidth(final int width) {
        PageDrawing.screenUnitWidth = width / getMenuItemCount();
        PageDrawing.menuMargin = PageDrawing.screenUnitWidth / getMarginFactor();
        PageDrawing.menuWidth = PageDrawing.screenUnitWidth - (PageDrawing.frameWidth + PageDrawing.menuMargin << 1);
    }

    /**
     * Defaults to 7 when the property is missing or does not parse; a property value of 0 is kept,
     * and the unit computation then divides by zero.
     */
    private static int getMenuItemCount() {
        if (PageDrawing.menuItemCount == 0) {
            PageDrawing.menuItemCount = 7;
            try {
                PageDrawing.menuItemCount = Integer.parseInt(SystemProperties.getValue(CdpSettings.menuItemCountKey));
            }
            catch (Exception ex) {}
        }
        return PageDrawing.menuItemCount;
    }

    /**
     * Defaults to 8 when the property is missing or does not parse.
     */
    private static int getMarginFactor() {
        if (PageDrawing.marginFactor == 0) {
            PageDrawing.marginFactor = 8;
            try {
                PageDrawing.marginFactor = Integer.parseInt(SystemProperties.getValue(CdpSettings.menuMarginFactorKey));
            }
            catch (Exception ex) {}
        }
        return PageDrawing.marginFactor;
    }

    static {
        final String singleLineValue = SystemProperties.getValueOrDefault("Menu-Single-Line-Height-Scale-Factor", "1");
        final String doubleLineValue = SystemProperties.getValueOrDefault("Menu-Double-Line-Height-Scale-Factor", "1");
        double singleScale;
        double doubleScale;
        // Both values are parsed in one try block, so one bad value resets both to 1.0.
        try {
            singleScale = Double.parseDouble(singleLineValue);
            doubleScale = Double.parseDouble(doubleLineValue);
        }
        catch (NumberFormatException ex) {
            singleScale = 1.0;
            doubleScale = 1.0;
        }
        singleLineScale = singleScale;
        doubleLineScale = doubleScale;
        PageDrawing.borderWidth = 2;
        // This forces the unit to be computed during class initialization: a unit of 40 gives 2 +
        // 4 = 6.
        PageDrawing.innerBorderWidth = 2 + getScreenUnitWidth() / 10;
        PageDrawing.frameWidth = 1;
        PageDrawing.lineWidth = 1;
        PageDrawing.columnCount = 3;
    }
}
