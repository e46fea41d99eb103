/*
 * Shows a window of visibleCount rows, starting at topIndex, over the adapter's rows, and tracks
 * selectedIndex. keyAction and the touch handlers move the selection and window, call the
 * onScrollChanged hook with the new and old top index, and ask PageManager for a repaint. paint
 * draws each visible row through paintItem, which delegates to a MenuItemRenderer fetched from
 * CdpProvider on first paint, and then draws indicators for rows above or below.
 */
package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.syspage.KeyCodes;

public class ScrollList extends Component {
   protected int arrowX;
   protected int upArrowY;
   protected int downArrowY;
   protected int rightEdge;
   protected int bottomEdge;
   /**
    * Last touch point; -1 in both means no touch is in progress.
    */
   protected int touchX = -1;
   protected int touchY = -1;
   protected int itemHeight;
   protected int visibleCount;
   protected int flags;
   protected ItemSource adapter = null;
   private MenuItemRenderer painter = null;
   protected int topIndex = 0;
   protected int selectedIndex = 0;
   protected boolean visible;

   public ScrollList(int x, int y, int width, int height, int count, int flags, ItemSource adapter) {
      this(x, y, width, height, count, flags, adapter, null);
   }

   public ScrollList(int x, int y, int width, int height, int count, int flags, ItemSource adapter, MenuItemRenderer painter) {
      this.adapter = adapter;
      this.painter = painter;
      this.visible = true;
      this.setBounds(x, y, width, height, count, flags);
   }

   public void setBounds(int x, int y, int width, int height, int count, int flags) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      // count is the number of visible rows. Example: height 200 and count 5 give itemHeight 40
      // and bottomEdge y + 199, and a count of 0 gives itemHeight 0.
      this.itemHeight = count == 0 ? 0 : height / count;
      this.rightEdge = x + width - 1;
      this.bottomEdge = y + this.itemHeight * count - 1;
      int columnCount = PageDrawing.getColumnCount();
      this.arrowX = this.rightEdge - 7 - columnCount - PageDrawing.getFrameWidth();
      this.upArrowY = y + (columnCount << 1);
      this.downArrowY = this.bottomEdge - (columnCount << 1) - 1;
      this.visibleCount = count;
      this.flags = flags;
   }

   public final void deactivate(boolean flag) {
      this.visible = flag;
   }

   /**
    * Returns 1 for keys not handled, 2 when handled, 0 when the selection is already at the
    * boundary, and 3 for key 5 without an adapter.
    */
   public int keyAction(int key) {
      int result = 1;
      int oldTop = this.topIndex;
      switch(key) {
      case 3:
         int rowCount = this.adapter.getRowCount(this);
         if (this.selectedIndex < rowCount - 1) {
            ++this.selectedIndex;
            // Moving past the last visible row scrolls by one and clears the whole screen;
            // otherwise only two rows are redrawn.
            if (this.selectedIndex >= this.topIndex + this.visibleCount) {
               ++this.topIndex;
               this.onScrollChanged(this.topIndex, oldTop);
               PageManager.clearScreen();
            } else {
               // The dirty band starts at the row above the new selection and is two rows tall,
               // covering the old and new selected rows. Example: top 0, selection 2 to 3: rows 2
               // and 3 repaint.
               int row = this.selectedIndex - this.topIndex - 1;
               int rowY = this.y + row * this.itemHeight;
               this.onScrollChanged(this.topIndex, oldTop);
               if (this.visible) {
                  PageManager.markDirty(this.x, rowY, this.width, this.itemHeight << 1);
               } else {
                  PageManager.clearScreen();
               }
            }

            result = 2;
         } else {
            result = 0;
         }
         break;
      case 5:
         if (this.adapter != null) {
            this.adapter.getCommand(this);
            result = 2;
         } else {
            result = 3;
         }
         break;
      case 8:
         if (this.selectedIndex > 0) {
            --this.selectedIndex;
            if (this.selectedIndex < this.topIndex) {
               --this.topIndex;
               this.onScrollChanged(this.topIndex, oldTop);
               PageManager.clearScreen();
            } else {
               // Moving backwards, the band starts at the new selection and covers the old one
               // below it.
               int row = this.selectedIndex - this.topIndex;
               int rowY = this.y + row * this.itemHeight;
               this.onScrollChanged(this.topIndex, oldTop);
               if (this.visible) {
                  PageManager.markDirty(this.x, rowY, this.width, this.itemHeight << 1);
               } else {
                  PageManager.clearScreen();
               }
            }

            result = 2;
         } else {
            result = 0;
         }
         break;
      case 9:
         this.adapter.getRowCount(this);
         if (this.selectedIndex < this.visibleCount) {
            this.topIndex = 0;
            this.selectedIndex = 0;
         } else {
            int newTop;
            // Since the selection here is at least visibleCount, newTop is at least 1. Example:
            // visibleCount 5, selected 12 gives top 8 and selection 8.
            if ((newTop = this.selectedIndex - this.visibleCount + 1) <= 0) {
               this.topIndex = 0;
               this.selectedIndex = this.visibleCount - 1;
            } else {
               this.topIndex = newTop;
               this.selectedIndex = this.topIndex;
            }
         }

         this.onScrollChanged(this.topIndex, oldTop);
         PageManager.clearScreen();
         result = 2;
         break;
      case 10:
         int total;
         // When no more than a page remains from the selection, jump to the last row with the
         // window aligned to the end, or to 0 for short lists.
         if ((total = this.adapter.getRowCount(this)) - this.selectedIndex <= this.visibleCount) {
            this.topIndex = total <= this.visibleCount ? 0 : total - this.visibleCount;
            this.selectedIndex = total - 1;
         } else {
            // Otherwise the selection row becomes the top and the selection moves to the window's
            // last row. Example: 20 rows, 5 visible, selected 3 gives top 3 and selection 7.
            int pageEnd = this.selectedIndex + this.visibleCount - 1;
            if (total - pageEnd <= 0) {
               this.topIndex = total - this.visibleCount;
               this.selectedIndex = this.topIndex;
            } else {
               this.topIndex = this.selectedIndex;
               this.selectedIndex = pageEnd;
            }
         }

         this.onScrollChanged(this.topIndex, oldTop);
         PageManager.clearScreen();
         result = 2;
         break;
      case 11:
         this.selectedIndex = 0;
         this.topIndex = 0;
         this.onScrollChanged(this.topIndex, oldTop);
         PageManager.clearScreen();
         result = 2;
         break;
      case 12:
         int size = this.adapter.getRowCount(this);
         // With zero rows the selection becomes -1.
         this.selectedIndex = size - 1;
         if (size < this.visibleCount) {
            this.topIndex = 0;
         } else {
            this.topIndex = size - this.visibleCount;
         }

         this.onScrollChanged(this.topIndex, oldTop);
         PageManager.clearScreen();
         result = 2;
      }

      return result;
   }

   protected void onScrollChanged(int newTop, int oldTop) {
   }

   public final int getSelectedIndex() {
      return this.selectedIndex;
   }

   public final int getFlags() {
      return this.flags;
   }

   public void setSelectedIndex(int index) {
      if (index != this.selectedIndex) {
         int count = this.adapter.getRowCount(this);
         // Out-of-range indexes are ignored, but the screen is still cleared.
         if (index >= 0 && index < count) {
            this.selectedIndex = index;
            this.topIndex = this.selectedIndex;
            // The selection goes to the top of the window unless that runs past the end. Example:
            // 20 rows, 5 visible, index 17 gives top 15.
            if (this.topIndex + this.visibleCount >= count) {
               this.topIndex = count - this.visibleCount;
               if (this.topIndex < 0) {
                  this.topIndex = 0;
               }
            }
         }

         PageManager.clearScreen();
      }
   }

   public void setTopIndex(int index) {
      // No clamping and no onScrollChanged call, so a caching subclass is not told about this
      // change.
      this.topIndex = index;
   }

   public final int handleInput(KeyCodes event) {
      // The event's select and back keys carry the pointer x and y. Code 1003 ends the touch, 1002
      // selects under the pointer and records it, and 1004 scrolls.
      if (event.getMenuKey() == 1003) {
         this.touchY = -1;
         this.touchX = -1;
      } else if (event.getMenuKey() == 1002) {
         this.handleDrag(event.getSelectKey(), event.getBackKey());
         this.touchY = event.getBackKey();
         this.touchX = event.getSelectKey();
      } else if (event.getMenuKey() == 1004) {
         this.handleFlick(event.getSelectKey(), event.getBackKey());
      }

      return 2;
   }

   protected void handleDrag(int pointerX, int pointerY) {
      if (this.itemHeight > 0) {
         // Java division truncates toward zero, so a pointer less than one row above the list
         // still maps to row 0. Example: y 10, itemHeight 40, pointer 95 gives row 2.
         int row = (pointerY - this.y) / this.itemHeight;
         int index;
         if ((index = this.topIndex + row) != this.selectedIndex && index >= 0 && index < this.adapter.getRowCount(this)) {
            this.selectedIndex = index;
            PageManager.clearScreen();
         }
      }

   }

   protected void handleFlick(int pointerX, int pointerY) {
      int oldTop = this.topIndex;
      if (this.touchY != -1 && this.touchX != -1) {
         int delta;
         // The stored y is updated only after a move of more than half a row, so small moves add
         // up. Example: itemHeight 40, stored 200, pointer 175: delta 25 > 20 scrolls forward one
         // row if rows remain below.
         if ((delta = this.touchY - pointerY) > this.itemHeight >> 1) {
            int count = this.adapter.getRowCount(this);
            if (this.topIndex + this.visibleCount < count) {
               ++this.topIndex;
               this.onScrollChanged(this.topIndex, oldTop);
               PageManager.clearScreen();
            }

            this.touchY = pointerY;
         } else if (delta < -(this.itemHeight >> 1)) {
            if (this.topIndex > 0) {
               --this.topIndex;
               this.onScrollChanged(this.topIndex, oldTop);
               PageManager.clearScreen();
            }

            this.touchY = pointerY;
         }
      } else {
         this.touchY = pointerY;
         this.touchX = pointerX;
      }

   }

   public void paint(MidpGfx g, boolean focused) {
      int count = this.adapter.getRowCount(this);
      int row = 0;
      if (this.painter == null) {
         // The renderer is looked up on first paint when none was passed to the constructor.
         this.painter = CdpProvider.getHandler();
      }

      for(int index = this.topIndex; index < this.topIndex + this.visibleCount && index < count; ++index) {
         int rowY = this.y + row * this.itemHeight;
         // Only a focused list shows a selected row.
         boolean selected = focused && index == this.selectedIndex;
         this.paintItem(g, index, row, this.x, rowY, this.width, this.itemHeight, selected);
         ++row;
      }

      boolean paletteActive = ThemePalette.isPaletteActive();
      if (this.topIndex > 0) {
         PageDrawing.drawCheckmarkAlt(g, this.arrowX, this.upArrowY, paletteActive);
      }

      if (this.topIndex + this.visibleCount < this.adapter.getRowCount(this)) {
         PageDrawing.drawCheckmark(g, this.arrowX, this.downArrowY, paletteActive);
      }

   }

   protected void paintItem(MidpGfx g, int index, int visibleIndex, int x, int y, int width, int height, boolean selected) {
      // The clip test uses the itemHeight field, not the height argument.
      if (g.getClipRect().intersects(x, y, width, this.itemHeight)) {
         this.painter.paint(g, this, this.adapter, index, x, y, width, height);
      }

   }
}
