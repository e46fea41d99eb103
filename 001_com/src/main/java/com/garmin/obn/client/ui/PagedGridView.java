/*
 * Lays out item images with captions from an ItemSource as a paged grid (mode 1001) or as a single
 * horizontally scrolling row (mode 1002), and moves a selection through them with keys. setup and
 * reset compute the layout in order: column width, then a font that fits that width, then row
 * height measured with that font, then arrow positions. paint walks items from topIndex and hands
 * each cell to paintItem, which skips cells outside the clip. keyPressed picks navigateGrid or
 * navigateList, which change selectedIndex and topIndex together and request a redraw.
 */
package com.garmin.obn.client.ui;

import unnamed.Bitmap;
import unnamed.FontUtil;
import unnamed.Graphics2;
import unnamed.Region;
import unnamed.TextMetrics;

public class PagedGridView extends ScrollList {
    /**
     * Scratch regions overwritten on every paintItem call: the cell being drawn and the current
     * clip.
     */
    private Region cellRect = new Region();
    private Region viewRect = new Region();
    /**
     * Pixel height of one row and pixel width of one column; both are 0 after a failed layout.
     */
    protected int rowHeight;
    protected int columnWidth;
    /**
     * Size of the visible window in items; a full page holds rows times columns items.
     */
    private int columns;
    private int rows;
    /**
     * Horizontal arrow positions, set only in single-row mode.
     */
    private int leftArrowX;
    private int rightArrowX;
    /**
     * Index of the first visible item; grid navigation moves it by whole rows, row navigation by
     * one item.
     */
    private int topIndex;
    private boolean hasScrollbar = false;
    /**
     * When true, a move that stays on the page redraws only the old and new cells instead of the
     * whole screen.
     */
    private boolean animateScroll = false;
    private boolean showCursor = true;
    protected TextMetrics font;
    // 1001 lays the items out as a grid, 1002 as a single row
    protected int layoutMode = 1001;

    /**
     * Builds a view at the origin with no layout; reset supplies the layout afterwards.
     */
    private PagedGridView(final ItemSource source) {
        super(0, 0, 0, 0, 0, 0, source);
    }

    /**
     * Grid-mode view whose row count is always derived from the item content.
     */
    private PagedGridView(final int x, final int y, final int width, final int height, final int rows, final int columns, final ItemSource source) {
        this(x, y, width, height, 0, columns, 1001, source);
    }

    public PagedGridView(final int x, final int y, final int width, final int height, final int rows, final int columns, final int layoutMode, final ItemSource source) {
        super(x, y, width, height, 0, 0, source);
        setup(x, y, width, height, rows, columns, layoutMode);
    }

    /**
     * Recomputes the whole layout. The order matters: columnWidth must exist before chooseFont
     * tests the sample string against it, and the font must exist before computeRows adds its
     * height.
     */
    public final void setup(final int x, final int y, final int width, final int height, final int rows, final int columns, final int layoutMode) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.layoutMode = layoutMode;
        computeColumns(width, columns);
        chooseFont();
        try {
            // Single-row mode: one row that fills the full height.
            if (this.layoutMode == 1002) {
                this.rowHeight = height;
                this.rows = 1;
            }
            else if (rows <= 0) {
                this.rowHeight = computeRows(this.model, height);
                this.rows = height / this.rowHeight;
            }
            else {
                this.rows = rows;
                this.rowHeight = height / this.rows;
            }
            final int itemCount = this.model.getItemType(this);
            // A single column with fewer items than rows shrinks rows to the item count, so the
            // rows still fill the height; for example, height 120 and 3 items give rowHeight 40.
            // With no items the division throws and the catch leaves both values at 0.
            if (this.columns == 1 && this.rows > itemCount) {
                this.rows = itemCount;
                this.rowHeight = height / this.rows;
            }
        }
        catch (Exception ex) {
            // Any failure, including a derived row height of 0, leaves an empty layout.
            this.rowHeight = 0;
            this.rows = 0;
        }
        layoutBounds(x, y, width, height);
    }

    /**
     * Takes the first font, and switches to the variant with last argument 8 when the sample
     * caption is wider than one column.
     */
    protected void chooseFont() {
        this.font = FontUtil.getFont(64, 1, 0);
        if (this.font.stringWidth("Food, Hotel...") > this.columnWidth) {
            this.font = FontUtil.getFont(64, 1, 8);
        }
    }

    /**
     * A column count above 0 splits the width evenly. Otherwise the column width comes from the
     * first item's image, and the count is capped so there are never more columns than items.
     */
    private void computeColumns(final int n, final int columns) {
        try {
            if (columns > 0) {
                this.columns = columns;
                this.columnWidth = n / this.columns;
            }
            else {
                this.columnWidth = this.measureColumns(this.model, n);
                this.columns = n / this.columnWidth;
                final int itemType = this.model.getItemType(this);
                // Example: width 200 and image width 40 give columnWidth 66 and 3 columns; with
                // only 2 items this becomes 2 columns of 100.
                if (this.columns > itemType) {
                    this.columns = itemType;
                    this.columnWidth = n / this.columns;
                }
            }
        }
        catch (Exception ex) {
            // A measured width of 0 makes the division above throw, so both values end up 0.
            this.columnWidth = 0;
            this.columns = 0;
        }
    }

    /**
     * right is one past the last column and bottom is the last pixel row. arrowPos is shared: it
     * is an x position in grid mode and a y position in row mode.
     */
    private void layoutBounds(final int x, final int y, final int width, final int height) {
        this.right = x + width;
        this.bottom = y + height - 1;
        final int itemSpacing = MenuDrawing.getItemSpacing();
        // Grid mode puts both arrows near the right edge, one near the top and one near the
        // bottom.
        if (this.layoutMode == 1001) {
            this.arrowPos = this.right - 7 - itemSpacing - MenuDrawing.getMarginWidth();
            this.upArrowY = y + itemSpacing + MenuDrawing.getMarginWidth() + 3;
            this.downArrowY = this.bottom - 8 - MenuDrawing.getMarginWidth();
        }
        else {
            // Row mode puts both arrows near the bottom edge, one near the left and one near the
            // right.
            this.arrowPos = this.bottom - 8 - itemSpacing - MenuDrawing.getMarginWidth();
            this.leftArrowX = x + itemSpacing + MenuDrawing.getMarginWidth() + 3;
            this.rightArrowX = this.right - 7 - MenuDrawing.getMarginWidth();
        }
    }

    /**
     * Aims for a pitch of one and a half image widths, then spreads the width evenly over as many
     * columns as fit. Example: n 200 and image width 40 give a pitch of 60, 200/60 = 3 columns,
     * result 66. An image width of 0, an item of another type, or a pitch wider than n makes a
     * division throw and returns 0, as does an empty source.
     */
    private int measureColumns(final ItemSource itemSource, final int n) {
        int n2 = 0;
        try {
            if (itemSource != null && itemSource.getItemType(this) > 0) {
                final Object itemData = itemSource.getItemData(this, 0);
                int n3 = 0;
                if (itemData instanceof SpriteFrame) {
                    n3 = ((SpriteFrame)itemData).getFrameWidth();
                }
                else if (itemData instanceof Bitmap) {
                    n3 = ((Bitmap)itemData).getWidth();
                }
                n2 = (n / (n / (n3 + (n3 >> 1))));
            }
        }
        catch (Exception ex) {
            n2 = 0;
        }
        return n2;
    }

    /**
     * Works like measureColumns, but the pitch is image height plus font height plus a quarter of
     * that sum. Example: n 100, image 30 and font 10 give 40 + 10 = 50, 100/50 = 2 rows, result
     * 50. It reads this.font, and any exception returns 0.
     */
    protected int computeRows(final ItemSource itemSource, final int n) {
        int n2 = 0;
        try {
            if (itemSource != null && itemSource.getItemType(this) > 0) {
                final Object itemData = itemSource.getItemData(this, 0);
                final int fontHeight = this.font.getHeight();
                int n4 = 0;
                if (itemData instanceof SpriteFrame) {
                    n4 = ((SpriteFrame)itemData).getFrameHeight();
                }
                else if (itemData instanceof Bitmap) {
                    n4 = ((Bitmap)itemData).getHeight();
                }
                n4 += fontHeight;
                n2 = (n / (n / (n4 + (n4 >> 2))));
            }
        }
        catch (Exception ex) {
            n2 = 0;
        }
        return n2;
    }

    /**
     * Builds a view placed at x 2. When itemHeight equals the full height, rows are derived from
     * the content; otherwise reset measures rows against itemHeight.
     */
    public static final PagedGridView create(final int x, final int y, final int width, final int height, final int columns, final int itemHeight, final ItemSource itemSource) {
        if (itemHeight == height) {
            return new PagedGridView(2, y, width, height, 0, columns, itemSource);
        }
        final PagedGridView view = new PagedGridView(itemSource);
        view.reset(2, y, width, height, columns, itemHeight);
        return view;
    }

    /**
     * Works like setup in grid mode, but the row height is measured against itemHeight. That
     * measurement runs before chooseFont, so it uses any font from an earlier layout. If it yields
     * 0, the row height is measured against the full height instead.
     */
    public final void reset(final int x, final int y, final int width, final int height, final int columns, final int itemHeight) {
        if (itemHeight == height) {
            this.setup(x, y, width, height, 0, columns, 1001);
            return;
        }
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.layoutMode = 1001;
        final int computeRows = this.computeRows(this.model, itemHeight);
        this.computeColumns(width, columns);
        this.chooseFont();
        try {
            if (computeRows <= 0) {
                this.rowHeight = this.computeRows(this.model, height);
                this.rows = height / this.rowHeight;
            }
            else {
                this.rowHeight = computeRows;
                this.rows = height / this.rowHeight;
            }
        }
        catch (Exception ex) {
            this.rowHeight = 0;
            this.rows = 0;
        }
        this.layoutBounds(x, y, width, height);
    }

    public final int getTopIndex() {
        return this.topIndex;
    }

    public final int getRowCount() {
        return this.rows;
    }

    public final int getColumnCount() {
        return this.columns;
    }

    /**
     * Values outside 0 to item count minus 1 are ignored, and the selection is not adjusted.
     */
    public final void setTopIndex(final int n) {
        final int itemType = this.model.getItemType(this);
        if (n >= 0 && n < itemType) {
            this.topIndex = n;
        }
    }

    /**
     * Out-of-range indexes are ignored. topIndex is left unchanged, so the new selection may lie
     * off the page.
     */
    public final void setSelectedIndex(final int selectedIndex) {
        final int itemType = this.model.getItemType(this);
        if (selectedIndex >= 0 && selectedIndex < itemType) {
            this.selectedIndex = selectedIndex;
        }
    }

    public final void enableAnimation(final boolean b) {
        this.animateScroll = b;
    }

    /**
     * Hides the selection gradient in paintItem; the argument is not read.
     */
    public final void disableCursor(final boolean b) {
        this.showCursor = false;
    }

    /**
     * When b is false, no cell is drawn as selected.
     */
    @Override
    public final void paint(final Graphics2 graphics2, final boolean b) {
        final int itemType = this.model.getItemType(this);
        // Walks items from topIndex and starts a new row each time the column count is reached. It
        // stops after rows + 1 rows, so a partly visible row is drawn too.
        for (int i = this.topIndex, n2 = 0, n3 = 0; i < itemType && n2 < this.rows + 1; ++i, ++n3) {
            if (n3 == this.columns) {
                ++n2;
                n3 = 0;
            }
            this.paintItem(graphics2, i, n2, n3, b && i == this.selectedIndex);
        }
        final boolean dayTheme = MenuColors.isDayTheme();
        // An arrow at the upper (or left) position shows there are items before topIndex.
        if (this.topIndex > 0) {
            if (this.layoutMode == 1001) {
                MenuDrawing.drawDownArrow(graphics2, this.arrowPos, this.upArrowY, dayTheme);
            }
            else {
                MenuDrawing.drawLeftArrow(graphics2, this.leftArrowX, this.arrowPos, dayTheme);
            }
        }
        // An arrow at the lower (or right) position shows there are items past the end of the
        // page.
        if (this.topIndex + this.rows * this.columns < itemType) {
            if (this.layoutMode == 1001) {
                MenuDrawing.drawUpArrow(graphics2, this.arrowPos, this.downArrowY, dayTheme);
            }
            else {
                MenuDrawing.drawRightArrow(graphics2, this.rightArrowX, this.arrowPos, dayTheme);
            }
        }
    }

    /**
     * n is the item index, n2 the row and n3 the column within the window, and b tells whether to
     * highlight the cell.
     */
    protected void paintItem(final Graphics2 graphics2, final int n, final int n2, final int n3, final boolean b) {
        this.cellRect.x = this.x + n3 * this.columnWidth;
        this.cellRect.y = this.y + n2 * this.rowHeight;
        this.cellRect.width = this.columnWidth;
        this.cellRect.height = this.rowHeight;
        this.viewRect.x = graphics2.getClipX();
        this.viewRect.y = graphics2.getClipY();
        this.viewRect.width = graphics2.getClipWidth();
        this.viewRect.height = graphics2.getClipHeight();
        // Only cells that overlap the clip area are painted
        if (this.cellRect.x + this.cellRect.width > this.viewRect.x && this.cellRect.y + this.cellRect.height > this.viewRect.y
                && this.cellRect.x < this.viewRect.x + this.viewRect.width && this.cellRect.y < this.viewRect.y + this.viewRect.height) {
            final Object itemData = this.model.getItemData(this, n);
            int height = 0;
            if (itemData instanceof SpriteFrame) {
                height = ((SpriteFrame)itemData).getFrameHeight();
            }
            else if (itemData instanceof Bitmap) {
                height = ((Bitmap)itemData).getHeight();
                ((Bitmap)itemData).getWidth();
            }
            // Centers image plus caption vertically in the row. Example: rowHeight 50, font 10 and
            // image 30 give n5 40 and a top gap n4 of 5; items taller than the row get no gap.
            final int n5 = this.font.getHeight() + height;
            final int n4 = (this.rowHeight - n5 > 0) ? (this.rowHeight - n5) / 2 : 0;
            if (b && this.showCursor) {
                MenuDrawing.drawGradient(graphics2, this.cellRect.x, this.cellRect.y, this.cellRect.width, this.cellRect.height, MenuColors.getThemeColor(34), MenuColors.getThemeColor(35));
            }
            if (itemData != null) {
                // The image is drawn at the horizontal center of the cell, half its height below
                // the top gap.
                final int n6 = this.cellRect.x + (this.cellRect.width >> 1);
                final int n7 = this.cellRect.y + (height >> 1) + n4;
                if (itemData instanceof SpriteFrame) {
                    ((SpriteFrame)itemData).paint(graphics2, n6, n7);
                }
                else if (itemData instanceof Bitmap) {
                    graphics2.drawBitmap((Bitmap)itemData, n6, n7, 3);
                }
            }
            graphics2.setColor(b ? MenuColors.getThemeColor(9) : MenuColors.getThemeColor(8));
            graphics2.setFont(this.font);
            // The caption sits directly below the image, centered horizontally; a subclass can
            // override paintText to change how it is drawn.
            this.paintText(graphics2, this.model.getItemText(this, n, new IntTriple()), n, this.cellRect.x + (this.cellRect.width >> 1), this.cellRect.y + n4 + height, height);
        }
    }

    protected void paintText(final Graphics2 graphics2, final String s, final int n, final int n2, final int n3, final int n4) {
        graphics2.drawString(s, n2, n3, 17);
    }

    /**
     * Indexes before topIndex are clamped to the first visible cell. Example: 3 columns, topIndex
     * 3 and index 7 give offset 4, row 1, column 1.
     */
    private Region cellBounds(final int n) {
        final int offset = (n - this.topIndex >= 0) ? (n - this.topIndex) : 0;
        final int n2 = offset / this.columns;
        return new Region(this.x + offset % this.columns * this.columnWidth, this.y + n2 * this.rowHeight, this.columnWidth, this.rowHeight);
    }

    /**
     * Returns the smallest rectangle that covers both cells, written into the first Region.
     * Redrawing it repaints the moved-from and moved-to cells.
     */
    private Region unionBounds(final int n, final int n2) {
        final Region cellBounds = this.cellBounds(n);
        final Region cellBounds2 = this.cellBounds(n2);
        final int min = Math.min(cellBounds.x, cellBounds2.x);
        final int max = Math.max(cellBounds.x + cellBounds.width, cellBounds2.x + cellBounds2.width);
        final int min2 = Math.min(cellBounds.y, cellBounds2.y);
        final int max2 = Math.max(cellBounds.y + cellBounds.height, cellBounds2.y + cellBounds2.height);
        final int x = min;
        final int y = min2;
        final int width = max - min;
        final int height = max2 - min2;
        cellBounds.x = x;
        cellBounds.y = y;
        cellBounds.width = width;
        cellBounds.height = height;
        return cellBounds;
    }

    /**
     * Grid navigation: 4 and 6 move left and right within a row, 8 and 3 move up and down one row,
     * and 5 resolves the selection through the model. It returns 2 when the key is handled and 1
     * when it is not, which includes moves stopped at an edge.
     */
    protected int navigateGrid(final int n) {
        int n2 = 1;
        final int itemType = this.model.getItemType(this);
        // The old selection, kept to compute the region to redraw.
        final int selectedIndex = this.selectedIndex;
        switch (n) {
            case 4: {
                final int n4 = this.selectedIndex - 1;
                // The same-row test uses integer division: with 3 columns, index 3 cannot move
                // left to 2.
                if (n4 >= 0 && this.selectedIndex / this.columns == n4 / this.columns) {
                    this.selectedIndex = n4;
                    // Moving above the window scrolls it back one whole row, which needs a full
                    // redraw.
                    if (this.selectedIndex < this.topIndex) {
                        this.topIndex -= this.columns;
                        ScreenManager.redrawScreen();
                    }
                    else if (this.animateScroll) {
                        final Region unionBounds = this.unionBounds(this.selectedIndex, selectedIndex);
                        ScreenManager.redrawRegion(unionBounds.x, unionBounds.y, unionBounds.width, unionBounds.height);
                    }
                    else {
                        ScreenManager.redrawScreen();
                    }
                    n2 = 2;
                }
                break;
            }
            case 8: {
                final int selectedIndex2 = this.selectedIndex - this.columns;
                if (selectedIndex2 >= 0 && selectedIndex2 != this.selectedIndex) {
                    this.selectedIndex = selectedIndex2;
                    if (this.selectedIndex < this.topIndex) {
                        this.topIndex -= this.columns;
                        ScreenManager.redrawScreen();
                    }
                    else if (this.animateScroll) {
                        final Region unionBounds = this.unionBounds(this.selectedIndex, selectedIndex);
                        ScreenManager.redrawRegion(unionBounds.x, unionBounds.y, unionBounds.width, unionBounds.height);
                    }
                    else {
                        ScreenManager.redrawScreen();
                    }
                    n2 = 2;
                }
                break;
            }
            case 3: {
                int n4 = this.selectedIndex + this.columns;
                // Moving down past the end jumps to the last item, unless that item is in the
                // current row. Example: with 3 columns and 7 items, the target from 4 or 5 is 6;
                // from 6 nothing changes and 1 is returned.
                if (n4 >= itemType) {
                    final int n5 = itemType - 1;
                    n4 = n5;
                    if (this.selectedIndex / this.columns == n5 / this.columns) {
                        n4 = this.selectedIndex;
                    }
                }
                if (n4 != this.selectedIndex) {
                    this.selectedIndex = n4;
                    // Once the selection leaves the last visible row, the window scrolls down one
                    // row.
                    if (this.topIndex + this.rows * this.columns <= this.selectedIndex) {
                        this.topIndex += this.columns;
                        ScreenManager.redrawScreen();
                    }
                    else if (this.animateScroll) {
                        final Region unionBounds2 = this.unionBounds(this.selectedIndex, selectedIndex);
                        ScreenManager.redrawRegion(unionBounds2.x, unionBounds2.y, unionBounds2.width, unionBounds2.height);
                    }
                    else {
                        ScreenManager.redrawScreen();
                    }
                    n2 = 2;
                }
                break;
            }
            case 6: {
                final int n6 = this.selectedIndex + 1;
                if (n6 < itemType && this.selectedIndex / this.columns == n6 / this.columns) {
                    this.selectedIndex = n6;
                    if (this.topIndex + this.rows * this.columns <= this.selectedIndex) {
                        this.topIndex += this.columns;
                        ScreenManager.redrawScreen();
                    }
                    else if (this.animateScroll) {
                        final Region unionBounds3 = this.unionBounds(this.selectedIndex, selectedIndex);
                        ScreenManager.redrawRegion(unionBounds3.x, unionBounds3.y, unionBounds3.width, unionBounds3.height);
                    }
                    else {
                        ScreenManager.redrawScreen();
                    }
                    n2 = 2;
                }
                break;
            }
            case 5: {
                if (this.model != null) {
                    this.model.resolve(this);
                    n2 = 2;
                    break;
                }
                n2 = 3;
                break;
            }
        }
        return n2;
    }

    /**
     * Single-row navigation: 3 and 6 step forward and 4 and 8 step back, one item at a time, with
     * a window of columns items. Example: with 4 columns and topIndex 0, moving from 3 to 4
     * scrolls topIndex to 1.
     */
    protected int navigateList(final int n) {
        int n2 = 1;
        final int itemType = this.model.getItemType(this);
        switch (n) {
            case 3:
            case 6: {
                final int n4 = this.selectedIndex + 1;
                if (n4 < itemType) {
                    this.selectedIndex = n4;
                    if (this.selectedIndex - this.topIndex >= this.columns) {
                        ++this.topIndex;
                    }
                    n2 = 2;
                    ScreenManager.redrawScreen();
                }
                break;
            }
            case 4:
            case 8: {
                final int n5 = this.selectedIndex - 1;
                if (n5 >= 0) {
                    this.selectedIndex = n5;
                    if (this.selectedIndex < this.topIndex) {
                        --this.topIndex;
                    }
                    n2 = 2;
                    ScreenManager.redrawScreen();
                }
                break;
            }
            case 5: {
                if (this.model != null) {
                    this.model.resolve(this);
                    n2 = 2;
                    break;
                }
                n2 = 3;
                break;
            }
        }
        return n2;
    }

    @Override
    public final int keyPressed(final int n) {
        // Any layoutMode other than 1001 uses list navigation.
        if (this.layoutMode == 1001) {
            return this.navigateGrid(n);
        }
        return this.navigateList(n);
    }

    public final void onLayoutChanged(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
    }
}
