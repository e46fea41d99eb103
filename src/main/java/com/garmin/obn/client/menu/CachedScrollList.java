/*
 * Extends ScrollList so that each visible row slot can keep an off-screen GfxImage of its rendered
 * row and a dirty flag. paintItem copies the stored image instead of redrawing the text while the
 * slot is clean. Scrolling by exactly one row rotates the images and flags through shiftCacheUp or
 * shiftCacheDown, so only the newly exposed slot repaints. Larger jumps, onShow, onHide and a
 * palette change mark every slot dirty. setBounds recomputes the row metrics and keeps the
 * selection on screen, and paint checks the shared image array before handing off to
 * ScrollList.paint, which calls back into paintItem for each visible row.
 */
package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.GfxModule;
import com.garmin.obn.client.gfx.MidpGfx;

import unnamed.TextWrap;
import javax.microedition.lcdui.Graphics;

public class CachedScrollList extends ScrollList {
    // Bit 0 of the performance options turns row caching on.
    private static boolean defaultCacheItems = ((CdpSettings.getPerformanceOptions() & 1) != 0);

    protected GfxFont primaryFont;

    protected GfxFont secondaryFont;

    /**
     * Font for the tertiary text: computeMetrics sets it to primaryFont in landscape and to
     * secondaryFont in portrait.
     */
    protected GfxFont selectedFont;

    protected boolean landscape;

    /**
     * One flag per visible slot; setBounds reallocates it at visibleCount length, so shift and
     * invalidate loops match the slot count.
     */
    protected boolean[] dirty;

    /**
     * Palette state seen by the previous paint. It starts true, so the first paint with the
     * palette inactive invalidates every slot.
     */
    private boolean lastMode = true;
    
    /**
     * Static, so every instance shares one array; paint replaces it whenever its length or any
     * image size does not match the list being painted.
     */
    protected static GfxImage[] itemCache;

    /**
     * When false, rows are always drawn straight to the screen and only the dirty flags are
     * shifted.
     */
    protected boolean cacheItems;

    public CachedScrollList(int x, int y, int w, int h, int size, LabelSource source) {
        // Delegates with flags 2 and the caching default read from the performance options.
        this(x, y, w, h, 2, source, defaultCacheItems);
    }

    public CachedScrollList(int x, int y, int w, int h, int flags, LabelSource source, boolean cache) {
        // The super constructor calls the overriding setBounds while visibleCount is still 0, so
        // the salvage block there is skipped and dirty is allocated for the first time.
        super(x, y, w, h, 0, flags, source);
        this.adapter = source;
        this.cacheItems = cache;
    }

    public void setBounds(int x, int y, int w, int h, int unused, int flags) {
    	this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.flags = flags;

        // Must run before computeMetrics, which picks selectedFont from landscape.
        landscape = PageManager.getScreenWidth() > PageManager.getScreenHeight();

        int oldVisibleCount = visibleCount;

        computeMetrics();

        // Maintain top index by salvaging as much state as possible.
        if (oldVisibleCount != 0 && oldVisibleCount != visibleCount) {
            // Prevent the current item from being out of bounds
            int currentOffset;
            // If the selection would fall below the new window, shift the window down so the
            // selection sits on its last row. Example: top 5, selected 10, visibleCount now 4:
            // offset 5 > 3, so topIndex becomes 7 and rows 7 to 10 show.
            if ((currentOffset = selectedIndex - topIndex) > (visibleCount - 1)) {
                topIndex += currentOffset - (visibleCount - 1);
            }

            // Prevent end-of-data-set problem.
            if (adapter != null) {
                int size;
                // Pull the window back so it does not run past the last row. Example: top 8,
                // visibleCount 4, 10 rows: 12 > 10, so topIndex becomes 6.
                if ((topIndex + visibleCount) > (size = adapter.getRowCount(this))) {
                    topIndex = size - visibleCount;
                }
            }

            // With fewer rows than visible slots, size - visibleCount is negative, so topIndex is
            // floored at 0.
            topIndex = Math.max(topIndex, 0);
        }

        rightEdge = x + w - 1;
        // Uses itemHeight * visibleCount, which can be a few pixels less than height because of
        // integer division in computeMetrics.
        bottomEdge = y + itemHeight * visibleCount - 1;

        // A fresh array starts all false, so a slot is redrawn into the cache only when its image
        // is null or an invalidation marks it.
        dirty = new boolean[visibleCount];

        int columnCount = PageDrawing.getColumnCount();
        arrowX = rightEdge - 7 - columnCount - PageDrawing.getFrameWidth();
        // The up arrow sits one pixel higher and the down arrow one pixel lower than the positions
        // ScrollList.setBounds computes.
        upArrowY = y + (columnCount << 1) - 1;
        downArrowY = bottomEdge - (columnCount << 1);
    }

    /**
     * Row height is the primary plus secondary font heights plus a margin above and below. For
     * example, fonts of 20 and 14 with margin 3 give 40, so a height of 210 yields 5 visible rows
     * of itemHeight 42, with the spare pixels spread over the rows. A height below one row gives
     * visibleCount 0, and the next division throws ArithmeticException.
     */
    protected void computeMetrics() {
        GfxFont primaryFont = FontFactory.getFont(64, 1, 16);

        GfxFont secondaryFont = FontFactory.getFont(64, 0, 0);
        int computedHeight = primaryFont.getHeight() + secondaryFont.getHeight()
                + (PageDrawing.getMenuMargin() << 1);

        this.visibleCount = height / computedHeight;
        this.itemHeight = height / visibleCount;

        this.primaryFont = primaryFont;
        this.secondaryFont = secondaryFont;
        this.selectedFont = landscape ? this.primaryFont : this.secondaryFont;
    }

    /**
     * Arguments are the new and old top index. A move of one row in either direction rotates the
     * cache, and equal values, meaning the selection moved within the page, change nothing.
     */
    protected final void onScrollChanged(int newIndex, int oldIndex) {
        if (newIndex == oldIndex - 1) {
            shiftCacheDown();
        } else if (newIndex == oldIndex + 1) {
            shiftCacheUp();
        } else if (newIndex != oldIndex) {
            invalidateAll();
        }
    }

    public void invalidateAll() {
        for (int i = 0, len = dirty.length; i < len; i++) {
            dirty[i] = true;
        }
    }

    /**
     * The top index grew by one: each slot takes the next slot's image, and slot 0's image is
     * recycled into the last slot and marked dirty for the newly exposed row. Example with 4
     * slots: [A,B,C,D] becomes [B,C,D,A] and dirty[3] is true.
     */
    protected void shiftCacheUp() {
        int end = visibleCount - 1;

        if (cacheItems) {
            GfxImage temp = itemCache[0];

            for (int i = 0; i < end; i++) {
                itemCache[i] = itemCache[i + 1];
            }

            itemCache[end] = temp;
        }

        for (int i = 0; i < end; i++) {
            dirty[i] = dirty[i + 1];
        }

        dirty[end] = true;
    }

    /**
     * The top index shrank by one: [A,B,C,D] becomes [D,A,B,C], and slot 0 is marked dirty to
     * receive the newly exposed row.
     */
    protected void shiftCacheDown() {
        int end = visibleCount - 1;

        if (cacheItems) {
            GfxImage temp = itemCache[end];

            for (int i = end; i > 0; i--) {
                itemCache[i] = itemCache[i - 1];
            }

            itemCache[0] = temp;
        }

        for (int i = end; i > 0; i--) {
            dirty[i] = dirty[i - 1];
        }

        dirty[0] = true;
    }

    /**
     * Cached images are rebuilt after the list is shown again.
     */
    public final void onShow() {
        invalidateAll();
    }

    public final void onHide() {
        invalidateAll();
    }

    public final void paint(MidpGfx paintContext, boolean selectable) {
        // Reallocate when caching is on and the shared array is missing or sized for a different
        // number of rows.
        boolean needsReallocation = !cacheItems ? false : ((itemCache == null) ? true : itemCache.length != visibleCount);

        // Throw out the cache if any of the items in the cache has invalid dimensions.
        if (cacheItems && !needsReallocation) {
            boolean valid = true;
            GfxImage item;

            // Null slots are ignored; one image whose size differs from this list's row size
            // discards the whole array.
            for (int i = 0; i < itemCache.length; i++) {
                if (((item = itemCache[i]) != null)
                    && (item.getHeight() != this.itemHeight || item.getWidth() != this.width)) {
                    valid = false;
                    break;
                }
            }

            needsReallocation = !valid;
        }

        if (needsReallocation) {
            // A new array holds only nulls, so paintItem creates and fills each slot's image on
            // its next draw.
            itemCache = new GfxImage[visibleCount];
        }
        
        boolean paletteActive = ThemePalette.isPaletteActive();
        
        // A palette switch changes the colours baked into cached images, so every slot is marked
        // for redraw.
        if ( lastMode != paletteActive )
        {
        	lastMode = paletteActive;
        	invalidateAll();
        }
        
        super.paint(paintContext, selectable);
    }

    /**
     * Paints one row; the selected row and the last row are never taken from the cache.
     *
     * @param paintContext The MidpGfx context to paint into.
     * @param index The index of the item being painted.
     * @param visibleIndex The position of the item among the visible rows.
     * @param x The x-coordinate of the upper left corner of this particular item.
     * @param y The y-coordinate of the upper left corner of this particular item.
     * @param width The width of the paint area.
     * @param height The height of the paint area.
     * @param selected TRUE if this is the item that is selected, otherwise FALSE.
     */
    protected final void paintItem(MidpGfx paintContext, int index, int visibleIndex, int x, int y,
                                   int width, int height, boolean selected) {
        
        // Rows outside the clip are skipped, leaving their image and dirty flag untouched.
        if (!paintContext.getClipRect().intersects(x, y, width, height)) {
            return;
        }

        final boolean last = ((adapter.getRowCount(this) - 1) == index);
        
        // The cached branch runs only for unselected rows, so the selection gradient is never
        // stored in a cached image. The last row is also drawn directly every time.
        if (!cacheItems || selected || last) {
            paintContext.setColor(ThemePalette.colorAt(1));
            paintContext.fillRect(x, y, width, height);
            paintItemText(paintContext, index, visibleIndex, x, y, width, height, selected);
        } else {
            if ((itemCache[visibleIndex] == null) || dirty[visibleIndex]) {
                if (itemCache[visibleIndex] == null) {
                    // Each slot's image is created once at row size and reused until paint
                    // discards the array.
                    itemCache[visibleIndex] = GfxModule.createBlankImage(width, height);
                }

                MidpGfx g = itemCache[visibleIndex].getGraphics();

                g.setColor(ThemePalette.colorAt(1));
                // Drawing into the image uses its own coordinates, origin (0,0), with a clip
                // covering the whole image.
                g.setClip(0, 0, width, height);
                g.fillRect(0, 0, width, height);
                // The flag is cleared before the text is drawn into the image.
                dirty[visibleIndex] = false;
                paintItemText(g, index, visibleIndex, 0, 0, width, height, selected);
            }

            paintContext.drawImage(itemCache[visibleIndex], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void paintItemText(MidpGfx g, int index, int screenpos, int xb, int yb, int width,
                                 int height, boolean selected) {

        // The adapter must be a LabelSource here, or the cast throws ClassCastException.
        final LabelSource source = (LabelSource)adapter;
        int primaryPreset = selected ? ThemePalette.colorAt(9) : ThemePalette.colorAt(8);
        // When selected, the secondary text uses the same colour as the primary text.
        int secondaryPreset = selected ? primaryPreset : ThemePalette.colorAt(10);
        IntTriple styleInfo = new IntTriple();

        // Get the primary label string.
        styleInfo.setZ(primaryPreset);

        // Only getLabel is handed styleInfo, so only the primary colour can be altered by the
        // source; the later colours are read back as the presets set just before.
        String primary = source.getLabel(index, styleInfo);
        int primaryColor = styleInfo.getZ();

        // Get the secondary label string.
        styleInfo.setZ(secondaryPreset);

        String secondary = source.getName(index);
        int secondaryColor = styleInfo.getZ();

        // Get the tertiary label string.
        styleInfo.setZ(landscape ? primaryPreset : secondaryPreset);

        String tertiary = source.getDescription(index);
        int tertiaryColor = styleInfo.getZ();

        if (tertiary == null) {
            tertiary = "";
        }

        // Without both a primary and a secondary label, the row falls back to the superclass
        // renderer, drawn over the background the caller already filled.
        if ((secondary == null) || (secondary.length() == 0) || (primary == null)
                || (primary.length() == 0)) {
            // Fall back on the simplest rendering possible.
            paintItemBase(g, index, screenpos, xb, yb, width, height, selected);

            return;
        }

        int primaryWidth = 0;
        int secondaryWidth = 0;
        // Measured with selectedFont because the tertiary text is drawn in that font.
        int tertiaryWidth = selectedFont.stringWidth(tertiary);
        // Right-aligns the tertiary text inside the margin. Example: xb 0, width 240, margin 4,
        // tertiary width 40 gives tertiaryX 196.
        int tertiaryX = xb + width - PageDrawing.getMenuMargin() - tertiaryWidth;

        // Truncate primary and secondary text to fit.
        if (landscape) {
            // In landscape all lines share one row band, so primary and secondary both stop before
            // the tertiary text. With the numbers above and an inner border of 2, both widths are
            // 194.
            primaryWidth = tertiaryX - PageDrawing.getInnerBorderWidth() - xb;

            if (primaryFont.stringWidth(primary) > primaryWidth) {
                primary = TextWrap.truncateWithEllipsis(primary, primaryWidth, primaryFont);
            }

            secondaryWidth = primaryWidth;
        } else {
            // In portrait the primary line has the full width less two margins (232 in the
            // example), and only the secondary line shares space with the tertiary text (196 - 4 =
            // 192).
            primaryWidth = width - (PageDrawing.getMenuMargin() << 1);

            if (primaryFont.stringWidth(primary) > primaryWidth) {
                primary = TextWrap.truncateWithEllipsis(primary, primaryWidth, primaryFont);
            }

            secondaryWidth = tertiaryX - (PageDrawing.getInnerBorderWidth() << 1) - xb;
        }

        if (secondaryFont.stringWidth(secondary) > secondaryWidth) {
            secondary = TextWrap.truncateWithEllipsis(secondary, secondaryWidth, secondaryFont);
        }

        // Paint the gradient behind the selected item.
        if ( selected )
        {
            PageDrawing.drawGradientBar( g, xb, yb, width, height, ThemePalette.colorAt( 34 ), 
                    ThemePalette.colorAt( 35 ) );
        }
        
        int textPadding = 0;
        int lineAdjustment = 0;
        int lineOffset = 0;
        
        // Separator line along the bottom of the item.
        g.setColor( ThemePalette.colorAt( 33 ) );
        // A one-pixel separator on the row's bottom line, inset 4 pixels at each end.
        g.drawLine( xb + 4, yb+height-1, xb + width - 4, yb+height-1 );

        int tertiaryY;
        
        if (landscape) {
            // In landscape the tertiary text is centred vertically on its own.
            tertiaryY = yb + (height >> 1) - (selectedFont.getHeight() >> 1);
        } else {
            int topGap = primaryFont.getHeight() + selectedFont.getHeight();

            // In portrait selectedFont is secondaryFont, so this equals the y of the secondary
            // line drawn below. Example: height 40, fonts 20 and 14: 20 - 17 + 20 = 23.
            tertiaryY = yb + (height >> 1) - (topGap >> 1) + primaryFont.getHeight();
        }

        g.setColor(tertiaryColor);
        g.setFont(selectedFont);
        g.drawString(tertiary, tertiaryX, tertiaryY, Graphics.TOP | Graphics.LEFT);

        g.setColor(primaryColor);

        int topGap = primaryFont.getHeight() + secondaryFont.getHeight();
        int x = xb + PageDrawing.getMenuMargin();
        // The primary and secondary lines are centred as one block. With height 40 and fonts 20
        // and 14, primary starts at yb + 3 and secondary at yb + 23.
        int y = yb + (height >> 1) - (topGap >> 1);

        g.setFont(primaryFont);
        g.drawString(primary, x, y, Graphics.TOP | Graphics.LEFT);
        y = y + primaryFont.getHeight();

        g.setColor(secondaryColor);
        g.setFont(secondaryFont);
        g.drawString(secondary, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Lets subclasses reach the plain ScrollList renderer that this class's paintItem overrides.
     */
    protected final void paintItemBase(MidpGfx g, int index, int screenpos, int xb, int yb,
                                       int width, int height, boolean selected) {
        super.paintItem(g, index, screenpos, xb, yb, width, height, selected);
    }
}
