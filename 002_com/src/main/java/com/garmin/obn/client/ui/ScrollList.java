/*
 * A vertical list widget that shows visibleRows rows of a DataSource, starting at firstRow, with
 * one selectedRow highlighted. getColumnSpan turns keys into moves, keeping the selection inside
 * the visible window by shifting firstRow. It then calls onScrolled, and after that either a full
 * refresh or a repaint of just the two affected rows. Row drawing goes through a Theme, which
 * defaults to the shared resources on first paint. The caller must keep firstRow and selectedRow
 * within the source's row count.
 */
package com.garmin.obn.client.ui;

import unnamed.Graphics;

public class ScrollList extends Widget {

    protected int leftEdge;
    protected int topY;
    protected int bottomY;
    protected int rightEdge;
    protected int listBottom;
    protected int rowHeight;
    protected int visibleRows;
    protected int pageSize;
    protected DataSource source;
    private Theme rowPainter;
    protected int firstRow;
    protected int selectedRow;
    protected boolean animate;

    public ScrollList(int left, int top, int w, int h, int rows, int page, DataSource dataSource) {
        this(left, top, w, h, rows, page, dataSource, null);
    }

    public ScrollList(int left, int top, int w, int h, int rows, int page, DataSource dataSource, Theme painter) {
        source = null;
        rowPainter = null;
        firstRow = 0;
        selectedRow = 0;
        source = dataSource;
        rowPainter = painter;
        animate = true;
        setBounds(left, top, w, h, rows, page);
    }

    /**
     * rowHeight uses integer division, so spare pixels are dropped: h 100 with 3 rows gives
     * 33-pixel rows and listBottom at top + 98. The arrow column sits 7 pixels plus an inset and
     * the scrollbar width left of the right edge. The arrows are inset from the top and bottom by
     * twice Display.getInset().
     */
    public void setBounds(int left, int top, int w, int h, int rows, int page) {
        x = left;
        y = top;
        width = w;
        height = h;
        rowHeight = h / rows;
        rightEdge = left + w - 1;
        listBottom = top + rowHeight * rows - 1;
        int inset = Display.getInset();
        leftEdge = (rightEdge - 7 - inset) - Display.getScrollbarWidth();
        topY = top + (inset << 1);
        bottomY = (listBottom - (inset << 1)) - 1;
        visibleRows = rows;
        pageSize = page;
    }

    public final void setAnimate(boolean flag) {
        animate = flag;
    }

    /**
     * Returns 2 after handling a key, 0 when a one-step move is already at the end of the list, 3
     * when key 5 has no source, and 1 for any other key.
     */
    public int getColumnSpan(int key) {
        int result = 1;
        int previousFirst = firstRow;
        switch (key) {
            // Moving up one row repaints two rows starting at the new selection, which covers the
            // old highlight just below it. Scrolling past the top instead shifts firstRow and
            // redraws everything.
            case 8:
                if (selectedRow > 0) {
                    selectedRow--;
                    if (selectedRow < firstRow) {
                        firstRow--;
                        onScrolled(firstRow, previousFirst);
                        ScreenManager.refresh();
                    } else {
                        int offset = selectedRow - firstRow;
                        int rowY = y + offset * rowHeight;
                        onScrolled(firstRow, previousFirst);
                        if (animate) {
                            ScreenManager.repaintRegion(x, rowY, width, rowHeight << 1);
                        } else {
                            ScreenManager.refresh();
                        }
                    }
                    result = 2;
                } else {
                    result = 0;
                }
                break;
            case 3:
            {
                int count = source.getCount();
                if (selectedRow < count - 1) {
                    selectedRow++;
                    if (selectedRow >= firstRow + visibleRows) {
                        firstRow++;
                        onScrolled(firstRow, previousFirst);
                        ScreenManager.refresh();
                    } else {
                        // The offset is one less than for an upward move, because the old
                        // highlight now sits just above the new one; the two-row repaint covers
                        // both.
                        int offset = selectedRow - firstRow - 1;
                        int rowY = y + offset * rowHeight;
                        onScrolled(firstRow, previousFirst);
                        if (animate) {
                            ScreenManager.repaintRegion(x, rowY, width, rowHeight << 1);
                        } else {
                            ScreenManager.refresh();
                        }
                    }
                    result = 2;
                } else {
                    result = 0;
                }
                break;
            }

            // Pages forward. With 20 rows, 5 visible and row 3 selected, the window starts at 3
            // and the selection moves to 7. From row 16, the rest fits in one window, so firstRow
            // becomes 15 and the selection becomes the last row, 19.
            case 10:
            {
                int count = source.getCount();
                if (count - selectedRow <= visibleRows) {
                    int top = 0;
                    if (count > visibleRows) {
                        top = count - visibleRows;
                    }
                    firstRow = top;
                    selectedRow = count - 1;
                } else if (count - (selectedRow + visibleRows - 1) <= 0) {
                    firstRow = count - visibleRows;
                    selectedRow = firstRow;
                } else {
                    firstRow = selectedRow;
                    selectedRow = (firstRow + visibleRows) - 1;
                }
                onScrolled(firstRow, previousFirst);
                ScreenManager.refresh();
                result = 2;
                break;
            }
            // Pages back. Any selection inside the first window goes to row 0. Otherwise, for
            // example with 5 visible and row 12 selected, both firstRow and the selection become
            // 8.
            case 9:
            {
                source.getCount();
                if (selectedRow < visibleRows) {
                    firstRow = 0;
                    selectedRow = 0;
                } else {
                    int top = selectedRow - visibleRows + 1;
                    if (top <= 0) {
                        firstRow = 0;
                        selectedRow = visibleRows - 1;
                    } else {
                        firstRow = top;
                        selectedRow = firstRow;
                    }
                }
                onScrolled(firstRow, previousFirst);
                ScreenManager.refresh();
                result = 2;
                break;
            }
            // Jumps to the last row. firstRow stays at 0 when every row fits; otherwise the last
            // row ends the window.
            case 12:
            {
                int count = source.getCount();
                selectedRow = count - 1;
                if (count < visibleRows) {
                    firstRow = 0;
                } else {
                    firstRow = count - visibleRows;
                }
                onScrolled(firstRow, previousFirst);
                ScreenManager.refresh();
                result = 2;
                break;
            }
            case 5:
                if (source != null) {
                    source.createScreen(this);
                    result = 2;
                } else {
                    result = 3;
                }
                break;

            case 11:
            {
                selectedRow = 0;
                firstRow = 0;
                onScrolled(firstRow, previousFirst);
                ScreenManager.refresh();
                result = 2;
                break;
            }
        }
        return result;
    }

    /**
     * A hook for subclasses, called after each move and before the repaint. It receives the new
     * and the previous first row, which are equal when the window did not shift.
     */
    protected void onScrolled(int newFirst, int oldFirst) {
    }

    public final int getSelectedRow() {
        return selectedRow;
    }

    public final int getPageSize() {
        return pageSize;
    }

    /**
     * Puts the row at the top of the window, but pulls the window back so that it ends on the last
     * row. For example, with 10 rows and 4 visible, row 8 gives firstRow 6. An out-of-range row
     * changes nothing but still refreshes.
     */
    public void selectRow(int row) {
        if (row != selectedRow) {
            int count = source.getCount();
            if (row >= 0 && row < count) {
                selectedRow = row;
                firstRow = selectedRow;
                if (firstRow + visibleRows >= count) {
                    firstRow = count - visibleRows;
                    if (firstRow < 0) {
                        firstRow = 0;
                    }
                }
            }
            ScreenManager.refresh();
        }
    }

    /**
     * There is no clamping here, so the caller must keep the value between 0 and the row count.
     */
    public void setFirstRow(int row) {
        firstRow = row;
    }

    public void paint(Graphics g, boolean focused) {
        int count = source.getCount();
        int slot = 0;
        if (rowPainter == null) {
            rowPainter = Resources.getResources();
        }
        // slot counts screen positions from 0 while row counts source indexes, so rowY depends
        // only on slot. Only the focused list shows a selection highlight.
        for (int row = firstRow; row < firstRow + visibleRows && row < count; row++) {
            int rowY = y + slot * rowHeight;
            boolean selected = focused && row == selectedRow;
            paintRow(g, row, slot, x, rowY, width, rowHeight, selected);
            slot++;
        }

        boolean dark = Palette.isDarkMode();
        // The arrows show only when rows are hidden above or below the window.
        if (firstRow > 0) {
            Display.drawUpArrow(g, leftEdge, topY, dark);
        }
        if (firstRow + visibleRows < source.getCount()) {
            Display.drawDownArrow(g, leftEdge, bottomY, dark);
        }
    }

    protected void paintRow(Graphics g, int row, int slot, int rowX, int rowY, int rowWidth, int cellHeight, boolean selected) {
        // Rows outside the clip are skipped, so a two-row repaint calls the theme only for the
        // rows it touches.
        if (!g.getClipRect().intersects(rowX, rowY, rowWidth, rowHeight)) {
            return;
        } else {
            rowPainter.drawRow(g, this, source, row, rowX, rowY, rowWidth, cellHeight);
            return;
        }
    }
}
