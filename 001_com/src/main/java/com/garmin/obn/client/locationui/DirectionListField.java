package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.IntTriple;
import com.garmin.obn.client.ui.MenuColors;
import com.garmin.obn.client.ui.MenuDrawing;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.sys.AppConfig;

import unnamed.Bitmap;
import unnamed.FontUtil;
import unnamed.Graphics2;
import unnamed.ImageLoader;
import unnamed.Region;
import unnamed.TextMetrics;

/**
 * Single-column list whose rows show a title line, a second line and, when enabled, coordinate and
 * direction text. Non-highlighted rows are drawn once into per-row bitmaps and copied from them
 * until marked dirty.
 */
public final class DirectionListField
    extends ScrollList {

    private LocationDetailScreen owner;

    // Cached text metrics to avoid repeated lookups
    private TextMetrics textFont;
    private TextMetrics highlightFont;
    private TextMetrics directionFont;

    // Whether the direction and distance column is drawn
    private boolean useCardinalDirections;

    // Cached layout state
    private boolean landscapeMode;
    private int nwWidth;

    // Shared highlight background, created lazily and reused
    private static Bitmap sharedHighlightBackground;

    private boolean cacheDirty[];
    /**
     * Static, so every instance shares one cache. Like cacheDirty, rowNames and rowDetails, it is
     * indexed by screen row, not by item.
     */
    private static Bitmap imageCache[];

    private String rowNames[];
    private String rowDetails[];

    // Reused buffer for the name, latitude and longitude fields
    private String cachedFields[] = new String[3];  // name, lat, lon

    /**
     * Requests fields 0, 1 and 2, which land in cachedFields in that order and are read as name,
     * latitude and longitude.
     */
    private int fieldIndices[] = {0, 1, 2};

    // Theme state at the last paint; cached rows are invalidated when it changes
    private boolean lastUseCardinalDirections = true;

    public DirectionListField(
        int rows,
        int top,
        int width,
        int height,
        LocationDetailScreen owner) {
        super(0, top, width, height, 0, 0, owner);
        this.owner = owner;
        // Cache the cardinal directions setting to avoid repeated AppConfig lookups
        useCardinalDirections = AppConfig.getPropertyOrDefault("Use-Cardinal-Directions", "true").equalsIgnoreCase("true");
    }

    public final void layout(
        int left,
        int top,
        int width,
        int height,
        int columns,
        int rows) {
        this.x = left;
        this.y = top;
        this.width = width;
        this.height = height;
        this.columnCount = 1;

        // Cache mode to avoid repeated screen dimension lookups
        landscapeMode = ScreenManager.getScreenWidth() > ScreenManager.getScreenHeight();

        // Reset shared highlight background when layout changes
        sharedHighlightBackground = null;

        // Pre-calculate and cache row height and fonts
        TextMetrics titleFont = FontUtil.getFont(64, 1, 16);
        TextMetrics subHeadingFont = FontUtil.getFont(64, 0, 0);
        // Each row fits two text lines plus two line heights. For example, height 233 with fonts
        // 20 and 16 and line height 4 gives 233 / 44 = 5 rows of 46 pixels. Bottom is then top +
        // 229, leaving 3 pixels unused.
        this.rowCount = this.height / (titleFont.getHeight() + subHeadingFont.getHeight() + 2*MenuDrawing.getLineHeight());
        this.rowHeight = this.height / this.rowCount;

        // Cache font references for reuse
        textFont = titleFont;
        highlightFont = subHeadingFont;

        // Cache direction font
        directionFont = landscapeMode ? textFont : highlightFont;

        // Cache NW width to avoid repeated calculations
        nwWidth = directionFont.stringWidth("NW");

        // Set other fields
        this.right = left + width - 1;
        this.bottom = top + this.rowHeight * this.rowCount - 1;

        // Only create new image cache if size changed (preserve unchanged rows)
        DirectionListField tmp_cache = this;
        boolean needNewCache = true;
        // Old bitmaps are kept only if the row count matches and every existing bitmap has the new
        // height and width. Even then they only serve as drawing buffers, since every row is
        // marked dirty below.
        if (imageCache != null && imageCache.length == tmp_cache.rowCount) {
            // Check if row heights are still the same
            needNewCache = false;
            Bitmap cached_img = null;
            for (int i = 0; i < imageCache.length; i++) {
                if ((cached_img = imageCache[i]) != null
                    && (cached_img.getHeight() != tmp_cache.rowHeight
                        || cached_img.getWidth() != tmp_cache.width))
                {
                    needNewCache = true;
                    break;
                }
            }
        }

        if (needNewCache) {
            imageCache = new Bitmap[rowCount];
        }

        this.cacheDirty = new boolean[this.rowCount];
        this.rowNames = new String[rowCount];
        this.rowDetails = new String[rowCount];

        // Mark all rows as dirty so they'll be regenerated
        for (int i = 0; i < this.rowCount; i++) {
            this.cacheDirty[i] = true;
        }

        int hmargin =
            MenuDrawing.getMarginWidth() + MenuDrawing.getItemSpacing()
                + 3;
        scrollBarX = right - hmargin - 4;
        this.scrollBarBottom = this.bottom - (MenuDrawing.getItemSpacing() + 8);
        this.scrollBarTop = y + hmargin;
    }

    /**
     * A one-row scroll rotates the per-row arrays by one so cached rows follow their items, and
     * only the row left empty is redrawn. A larger jump dirties every row; an unchanged top row
     * changes nothing.
     */
    protected final void shiftRows(int srcTopRow, int dstTopRow) {
        if (srcTopRow == dstTopRow - 1) {
            // shifting down
            final DirectionListField tmpcache = this;
            int lastBmp = imageCache.length - 1;
            Bitmap firstImg = imageCache[lastBmp];

            for (int i = lastBmp; i > 0; i--) {
                imageCache[i] = imageCache[i - 1];
                tmpcache.cacheDirty[i] = tmpcache.cacheDirty[i - 1];

                tmpcache.rowDetails[i] = tmpcache.rowDetails[i - 1];
                tmpcache.rowNames[i] = tmpcache.rowNames[i - 1];
            }

            // The bitmap rotated out becomes the empty row's buffer. Its old image is ignored
            // because the row is dirty.
            imageCache[0] = firstImg;
            tmpcache.rowDetails[0] = null;
            tmpcache.rowNames[0] = null;
            tmpcache.cacheDirty[0] = true;

        } else if (srcTopRow == dstTopRow + 1) {
            // shifting up
            final DirectionListField tmpcache = this;
            int lastBmp = imageCache.length - 1;
            Bitmap firstImg = imageCache[0];

            for (int i = 0; i < lastBmp; i++) {
                imageCache[i] = imageCache[i + 1];
                tmpcache.cacheDirty[i] = tmpcache.cacheDirty[i + 1];

                tmpcache.rowDetails[i] = tmpcache.rowDetails[i + 1];
                tmpcache.rowNames[i] = tmpcache.rowNames[i + 1];
            }

            imageCache[lastBmp] = firstImg;
            tmpcache.rowDetails[lastBmp] = null;
            tmpcache.rowNames[lastBmp] = null;
            tmpcache.cacheDirty[lastBmp] = true;

        } else if (srcTopRow != dstTopRow) {
            invalidateRows();
        }
    }

    /**
     * Drops the bitmaps shared by every instance. onShow or layout allocates a new array before
     * rows are painted.
     */
    public static void clearCache() {
        imageCache = null;
        sharedHighlightBackground = null;
    }
    
    private void invalidateRows() {
        final int len = cacheDirty.length;
        for (int i = 0; i < len; i++) {
            cacheDirty[i] = true;

            // get these again too
            rowDetails[i] = null;
            rowNames[i] = null;
        }
    }

    public final void onShow() {
        // Ensure imageCache is allocated when showing
        if (imageCache == null) {
            imageCache = new Bitmap[rowCount];
        }
    }

    public final void onHide() {
        // Keeps the bitmaps but forces every row and its texts to be rebuilt on the next paint.
        invalidateRows();
    }

    public final void paint(Graphics2 g, boolean highlight) {
        // Check if the theme changed since the last paint
        boolean currentSetting = MenuColors.isDayTheme();
        // Checked before super.paint so rows painted in this pass already use the new theme
        // colors.
        if (lastUseCardinalDirections != currentSetting) {
            // Theme changed, invalidate all cached rows so they are regenerated
            invalidateRows();
            lastUseCardinalDirections = currentSetting;
        }

        super.paint(g, highlight);
    }

    protected final void paintRow(
        Graphics2 g,
        int item,
        int row,
        boolean isHighlight) {
        int rowY = y + row * rowHeight;

        // Early clipping check - skip painting if row is outside clip region
        if (!Region.intersects(x, rowY, width, rowHeight, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()))
            return;

        // Draw a clean cached row as is (20 = top-left anchor)
        if (imageCache[row] != null && !cacheDirty[row] && !isHighlight) {
            g.drawImage(imageCache[row], x, rowY, 20);
            return;
        }

        // define and initialize vars
        String nameStr = null;
        String latStr = null;
        String lonStr = null;
        String dirStr = null;
        IntTriple distance = null;

        // Reuse the field buffer
        for (int i = 0; i < cachedFields.length; i++)
            cachedFields[i] = null;
        owner.appendItemFields(cachedFields, fieldIndices, item);

        nameStr = cachedFields[0];
        latStr = cachedFields[1];
        lonStr = cachedFields[2];

        distance = new IntTriple();
        // dirStr is drawn as the title line and nameStr as the second line.
        dirStr = owner.getItemText(this, item, distance);

        // fall back to the default row when a field is missing
        if ((nameStr == null) || (nameStr.length() == 0)
            || (lonStr == null)
            || (lonStr.length() == 0)
            || (latStr == null)
            || (latStr.length() == 0)
            || (dirStr == null)
            || (dirStr.length() == 0))
        {
            super.paintRow(g, item, row, isHighlight);
            return;
        }

        String rightStr = null;
        String bottomStr = null;

        // if not already cached, then do so
        if (rowNames[row] == null
            || rowDetails[row] == null
            || cacheDirty[row])
        {
            TimestampHolder th = CurrentLocation.toCoordinate(latStr, lonStr);
            rightStr = th.format();
            bottomStr =
                CurrentLocation.formatDirectionTo(
                    latStr,
                    lonStr,
                    false);

            // cache the row texts
            rowNames[row] = rightStr;
            rowDetails[row] = bottomStr;
        } else {
            rightStr = rowNames[row];
            bottomStr = rowDetails[row];
        }

        // fall back to the default row when a text is missing
        if (bottomStr == null
            || bottomStr.length() <= 0
            || rightStr == null
            || rightStr.length() <= 0)
        {
            super.paintRow(g, item, row, isHighlight);
            return;
        }

        int rightJust = 0;
        int leftJust = 0;

        // Use cached nwWidth instead of repeated calculation

        // Get needed x pos from 1st char distance
        leftJust = x + this.width - nwWidth - MenuDrawing.getLineHeight();

        // Move backward for # of pixels for dir/distance from L-Justification
        rightJust = leftJust - directionFont.stringWidth(rightStr) - MenuDrawing.getPadding();

        // Ensure we have enough room for name/company (left justified)
        // And truncate appropriate strings if they are too large to fit.
        int maxLeftWidth = 0;
        // Landscape keeps the title left of the coordinate text. Portrait lets the title span the
        // width less two line heights, and only the second line is narrowed by double padding.
        if (landscapeMode) {
            TextMetrics textMetrics = textFont;

            maxLeftWidth = rightJust - MenuDrawing.getPadding() - x;
            if (textMetrics.stringWidth(dirStr) > maxLeftWidth) {
                dirStr = truncateWithEllipsis(dirStr, maxLeftWidth, textMetrics);
            }

        } else {
           TextMetrics textMetrics = textFont;

            int maxWidth = this.width - MenuDrawing.getLineHeight() * 2;
            if (textMetrics.stringWidth(dirStr) > maxWidth) {
                dirStr = truncateWithEllipsis(dirStr, maxWidth, textMetrics);
            }

            maxLeftWidth = rightJust - MenuDrawing.getPadding() * 2 - x;
        }

        TextMetrics highlightMetrics = highlightFont;

        if (highlightMetrics.stringWidth(nameStr) > maxLeftWidth) {
            nameStr = truncateWithEllipsis(nameStr, maxLeftWidth, highlightMetrics);
        }

        // Reusable buffer for this row
        Bitmap rowbuffer = null;

        // If highlighted, draw the shared background and the text directly;
        // otherwise render into the row cache.
        if (isHighlight) {
            Graphics2 rowg = g;

            // Get or create the shared highlight background
            if (sharedHighlightBackground == null) {
                // One pixel shorter than the row. It is built once and shared until layout or
                // clearCache drops it. If creation fails it stays null and is retried on the next
                // highlighted paint.
                sharedHighlightBackground = createSharedHighlightBackground(width, rowHeight - 1);
            }

            // Draw the cached gradient background
            if (sharedHighlightBackground != null) {
                rowg.drawImage(sharedHighlightBackground, x, rowY, 20);
            }

            drawRowText(rowg, rowY, rightJust, leftJust, dirStr, nameStr, rightStr, bottomStr, isHighlight);
            return;
        }

        // Non-highlighted path: render into the row cache
        if (imageCache[row] == null)
            imageCache[row] = ImageLoader.createBitmap(this.width, rowHeight);
        rowbuffer = imageCache[row];
        Graphics2 rowg = rowbuffer.getGraphics();

        // initialize and clear bitmap
        rowg.setColor(MenuColors.getThemeColor(1));
        // Clears whatever the reused bitmap held before.
        rowg.fillRect(0, 0, imageCache[row].getWidth(), imageCache[row].getHeight());

        drawRowText(rowg, 0, rightJust, leftJust, dirStr, nameStr, rightStr, bottomStr, isHighlight);

        // Marked clean only after the bitmap is fully drawn.
        cacheDirty[row] = false;
        g.drawImage(imageCache[row], x, y + (row * rowHeight), 20);
    }

    /**
     * Draws the divider, the direction and distance and the two text lines of a row.
     */
    private final void drawRowText(Graphics2 rowg, int yCoord, int rightJust, int leftJust,
                                   String dirStr, String nameStr, String rightStr,
                                   String bottomStr, boolean isHighlight) {
        // initialize variables
        int caty = 0;

       // draw divider bar at bottom of row
        rowg.setColor(MenuColors.getThemeColor(33));
        rowg.drawLine(
            x+4,
            yCoord + rowHeight - 1,
            x + this.width - 4,
            yCoord + rowHeight - 1);

        // pick the text colours
        int rightFG = isHighlight ? MenuColors.getThemeColor(9) : MenuColors.getThemeColor(8);
        // Highlighted rows draw both lines in the highlight color.
        int bottomFG = isHighlight ? rightFG : MenuColors.getThemeColor(10 /*CMENU_DST*/);

        // determine and set any cardinal strings
        if (useCardinalDirections) {
            if (landscapeMode) {
                // Centred vertically: row height 48 and font height 20 give yCoord + 14.
                caty =
                    yCoord + (rowHeight >> 1) - (directionFont.getHeight() >> 1);

                rowg.setColor(rightFG);
            } else {
                // The + binds tighter than >>, so this is (text + direction) / 2. With heights 20
                // and 16 and row height 48, caty becomes yCoord + 24 - 18 + 20 = yCoord + 26, the
                // top of the second line.
                int holder = (textFont.getHeight() + directionFont.getHeight() >> 1);

                caty = yCoord + (rowHeight >> 1) - holder + textFont.getHeight();
                rowg.setColor(bottomFG);
            }

            // draw cardinal dir, distance
            rowg.setFont(directionFont);
            rowg.drawString(
                bottomStr,
                leftJust,
                caty,
                20);

            rowg.drawString(
                rightStr,
                rightJust,
                caty,
                20);
        }

        // set the title colour
        rowg.setColor(rightFG);

        // calculate and draw title
        caty =
            yCoord
                + (rowHeight >> 1)
                - ((textFont.getHeight() + highlightFont.getHeight()) >> 1);

        // set font
        rowg.setFont(textFont);

        rowg.drawString(
            dirStr,
            x + MenuDrawing.getLineHeight(),
            caty,
            20);

        // calculate yPos for snippet
        caty += (textFont.getHeight());

        // draw line 2
        rowg.setColor(bottomFG);
        rowg.setFont(highlightFont);

        rowg.drawString(
            nameStr,
            x + MenuDrawing.getLineHeight(),
            caty,
            20);
    }

    /**
     * Creates a shared gradient background for highlighted rows.
     */
    private static Bitmap createSharedHighlightBackground(int width, int height) {
        try {
            Bitmap bitmap = ImageLoader.createBitmap(width, height);
            Graphics2 g = bitmap.getGraphics();
            MenuDrawing.drawGradient(
                g,
                0,
                0,
                width,
                height,
                MenuColors.getThemeColor(34),
                MenuColors.getThemeColor(35));
            return bitmap;
        } catch (Exception e) {
            // If we can't create the background, return null and rows will draw without it
            return null;
        }
    }

    /**
     * Truncates a string and adds "..." if it exceeds maxWidth.
     */
    private static String truncateWithEllipsis(String text, int maxWidth, TextMetrics metrics) {
        if (text == null || maxWidth < 1 || metrics == null) {
            return text;
        }

        final String ELLIPSIS = "...";
        final int ELLIPSIS_LEN = ELLIPSIS.length();

        // Create char array with space for ellipsis already appended
        int origLen = text.length();
        char[] chars = new char[origLen + ELLIPSIS_LEN];

        // Copy original text to char array
        text.getChars(0, origLen, chars, 0);

        // Append ellipsis once
        chars[origLen] = '.';
        chars[origLen + 1] = '.';
        chars[origLen + 2] = '.';

        // Check if we need to truncate
        if (metrics.charsWidth(chars, 0, origLen) <= maxWidth) {
            return text;
        }

        // Start from end and ensure we account for ellipsis
        int targetLen = origLen;
        // At 6 pixels per character, "Restaurant" (60) with maxWidth 40 becomes "Res..." at 36
        // pixels; "Rest..." at 42 is too wide.
        while (targetLen > 0) {
            // Replace character at truncation point with '.'
            chars[targetLen] = '.';

            // charsWidth measures the buffer from 0 to targetLen + 3
            if (metrics.charsWidth(chars, 0, targetLen + ELLIPSIS_LEN) < maxWidth) {
                // Create final string from char array and trim whitespace
                String base = new String(chars, 0, targetLen + ELLIPSIS_LEN);
                return base.trim();
            }
            targetLen--;
        }

        return text;
    }
}
