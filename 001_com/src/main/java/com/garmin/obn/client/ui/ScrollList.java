/*
 * Vertical list widget that shows a window of rowCount rows from an ItemSource, tracking the
 * selected item and the first one shown. layout derives row height and the arrow positions from
 * the bounds. handleKey moves the selection by one, by a page or to either end, adjusting topIndex
 * so the selection stays visible, then reports through onScroll and a redraw. getItemType on the
 * model is used throughout as the item count. Painting delegates each visible row to an
 * ItemRenderer, fetched from UiFactory when none was supplied.
 */
package com.garmin.obn.client.ui;

import unnamed.Graphics2;
import unnamed.Region;

public class ScrollList extends Widget {
  protected int scrollBarX;
  protected int upArrowY;
  protected int downArrowY;
  protected int rightEdge;
  protected int bottomEdge;
  protected int rowHeight;
  protected int rowCount;
  /**
   * Stored from the constructor's visible argument and only returned by getVisibleRows; paging
   * uses rowCount.
   */
  protected int visibleRows;
  protected ItemSource model;
  private ItemRenderer renderer;
  /**
   * Index of the item painted in row 0.
   */
  private int topIndex;
  protected int selectedIndex;

  public ScrollList(int x, int y, int width, int height, int rows, int visible, ItemSource model) {
    this(x, y, width, height, rows, visible, model, (ItemRenderer)null);
  }

  public ScrollList(int x, int y, int width, int height, int rows, int visible, ItemSource model, ItemRenderer renderer) {
    this.model = null;
    this.renderer = null;
    this.topIndex = 0;
    this.selectedIndex = 0;
    this.model = model;
    this.renderer = renderer;
    this.layout(x, y, width, height, rows, visible);
  }

  public void layout(int x, int y, int width, int height, int rows, int visible) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    // Integer division: height 100 with 3 rows gives 33-pixel rows and bottomEdge at y + 98, and
    // leftover pixels fall below bottomEdge. rows must not be 0.
    this.rowHeight = height / rows;
    this.rightEdge = x + width - 1;
    this.bottomEdge = y + this.rowHeight * rows - 1;
    int spacing = MenuDrawing.getItemSpacing();
    // The arrow column sits 7 pixels plus item spacing and margin in from the right edge. One
    // arrow goes near the top, the other 8 pixels plus margin above bottomEdge.
    this.scrollBarX = this.rightEdge - 7 - spacing - MenuDrawing.getMarginWidth();
    this.upArrowY = y + spacing + MenuDrawing.getMarginWidth() + 3;
    this.downArrowY = this.bottomEdge - 8 - MenuDrawing.getMarginWidth();
    this.rowCount = rows;
    this.visibleRows = visible;
  }

  public int handleKey(int key) {
    int result = 1;
    int previousTop = this.topIndex;
    switch(key) {
    case 3:
      // Key 3 moves down one item; at the last item nothing changes and 0 is returned.
      int itemCount = this.model.getItemType(this);
      if (this.selectedIndex < itemCount - 1) {
        ++this.selectedIndex;
        // The selection left the window, so the list scrolls by one and redraws everything.
        if (this.selectedIndex >= this.topIndex + this.rowCount) {
          ++this.topIndex;
          this.onScroll(this.topIndex, previousTop);
          ScreenManager.redrawScreen();
        } else {
          // Otherwise it redraws two rows starting at the previous selection, covering both the
          // old and new highlight.
          int row = this.selectedIndex - this.topIndex - 1;
          int rowY = this.y + row * this.rowHeight;
          this.onScroll(this.topIndex, previousTop);
          ScreenManager.redrawRegion(this.x, rowY, this.width, this.rowHeight << 1);
        }

        result = 2;
      } else {
        result = 0;
      }
      break;
    case 5:
      if (this.model != null) {
        // Key 5 hands the list to the model to act on the selection.
        this.model.resolve(this);
        result = 2;
      } else {
        result = 3;
      }
      break;
    case 8:
      // Key 8 mirrors key 3 upward; the two-row redraw starts at the new selection and covers the
      // old one below it.
      if (this.selectedIndex > 0) {
        --this.selectedIndex;
        if (this.selectedIndex < this.topIndex) {
          --this.topIndex;
          this.onScroll(this.topIndex, previousTop);
          ScreenManager.redrawScreen();
        } else {
          int row = this.selectedIndex - this.topIndex;
          int rowY = this.y + row * this.rowHeight;
          this.onScroll(this.topIndex, previousTop);
          ScreenManager.redrawRegion(this.x, rowY, this.width, this.rowHeight << 1);
        }

        result = 2;
      } else {
        result = 0;
      }
      break;
    case 9:
      this.model.getItemType(this);
      int newTop;
      // Key 9 pages up. Within the first page it jumps to item 0; otherwise the window moves up so
      // the old selection becomes the last visible row, and the selection goes to its top. For
      // example, selected 12 with 5 rows gives top 8, selected 8.
      if (this.selectedIndex < this.rowCount) {
        this.topIndex = 0;
        this.selectedIndex = 0;
      } else if ((newTop = this.selectedIndex - this.rowCount + 1) <= 0) {
        this.topIndex = 0;
        this.selectedIndex = this.rowCount - 1;
      } else {
        this.topIndex = newTop;
        this.selectedIndex = this.topIndex;
      }

      this.onScroll(this.topIndex, previousTop);
      ScreenManager.redrawScreen();
      result = 2;
      break;
    case 10:
      int total;
      // Key 10 pages down. When at most rowCount items remain from the selection, it shows the
      // last page and selects the last item: 20 items, 5 rows, selected 16 gives top 15, selected
      // 19. Otherwise the window starts at the old selection and the selection moves rowCount - 1
      // down: selected 3 gives top 3, selected 7.
      if ((total = this.model.getItemType(this)) - this.selectedIndex <= this.rowCount) {
        this.topIndex = total <= this.rowCount ? 0 : total - this.rowCount;
        this.selectedIndex = total - 1;
      } else {
        int lastIndex;
        if ((lastIndex = this.selectedIndex + this.rowCount - 1) - total >= 0) {
          this.topIndex = total - this.rowCount;
          this.selectedIndex = this.topIndex;
        } else {
          this.topIndex = this.selectedIndex;
          this.selectedIndex = lastIndex;
        }
      }

      this.onScroll(this.topIndex, previousTop);
      ScreenManager.redrawScreen();
      result = 2;
      break;
    case 11:
      // Key 11 jumps to the first item; key 12 below jumps to the last, with the window showing
      // the final page.
      this.selectedIndex = 0;
      this.topIndex = 0;
      this.onScroll(this.topIndex, previousTop);
      ScreenManager.redrawScreen();
      result = 2;
      break;
    case 12:
      int size = this.model.getItemType(this);
      this.selectedIndex = size - 1;
      if (size < this.rowCount) {
        this.topIndex = 0;
      } else {
        this.topIndex = size - this.rowCount;
      }

      this.onScroll(this.topIndex, previousTop);
      ScreenManager.redrawScreen();
      result = 2;
      break;
    default:
      result = 1;
    }

    return result;
  }

  protected void onScroll(int newTop, int oldTop) {
  }

  public final int getSelectedIndex() {
    return this.selectedIndex;
  }

  public final int getVisibleRows() {
    return this.visibleRows;
  }

  public void setSelectedIndex(int index) {
    // The same index does nothing, not even a redraw; an out-of-range index changes nothing but
    // still redraws.
    if (index != this.selectedIndex) {
      int count = this.model.getItemType(this);
      if (index >= 0 && index < count) {
        this.selectedIndex = index;
        this.topIndex = this.selectedIndex;
        // The window starts at the selection but is pulled back to show a full last page: 10
        // items, 4 rows and index 8 give top 6. Fewer items than rows gives top 0.
        if (this.topIndex + this.rowCount >= count) {
          this.topIndex = count - this.rowCount;
          if (this.topIndex < 0) {
            this.topIndex = 0;
          }
        }
      }

      ScreenManager.redrawScreen();
    }
  }

  /**
   * Sets the window start directly, with no range check and no redraw.
   */
  public void setTopIndex(int index) {
    this.topIndex = index;
  }

  public void paint(Graphics2 g, boolean focused) {
    int count = this.model.getItemType(this);
    int row = 0;
    int index = this.topIndex;

    // Paints at most rowCount items from topIndex, stopping at the end of the list; only the
    // selected item is highlighted, and only when focused.
    for(; index < this.topIndex + this.rowCount && index < count; ++row) {
      this.paintItem(g, index, row, focused && index == this.selectedIndex);
      ++index;
    }

    boolean dayTheme = MenuColors.isDayTheme();
    // The arrow at upArrowY appears when items are hidden above, and the one at downArrowY when
    // items are hidden below.
    if (this.topIndex > 0) {
      MenuDrawing.drawDownArrow(g, this.scrollBarX, this.upArrowY, dayTheme);
    }

    if (this.topIndex + this.rowCount < this.model.getItemType(this)) {
      MenuDrawing.drawUpArrow(g, this.scrollBarX, this.downArrowY, dayTheme);
    }

  }

  protected void paintItem(Graphics2 g, int index, int row, boolean selected) {
    // The renderer is fetched lazily, so lists built without one use UiFactory's navigator.
    if (this.renderer == null) {
      this.renderer = UiFactory.getNavigator();
    }

    int rowY = this.y + row * this.rowHeight;
    // Rows outside the current clip are skipped, so the two-row redraws from handleKey repaint
    // only those rows.
    if (Region.intersects(this.x, rowY, this.width, this.rowHeight, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight())) {
      this.renderer.drawItem(g, this, this.model, index, this.x, rowY, this.width, this.rowHeight);
    }

  }
}
