/*
 * Arranges the items supplied by an ItemSource adapter into a grid of equal cells inside a
 * rectangle. It paints each visible cell's graphic and label and moves the selection in response
 * to keys, drags and flicks. Sizing runs through configure or reconfigure (create uses
 * reconfigure): columns are computed first, then a font that depends on cellWidth is chosen, then
 * rows that may depend on the font height, then scrolling is reset if the shape changed, and
 * finally the scroll indicators are placed. Painting and input share firstVisible and the
 * inherited selectedIndex; input handlers change them and ask PageManager for a redraw.
 */
package com.garmin.obn.client.menu;

import java.util.Vector;

import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.GfxRect;
import com.garmin.obn.client.gfx.MidpGfx;

import unnamed.TextWrap;
import javax.microedition.lcdui.Graphics;

public class PagedGrid extends ScrollList {
    /**
     * Chosen by loadFont from cellWidth, but paintCell overwrites it whenever an item has no
     * graphic, and that choice carries into later cells and into computeRowHeight.
     */
    protected GfxFont font;
    /**
     * Scratch rectangles reused by every paintCell call and overwritten each time, so their
     * contents are meaningful only inside that call.
     */
    private GfxRect cellBounds = new GfxRect();
    private GfxRect clipBounds = new GfxRect();
    /**
     * Zero after a failed column computation; handleDrag checks this before dividing by it.
     */
    protected int cellWidth;
    // 1001 pages vertically, any other value scrolls one item at a time
    protected int layout = 1001;
    protected int cellHeight;
    /**
     * Visible rows and columns, so a page holds rows * columns items; 0 also means "not yet
     * computed" to resetScroll.
     */
    private int rows;
    private int columns;
    /**
     * Number of label lines per cell, kept at least 1; above 1, paintText wraps labels across
     * lines.
     */
    private int lineCount = 1;
    // 2003 plain grid, 2004 row height from a hint, 2005 multi-line labels
    private int mode = 2003;
    /**
     * Index of the item in the top-left cell; paging moves it by a whole row of columns items,
     * list mode by one item.
     */
    private int firstVisible;
    private boolean unusedFlag = false;
    /**
     * Once cleared by disableHighlight the selected cell gets no gradient bar, and nothing in this
     * class sets it back.
     */
    private boolean highlightEnabled = true;
    /**
     * Used only when layout is not 1001; in that layout arrowX holds the shared y position of both
     * indicators instead of an x position.
     */
    private int leftArrowX;
    private int rightArrowX;

    /**
     * Used only by create, which then calls reconfigure; until then all bounds are zero. A
     * lineCount below 1 becomes 1 and an unknown variant falls back to 2003.
     */
    private PagedGrid(ItemSource itemSrc, int numLines, int gridVariant) {
        super(0, 0, 0, 0, 0, 0, itemSrc);
        this.lineCount = numLines > 0 ? numLines : 1;
        if (gridVariant == 2004 || gridVariant == 2005 || gridVariant == 2003) {
            this.mode = gridVariant;
        } else {
            this.mode = 2003;
        }
    }

    /**
     * Mode is never set here, so it stays at 2003 and configure takes its non-2005 path.
     */
    public PagedGrid(int x, int y, int screenWidth, int screenHeight, int rowCapacity, int itemsHint, int layoutMode, ItemSource itemSource) {
        super(x, y, screenWidth, screenHeight, 0, 0, itemSource);
        this.configure(x, y, screenWidth, screenHeight, rowCapacity, itemsHint, layoutMode);
    }

    /**
     * Unlike reconfigure, this keeps the caller's layout value. totalHint is a column count when
     * positive, otherwise columns are estimated; outside mode 2005, visibleHint is a row count
     * when positive. Columns must be known before loadFont, which compares a sample label with
     * cellWidth, and the font before rows, whose height estimate adds font height.
     */
    public final void configure(int x, int y, int w, int h, int visibleHint, int totalHint, int layoutHint) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.layout = layoutHint;
        int oldRows = this.rows;
        int oldColumns = this.columns;
        if (this.mode == 2005) {
            this.computeColumns(w, totalHint);
            this.loadFont();
            int screenW = Math.min(PageManager.getScreenWidth(), PageManager.getScreenHeight());
            // Example: with a smaller screen side of 240, font height 16 and lineCount 2, this
            // gives 240 * 22 / 100 = 52 plus 32 = 84, and the next line adds 84 >> 3 = 10 for a
            // row height of 94.
            int landscapeThumbHeight = screenW * 22 / 100 + this.font.getHeight() * this.lineCount;
            int thumbHeight = landscapeThumbHeight + (landscapeThumbHeight >> 3);
            this.computeRows(h, thumbHeight);
            // oldRows and oldColumns were captured before any recomputation, so this compares the
            // previous shape with the new one.
            this.resetScroll(oldRows, oldColumns);
            this.layoutBounds(x, y, w, h);
        } else {
            this.computeColumns(w, totalHint);
            this.loadFont();
            this.computeRowsFromHeight(h, visibleHint);
            this.resetScroll(oldRows, oldColumns);
            this.layoutBounds(x, y, w, h);
        }
    }

    /**
     * Scroll position and selection return to the first item only when an earlier non-zero shape
     * changes; on the first sizing the old values are 0 and both are kept.
     */
    protected void resetScroll(int oldRows, int oldColumns) {
        if (oldRows != 0 && oldRows != this.rows || oldColumns != 0 && oldColumns != this.columns) {
            this.firstVisible = 0;
            this.selectedIndex = 0;
        }
    }

    /**
     * Relies on cellWidth already being set; if the sample label is wider than a cell, the second
     * FontFactory request is used instead.
     */
    protected void loadFont() {
        this.font = FontFactory.getFont(64, 1, 0);
        if (this.font.stringWidth("Food, Hotel...") > this.cellWidth) {
            this.font = FontFactory.getFont(64, 1, 8);
        }
    }

    /**
     * Example with colsHint 0, width 240 and screen height 320: computeColumnWidth gives 80, so 3
     * columns; if the adapter reports only 2 items, columns drop to 2 and cellWidth becomes 120.
     * With zero items the division by a zero column count throws and both values end up 0.
     */
    private void computeColumns(int totalWidth, int colsHint) {
        try {
            if (colsHint > 0) {
                this.columns = colsHint;
                this.cellWidth = totalWidth / this.columns;
            } else {
                this.cellWidth = this.computeColumnWidth(this.adapter, totalWidth);
                this.columns = totalWidth / this.cellWidth;
                int rowCount = this.adapter.getRowCount(this);
                if (this.columns > rowCount) {
                    this.columns = rowCount;
                    this.cellWidth = totalWidth / this.columns;
                }
            }
        }
        catch (Exception ex) {
            this.cellWidth = 0;
            this.columns = 0;
        }
    }

    /**
     * A positive hint is taken as a fixed row height and rows are how many whole rows fit, e.g.
     * 300 / 94 = 3; otherwise the height is estimated. Any exception, such as a zero height,
     * leaves both values 0.
     */
    private void computeRows(int totalHeight, int rowHeightHint) {
        try {
            if (rowHeightHint <= 0) {
                this.cellHeight = this.computeRowHeight(this.adapter, totalHeight);
                this.rows = totalHeight / this.cellHeight;
            } else {
                this.cellHeight = rowHeightHint;
                this.rows = totalHeight / this.cellHeight;
            }
        }
        catch (Exception ex) {
            this.cellHeight = 0;
            this.rows = 0;
        }
    }

    /**
     * Layout 1002 forces a single full-height row; a positive hint is a row count that splits the
     * height evenly; otherwise the height is estimated. With a single column, rows are capped at
     * the item count, e.g. 5 rows over 300 px with 3 items become 3 rows of 100 px; zero items
     * divide by zero and leave both values 0.
     */
    private void computeRowsFromHeight(int totalHeight, int layoutHint) {
        try {
            if (this.layout == 1002) {
                this.cellHeight = totalHeight;
                this.rows = 1;
            } else if (layoutHint <= 0) {
                this.cellHeight = this.computeRowHeight(this.adapter, totalHeight);
                this.rows = totalHeight / this.cellHeight;
            } else {
                this.rows = layoutHint;
                this.cellHeight = totalHeight / this.rows;
            }
            int rowCount = this.adapter.getRowCount(this);
            if (this.columns == 1 && this.rows > rowCount) {
                this.rows = rowCount;
                this.cellHeight = totalHeight / this.rows;
            }
        }
        catch (Exception ex) {
            this.cellHeight = 0;
            this.rows = 0;
        }
    }

    /**
     * Sets the inherited edge and indicator fields used by paint. Layout 1001 puts the up and down
     * indicators near the top and bottom of the right edge; other layouts put left and right
     * indicators near the bottom, with arrowX carrying their y position.
     */
    private void layoutBounds(int x, int y, int totalWidth, int totalHeight) {
        this.rightEdge = x + totalWidth;
        this.bottomEdge = y + totalHeight - 1;
        int columnCount = PageDrawing.getColumnCount();
        if (this.layout == 1001) {
            this.arrowX = this.rightEdge - 7 - columnCount - PageDrawing.getFrameWidth();
            this.upArrowY = y + (columnCount << 1);
            this.downArrowY = this.bottomEdge - (columnCount << 1);
        } else {
            this.arrowX = this.bottomEdge - 8 - columnCount - PageDrawing.getFrameWidth();
            this.leftArrowX = x + columnCount + PageDrawing.getFrameWidth() + 3;
            this.rightArrowX = this.rightEdge - 7 - PageDrawing.getFrameWidth();
        }
    }

    // Cell width once the width is split into whole columns of the estimated item size
    protected int computeColumnWidth(ItemSource itemSource, int totalWidth) {
        int result;
        try {
            int screenH = Math.min(totalWidth, PageManager.getScreenHeight());
            int estimatedItem = screenH * 20 / 100;
            // Example: width 240 and screen height 320 give an estimate of 48, widened to 72; 240
            // / 72 = 3 columns, so 240 / 3 = 80. An estimate wider than the total makes the inner
            // division 0, which throws and returns 0.
            result = totalWidth / (totalWidth / (estimatedItem + (estimatedItem >> 1)));
        }
        catch (Exception ex) {
            result = 0;
        }
        return result;
    }

    // Cell height once the height is split into whole rows of the estimated item size
    protected int computeRowHeight(ItemSource itemSource, int totalHeight) {
        int result;
        try {
            int screenW = Math.min(PageManager.getScreenWidth(), totalHeight);
            // Uses the current font, so loadFont must have run; any exception, including one from
            // an unset font, returns 0. Example: height 200 and screen width 240 give 40 + 16 =
            // 56, plus 56 >> 3 = 7 is 63, 200 / 63 = 3 rows, so 200 / 3 = 66.
            int graphicPart = screenW * 20 / 100 + this.font.getHeight() * this.lineCount;
            int estimatedItem = graphicPart + (graphicPart >> 3);
            result = totalHeight / (totalHeight / estimatedItem);
        }
        catch (Exception ex) {
            result = 0;
        }
        return result;
    }

    public static final PagedGrid create(int x, int y, int totalWidth, int totalHeight, int itemHint, int rowHint, int numLines, ItemSource itemSource) {
        // Several label lines select 2005; otherwise a row hint that differs from the full height
        // selects 2004; e.g. numLines 1 with rowHint equal to totalHeight keeps 2003.
        int gridMode = 2003;
        if (numLines > 1) {
            gridMode = 2005;
        } else if (rowHint != totalHeight) {
            gridMode = 2004;
        }
        PagedGrid grid = new PagedGrid(itemSource, numLines, gridMode);
        grid.reconfigure(x, y, totalWidth, totalHeight, itemHint, rowHint);
        return grid;
    }

    /**
     * Always resets layout to 1001, so grids built by create page by whole rows. widthStrategy is
     * a column count or 0 to estimate; mode 2004 passes heightStrategy to computeRowHeight as a
     * height, while mode 2003 ignores it and estimates rows.
     */
    public final void reconfigure(int x, int y, int totalWidth, int totalHeight, int widthStrategy, int heightStrategy) {
        this.x = x;
        this.y = y;
        this.width = totalWidth;
        this.height = totalHeight;
        this.layout = 1001;
        int oldRows = this.rows;
        int oldColumns = this.columns;
        if (this.mode == 2004) {
            this.computeColumns(totalWidth, widthStrategy);
            this.loadFont();
            // Example: heightStrategy 100, screen width 240 and font height 16 give 20 + 16 = 36,
            // plus 4 is 40; 100 / 40 = 2, so the row height is 50, and a total height of 300 then
            // holds 6 rows.
            int rowHint = this.computeRowHeight(this.adapter, heightStrategy);
            this.computeRows(totalHeight, rowHint);
            this.resetScroll(oldRows, oldColumns);
            this.layoutBounds(x, y, totalWidth, totalHeight);
        } else if (this.mode == 2005) {
            this.computeColumns(totalWidth, widthStrategy);
            this.loadFont();
            int screenW = Math.min(PageManager.getScreenWidth(), PageManager.getScreenHeight());
            int landscapeThumbHeight = screenW * 22 / 100 + this.font.getHeight() * this.lineCount;
            int thumbHeight = landscapeThumbHeight + (landscapeThumbHeight >> 3);
            this.computeRows(totalHeight, thumbHeight);
            this.resetScroll(oldRows, oldColumns);
            this.layoutBounds(x, y, totalWidth, totalHeight);
        } else {
            this.computeColumns(totalWidth, widthStrategy);
            this.loadFont();
            this.computeRowsFromHeight(totalHeight, 0);
            this.resetScroll(oldRows, oldColumns);
            this.layoutBounds(x, y, totalWidth, totalHeight);
        }
    }

    public final void setBounds(int x, int y, int width, int height, int widthHint, int heightHint) {
    }

    public final int getFirstVisible() {
        return this.firstVisible;
    }

    public final int getRows() {
        return this.rows;
    }

    public final int getColumns() {
        return this.columns;
    }

    /**
     * Out-of-range values are ignored silently, and the index is not rounded down to the start of
     * a row.
     */
    public final void setTopIndex(int topIndex) {
        int count = this.adapter.getRowCount(this);
        if (topIndex >= 0 && topIndex < count) {
            this.firstVisible = topIndex;
        }
    }

    /**
     * Out-of-range values are ignored, and firstVisible is not adjusted, so the selection can end
     * up outside the visible page.
     */
    public final void setSelectedIndex(int selectedIndex) {
        int count = this.adapter.getRowCount(this);
        if (selectedIndex >= 0 && selectedIndex < count) {
            this.selectedIndex = selectedIndex;
        }
    }

    public final void disableHighlight(boolean unused) {
        this.highlightEnabled = false;
    }

    /**
     * Cells are placed left to right from firstVisible, wrapping to the next row after columns
     * cells; paintCell itself skips cells that miss the clip area.
     */
    public final void paint(MidpGfx g, boolean isFocused) {
        int total = this.adapter.getRowCount(this);
        int r = 0;
        int c = 0;
        int i = this.firstVisible;
        while (i < total) {
            if (r >= this.rows + 1) break;
            if (c == this.columns) {
                c = 0;
                ++r;
            }
            boolean isCurrent = isFocused && i == this.selectedIndex;
            this.paintCell(g, i, r, c, isCurrent);
            ++c;
            ++i;
        }
        boolean paletteActive = ThemePalette.isPaletteActive();
        if (this.firstVisible > 0) {
            if (this.layout == 1001) {
                PageDrawing.drawCheckmarkAlt(g, this.arrowX, this.upArrowY, paletteActive);
            } else {
                PageDrawing.drawArrow(g, this.leftArrowX, this.arrowX, paletteActive);
            }
        }
        // Example: firstVisible 6, 2 rows of 3 columns and 14 items give 12 < 14, so the indicator
        // for more items is drawn.
        if (this.firstVisible + this.rows * this.columns < total) {
            if (this.layout == 1001) {
                PageDrawing.drawCheckmark(g, this.arrowX, this.downArrowY, paletteActive);
            } else {
                PageDrawing.drawArrowAlt(g, this.rightArrowX, this.arrowX, paletteActive);
            }
        }
    }

    /**
     * Returns before asking the adapter for a view when the cell misses the clip area, so partial
     * repaints only build the cells they touch.
     */
    protected void paintCell(MidpGfx g, int itemIndex, int row, int col, boolean isCurrent) {
        this.cellBounds.x = this.x + col * this.cellWidth;
        this.cellBounds.y = this.y + row * this.cellHeight;
        this.cellBounds.width = this.cellWidth;
        this.cellBounds.height = this.cellHeight;
        this.clipBounds.x = g.getClipX();
        this.clipBounds.y = g.getClipY();
        this.clipBounds.width = g.getClipWidth();
        this.clipBounds.height = g.getClipHeight();
        if (!this.cellBounds.intersects(this.clipBounds.x, this.clipBounds.y, this.clipBounds.width, this.clipBounds.height)) {
            return;
        }
        // The graphic may use two thirds of the cell width and the height left after two font
        // lines, e.g. an 80 x 66 cell with a 16 px font allows 53 x 34.
        int graphicMaxWidth = (this.cellWidth << 1) / 3;
        int graphicMaxHeight = this.cellHeight - (this.font.getHeight() << 1);
        Object graphic = this.adapter.createView(this, itemIndex, graphicMaxWidth, graphicMaxHeight);
        int graphicHeight = 0;
        // Only SpriteFrame and GfxImage views count toward the height; any other object counts as
        // 0 and is not drawn.
        if (graphic instanceof SpriteFrame) {
            graphicHeight = ((SpriteFrame)graphic).getHeight();
        } else if (graphic instanceof GfxImage) {
            graphicHeight = ((GfxImage)graphic).getHeight();
            ((GfxImage)graphic).getWidth();
        }
        int textColor = isCurrent ? ThemePalette.colorAt(9) : ThemePalette.colorAt(8);
        // X carries the font style and Z the text colour. Both are read back after getLabel, so
        // the adapter's values are the ones used.
        IntTriple styleInfo = new IntTriple();
        styleInfo.setX(this.font.getStyle());
        styleInfo.setZ(textColor);
        String label = this.adapter.getLabel(itemIndex, styleInfo);
        // With no graphic, the font is refitted to the cell width and label using the style the
        // adapter left in X, and this font stays in use for later cells.
        if (graphic == null) {
            this.font = FontFactory.getFontForBox(this.cellWidth, 100, styleInfo.getX(), label);
        }
        // Example: cell height 66, one 16 px line and a 34 px graphic take 50, leaving 16, so
        // content starts 8 px down; when content is taller than the cell it starts at the top and
        // overflows.
        int allText = this.font.getHeight() * this.lineCount + graphicHeight;
        int freeSpace = this.cellHeight - allText;
        int yStart = freeSpace > 0 ? freeSpace / 2 : 0;
        if (isCurrent && this.highlightEnabled) {
            PageDrawing.drawGradientBar(g, this.cellBounds.x, this.cellBounds.y, this.cellBounds.width, this.cellBounds.height, ThemePalette.colorAt(34), ThemePalette.colorAt(35));
        }
        if (graphic != null) {
            int cx = this.cellBounds.x + (this.cellBounds.width >> 1);
            // gy is the centre of the graphic, so its top edge lands at yStart within the cell.
            int gy = this.cellBounds.y + (graphicHeight >> 1) + yStart;
            if (graphic instanceof SpriteFrame) {
                ((SpriteFrame)graphic).drawFrame(g, cx, gy);
            } else if (graphic instanceof GfxImage) {
                g.drawImage((GfxImage)graphic, cx, gy, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        g.setFont(this.font);
        g.setColor(styleInfo.getZ());
        int tx = this.cellBounds.x + (this.cellBounds.width >> 1);
        // Text starts directly below the graphic, both horizontally centred on the cell.
        int ty = this.cellBounds.y + yStart + graphicHeight;
        this.paintText(g, label, itemIndex, tx, ty, graphicHeight);
    }

    /**
     * A single line is drawn centred without wrapping. Otherwise the label is first split with
     * unlimited width, then any line not narrower than the cell is wrapped again at cellWidth, and
     * filling stops at lineCount lines, dropping the rest.
     */
    protected void paintText(MidpGfx g, String s, int itemIndex, int tx, int ty, int graphicHeight) {
        if (this.lineCount <= 1) {
            g.drawString(s, tx, ty, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        int maxLines = this.lineCount;
        int maxLineWidth = this.cellWidth;
        GfxFont f = g.getFont();
        // In multi-line mode a null label from the adapter, or an unset font, throws here instead
        // of drawing.
        if (s == null || maxLines < 1 || maxLineWidth < 1 || f == null) {
            throw new IllegalArgumentException();
        }
        String[] lines = new String[maxLines];
        Vector vLines = TextWrap.wrapText(s, f, Integer.MAX_VALUE);
        int nLines = 0;
        int sz = vLines.size();
        int i = 0;
        while (i < sz) {
            String line;
            if (nLines >= maxLines) break;
            line = (String)vLines.elementAt(i);
            // Strictly less than, so a line exactly as wide as the cell goes through the second
            // wrap.
            if (f.stringWidth(line) < maxLineWidth) {
                lines[nLines++] = line;
            } else {
                Vector vSubLines = TextWrap.wrapText(line, f, maxLineWidth);
                int subLength = vSubLines.size();
                int j = 0;
                while (j < subLength) {
                    if (nLines >= maxLines) break;
                    line = (String)vSubLines.elementAt(j);
                    lines[nLines++] = line;
                    ++j;
                }
            }
            ++i;
        }
        // Lines are filled from index 0 without gaps, so this count equals the number of lines
        // kept.
        int validLines = 0;
        int lineIndex = 0;
        while (lineIndex < lines.length) {
            if (lines[lineIndex] != null) {
                ++validLines;
            }
            ++lineIndex;
        }
        int lineHeight = g.getFont().getHeight();
        int adjY = ty;
        // Fewer lines than lineCount are centred within the reserved block, e.g. 1 of 3 lines at
        // 16 px shifts down (2 * 16) >> 1 = 16 px.
        int missing = this.lineCount - validLines;
        if (missing > 0) {
            adjY += missing * lineHeight >> 1;
        }
        int k = 0;
        while (k < validLines) {
            if (lines[k] != null) {
                g.drawString(lines[k], tx, adjY, Graphics.TOP | Graphics.HCENTER);
                adjY += lineHeight;
            }
            ++k;
        }
    }

    /**
     * Items above the page are clamped to the first cell; the division requires columns to be
     * non-zero. Used to find the area to redraw for a selection change.
     */
    private GfxRect getCellBounds(int itemIndex) {
        int rel;
        rel = itemIndex - this.firstVisible;
        if (rel < 0) {
            rel = 0;
        }
        int vRow = rel / this.columns;
        int vColumn = rel % this.columns;
        int bx = this.x + vColumn * this.cellWidth;
        int by = this.y + vRow * this.cellHeight;
        return new GfxRect(bx, by, this.cellWidth, this.cellHeight);
    }

    /**
     * Covers both the old and the new selected cell, so one dirty region repaints both.
     */
    private GfxRect getCellBoundsSpan(int firstItemIndex, int lastItemIndex) {
        GfxRect bounds = this.getCellBounds(firstItemIndex);
        GfxRect lastBounds = this.getCellBounds(lastItemIndex);
        bounds.union(lastBounds);
        return bounds;
    }

    /**
     * Returns 2 after moving the selection or running the adapter command, 1 when nothing moved,
     * and 3 when the command key finds no adapter. Moving off the page scrolls by one row and
     * repaints everything; otherwise only the two affected cells are marked dirty while visible.
     */
    protected int handlePageKey(int keyCode) {
        int res = 1;
        int total = this.adapter.getRowCount(this);
        int previousIndex = this.selectedIndex;
        switch (keyCode) {
            case 3: {
                int nextIndex = this.selectedIndex + this.columns;
                // Example with 3 columns and 8 items: from 5 the target 8 is past the end, and
                // since 5 is not on the last row (5 / 3 = 1, 7 / 3 = 2) the selection jumps to 7;
                // from 6, already on the last row, it stays.
                if (nextIndex >= total && this.columns > 0) {
                    int lastIndex = total - 1;
                    if (this.selectedIndex / this.columns == lastIndex / this.columns) {
                        nextIndex = this.selectedIndex;
                    } else {
                        nextIndex = lastIndex;
                    }
                }
                if (nextIndex != this.selectedIndex) {
                    this.selectedIndex = nextIndex;
                    if (this.firstVisible + this.rows * this.columns <= this.selectedIndex) {
                        this.firstVisible += this.columns;
                        PageManager.clearScreen();
                    } else if (this.visible) {
                        GfxRect bounds = this.getCellBoundsSpan(this.selectedIndex, previousIndex);
                        PageManager.markDirty(bounds.x, bounds.y, bounds.width, bounds.height);
                    } else {
                        PageManager.clearScreen();
                    }
                    return 2;
                }
                res = 1;
                break;
            }
            case 4: {
                int nextIndex = this.selectedIndex - 1;
                // Moves back only within the same row: with 3 columns, going from 3 to 2 would
                // change row and is ignored. The nextIndex >= 0 test comes first because -1 / 3 is
                // 0 in Java and would pass the row check.
                if (nextIndex >= 0 && this.selectedIndex / this.columns == nextIndex / this.columns) {
                    this.selectedIndex = nextIndex;
                    if (this.selectedIndex < this.firstVisible) {
                        this.firstVisible -= this.columns;
                        PageManager.clearScreen();
                    } else if (this.visible) {
                        GfxRect bounds = this.getCellBoundsSpan(this.selectedIndex, previousIndex);
                        PageManager.markDirty(bounds.x, bounds.y, bounds.width, bounds.height);
                    } else {
                        PageManager.clearScreen();
                    }
                    return 2;
                }
                res = 1;
                break;
            }
            case 5: {
                if (this.adapter != null) {
                    this.adapter.getCommand(this);
                    return 2;
                }
                res = 3;
                break;
            }
            case 6: {
                int nextIndex = this.selectedIndex + 1;
                // Moves forward only within the same row and never past the last item.
                if (nextIndex < total && this.selectedIndex / this.columns == nextIndex / this.columns) {
                    this.selectedIndex = nextIndex;
                    if (this.firstVisible + this.rows * this.columns <= this.selectedIndex) {
                        this.firstVisible += this.columns;
                        PageManager.clearScreen();
                    } else if (this.visible) {
                        GfxRect bounds = this.getCellBoundsSpan(this.selectedIndex, previousIndex);
                        PageManager.markDirty(bounds.x, bounds.y, bounds.width, bounds.height);
                    } else {
                        PageManager.clearScreen();
                    }
                    return 2;
                }
                res = 1;
                break;
            }
            case 8: {
                int nextIndex = this.selectedIndex - this.columns;
                // On the first row the target is negative and nothing happens; the inequality only
                // fails when columns is 0.
                if (nextIndex >= 0 && nextIndex != this.selectedIndex) {
                    this.selectedIndex = nextIndex;
                    if (this.selectedIndex < this.firstVisible) {
                        this.firstVisible -= this.columns;
                        PageManager.clearScreen();
                    } else if (this.visible) {
                        GfxRect bounds = this.getCellBoundsSpan(this.selectedIndex, previousIndex);
                        PageManager.markDirty(bounds.x, bounds.y, bounds.width, bounds.height);
                    } else {
                        PageManager.clearScreen();
                    }
                    return 2;
                }
                res = 1;
            }
        }
        return res;
    }

    /**
     * Moves by single items; the view shifts by one item when the selection leaves a window of
     * columns cells, so rows play no part here. Each move repaints the whole screen.
     */
    protected int handleListKey(int keyCode) {
        int rc = 1;
        int totalItems = this.adapter.getRowCount(this);
        switch (keyCode) {
            case 3:
            case 6: {
                int nextIdx = this.selectedIndex + 1;
                if (nextIdx < totalItems) {
                    this.selectedIndex = nextIdx;
                    if (this.selectedIndex - this.firstVisible >= this.columns) {
                        ++this.firstVisible;
                    }
                    rc = 2;
                    PageManager.clearScreen();
                }
                return rc;
            }
            case 4:
            case 8: {
                int prevIdx = this.selectedIndex - 1;
                if (prevIdx >= 0) {
                    this.selectedIndex = prevIdx;
                    if (this.selectedIndex < this.firstVisible) {
                        --this.firstVisible;
                    }
                    rc = 2;
                    PageManager.clearScreen();
                }
                return rc;
            }
            case 5: {
                if (this.adapter != null) {
                    this.adapter.getCommand(this);
                    rc = 2;
                } else {
                    rc = 3;
                }
                return rc;
            }
        }
        rc = 1;
        return rc;
    }

    /**
     * Layout decides the key model: whole-row paging with two-dimensional moves, or single-item
     * stepping.
     */
    public final int keyAction(int keyCode) {
        if (this.layout == 1001) {
            return this.handlePageKey(keyCode);
        }
        return this.handleListKey(keyCode);
    }

    /**
     * Maps the touch point to a cell relative to firstVisible and selects that item without
     * scrolling. Example: y 20, cellHeight 50, touch y 130 gives row 2; with 3 columns, col 1 and
     * firstVisible 6 the item is 13.
     */
    public final void handleDrag(int touchX, int touchY) {
        if (this.cellHeight > 0 && this.cellWidth > 0) {
            int row = (touchY - this.y) / this.cellHeight;
            int col = (touchX - this.x) / this.cellWidth;
            int newSelected = this.firstVisible + row * this.columns + col;
            if (newSelected != this.selectedIndex && newSelected < this.adapter.getRowCount(this)) {
                this.selectedIndex = newSelected;
                PageManager.clearScreen();
            }
        }
    }

    /**
     * The first touch only records the point. Later calls compare with it and step once the drag
     * passes half a cell: by a row of columns items in layout 1001, by one item otherwise. The
     * stored point is then moved to the current one, so a long drag steps repeatedly. Example:
     * cellHeight 60 needs more than 30 px of vertical movement.
     */
    protected final void handleFlick(int touchX, int touchY) {
        if (this.touchX != -1 && this.touchY != -1) {
            if (this.layout == 1001) {
                int diff = this.touchY - touchY;
                if (diff > this.cellHeight >> 1) {
                    int total = this.adapter.getRowCount(this);
                    if (this.firstVisible + this.rows * this.columns < total) {
                        this.firstVisible += this.columns;
                        PageManager.clearScreen();
                    }
                    // The anchor moves even when no scroll was possible, so further movement is
                    // measured from here.
                    this.touchX = touchX;
                    this.touchY = touchY;
                } else if (diff < -(this.cellHeight >> 1)) {
                    if (this.firstVisible - this.columns >= 0) {
                        this.firstVisible -= this.columns;
                        PageManager.clearScreen();
                    }
                    this.touchX = touchX;
                    this.touchY = touchY;
                }
            } else {
                int diff = this.touchX - touchX;
                if (diff > this.cellWidth >> 1) {
                    int total = this.adapter.getRowCount(this);
                    // Steps forward only while items remain beyond the visible window of columns
                    // cells.
                    if (this.firstVisible + this.columns < total) {
                        ++this.firstVisible;
                        PageManager.clearScreen();
                    }
                    this.touchX = touchX;
                } else if (diff < -(this.cellWidth >> 1)) {
                    if (this.firstVisible > 0) {
                        --this.firstVisible;
                        PageManager.clearScreen();
                    }
                    this.touchX = touchX;
                }
            }
        } else {
            this.touchX = touchX;
            this.touchY = touchY;
        }
    }
}
