/*
 * Shows scrollable, word-wrapped text as a list, either full-screen with optional title, border
 * and bottom buttons, or as a centered popup. updateLayout asks the ListModel2 to lay out lines
 * for a computed width. It stores those lines in items, where ListRenderer entries are selectable
 * and other entries are Sizeable, and records the item index of each selectable line in
 * cachedList. drawContent paints from topIndex downward until the list height is filled and
 * records lastVisibleIndex. handleKey reads lastVisibleIndex, so key moves depend on a prior
 * paint. topIndex, maxTopIndex, selectedIndex and cursorEnabled form the scroll and cursor state
 * shared by painting and key handling. layoutItems places on-screen buttons and sets footerHeight,
 * which updateLayout subtracts from the list height.
 */
package com.garmin.obn.client.ui;

import java.util.Vector;

import unnamed.DeviceInfo;
import unnamed.Font;
import unnamed.Graphics;
import unnamed.ItemStyle;
import unnamed.ThreadPool;

public class ListScreen extends Screen implements ItemActionHandler {
   /**
    * Created and started on the thread pool in onShow only when timerDelay is positive, and
    * cancelled by the back key.
    */
   private TimeoutTask scrollTask = null;
   protected int footerHeight = 0;
   /**
    * Stays -1 unless the popup constructor sets it, and the back key sets it to 0 before
    * cancelling scrollTask.
    */
   private int timerDelay = -1;
   private boolean showBorder = true;
   private Screen backScreen = null;
   protected int alignment = 0;
   private boolean hasScrollBar = false;
   private boolean keyEnabled = true;
   private int sidePadding;
   private int listHeight;
   private int listWidth;
   private int topIndex;
   /**
    * Index of the last item drawContent painted, including a line that crosses the bottom edge,
    * and the upper bound for on-screen selection moves.
    */
   private int lastVisibleIndex;
   /**
    * Smallest first index of the longest tail of items that fits in the usable height, and only
    * recomputed in updateLayout when the content overflows.
    */
   private int maxTopIndex;
   private Vector items;
   private ListModel2 itemModel;
   /**
    * Position in cachedList, not in items, where -1 means nothing is selected yet. It can reach
    * cachedList.size() when the cursor leaves the list downward, which highlights no line.
    */
   private int selectedIndex;
   /**
    * Integer item indices of the ListRenderer entries in order, rebuilt on every updateLayout
    * while selectedIndex is kept.
    */
   private Vector cachedList;
   /**
    * True while the cursor is in the list, and false after moving down past the end, when focus
    * belongs to the buttons.
    */
   private boolean cursorEnabled;
   private boolean hasSelectable;
   private int padding;
   private int headerHeight;
   private static final int scrollBarInset;
   private int scrollBarWidth;
   private int borderSize;

   public void drawContent(Graphics var1) {
      // The original clip is saved so it can be restored after the list area is clipped for
      // painting lines.
      int var2 = var1.getClipX();
      int var3 = var1.getClipY();
      int var4 = var1.getClipHeight();
      int var5 = var1.getClipWidth();
      int var7 = 0;
      int var8 = 0;
      if (!this.popup) {
         // Inset of the inner box from the screen edge.
         int var6 = this.padding + this.borderSize;
         Display.fillBackground(var1, Palette.getColor(18));
         if (this.titleBar != null) {
            this.drawTitle(var1, null);
            var8 = this.headerHeight;
         }

         int var9 = ScreenManager.getScreenHeight() - var8;
         if (this.showBorder) {
            Display.drawBox(var1, 0, var8, ScreenManager.getScreenWidth(), var9, Palette.getColor(20), (byte)1);
            // The inner box is inset by the same amount on each side, and its height also gives up
            // the footer area for the buttons.
            Display.drawBox(var1, var6, var8 + var6, ScreenManager.getScreenWidth() - (var6 << 1), var9 - (var6 << 1) - this.footerHeight, Palette.getColor(18), (byte)2);
            var7 = var6 + this.padding + this.sidePadding;
            var8 += var6 + this.padding + this.sidePadding;
            // Lines are clipped to the list area so a line crossing the bottom edge does not paint
            // over the frame or buttons.
            var1.setClip(0, var8, this.listWidth, this.listHeight);
         }

         if (this.alignment == 1) {
            // Center alignment moves the x origin passed to each line to the horizontal middle of
            // the screen.
            var7 = ScreenManager.getScreenWidth() / 2;
         }

         var1.setColor(Palette.getColor(19));
      } else {
         // Popup: a centered box sized to the text
         int var6 = ScreenManager.getScreenWidth() / 10;
         // The left edge at a tenth of the width matches listWidth being four fifths of it, so
         // with width 240 the box spans 24 to 216. The top edge is stored in headerHeight so the
         // paint loop's stop test below measures from the popup's top.
         int var9 = ScreenManager.getScreenHeight() / 2 - this.listHeight / 2 - 4;
         this.headerHeight = var9;
         Display.drawFrame(var1, var6, var9, this.listWidth, this.listHeight, (byte)1);
         var6 += 2;
         var9 += 2;
         Display.drawFrame(var1, var6, var9, this.listWidth - 4, this.listHeight - 4, (byte)2);
         var1.setColor(Palette.getColor(16));
         var1.fillRect(var6 + 1, var9 + 1, this.listWidth - 6, this.listHeight - 6);
         var8 = var9 + (this.sidePadding - 2);
         var7 = ScreenManager.getScreenWidth() / 2;
         var1.setColor(Palette.getColor(15));
      }

      int var10 = var8 + this.listHeight;
      // If relayout left fewer items than topIndex, the top moves back so the same number of lines
      // stays visible. For example, 5 items, topIndex 7 and lastVisibleIndex 9 give 5 - 2 - 1 = 2,
      // clamped at 0.
      if (this.topIndex >= this.items.size()) {
         int var11 = this.lastVisibleIndex - this.topIndex;
         int var12 = this.items.size() - var11 - 1;
         this.topIndex = var12 > 0 ? var12 : 0;
      }

      for(int var11 = this.topIndex; var11 < this.items.size(); ++var11) {
         if (this.items.elementAt(var11) instanceof ListRenderer) {
            // A line is highlighted when the selected cachedList entry holds this item's index.
            if (this.selectedIndex >= 0 && this.cachedList.size() > this.selectedIndex && ((Integer)this.cachedList.elementAt(this.selectedIndex)).equals(new Integer(var11))) {
               var8 += ((ListRenderer)this.items.elementAt(var11)).paintLine(var1, var7, var8, true);
            } else {
               var8 += ((ListRenderer)this.items.elementAt(var11)).paintLine(var1, var7, var8, false);
            }
         } else if (this.items.elementAt(var11) instanceof Sizeable) {
            var8 += ((Sizeable)this.items.elementAt(var11)).measure(var1, var7, var8);
         }

         this.lastVisibleIndex = var11;
         // Painting stops once y passes the list bottom, so the crossing line is still drawn and
         // counted as lastVisibleIndex.
         if (var8 >= this.listHeight + this.headerHeight) {
            break;
         }
      }

      if (!this.popup && this.showBorder) {
         var1.setClip(var2, var3, var5, var4);
      }

      if (this.hasScrollBar) {
         // Arrows sit left of the right edge by 7 plus the arrow size, and further left by
         // scrollBarWidth inside a border.
         int var13 = ScreenManager.getScreenWidth() - 7 - scrollBarInset;
         if (this.showBorder) {
            var13 -= this.scrollBarWidth;
         }

         int var14 = 0;
         if (this.titleBar != null) {
            var14 += this.titleBar.getHeight();
         }

         if (this.showBorder) {
            var14 += this.scrollBarWidth;
         }

         boolean var15 = Palette.isDarkMode();
         var14 += 8;
         // The upper arrow is active only when scrolled down, and the lower arrow, placed near the
         // list bottom, only while topIndex is below maxTopIndex.
         Display.drawScrollArrows(var1, var13, var14, this.topIndex > 0, false, var15);
         Display.drawScrollArrows(var1, var13, var10 - 8 + this.scrollBarWidth, false, this.topIndex < this.maxTopIndex, var15);
      }

      if (!this.popup) {
         // While the cursor is in the list, the buttons are drawn unfocused
         if (this.cursorEnabled && this.hasSelectable) {
            // While the cursor is in the list the focus index is reset to 0 before painting the
            // buttons.
            this.setFocusIndex(0);
            for(int var16 = 0; var16 < this.getWidgetCount(); ++var16) {
               this.widgets[var16].paint(var1, false);
            }

            return;
         }

         this.paintWidgets(var1);
      }
   }

   /**
    * Recomputes metrics and relays out the text, so it must run after the title, source, footer
    * height or screen size change, as onShow, onResize, setTitle and setDataSource do.
    */
   private void updateLayout() {
      this.padding = Display.getPadding();
      this.borderSize = Display.getBorderSize();
      this.scrollBarWidth = Display.getScrollBarWidth();
      // Font height for a line without its top and bottom spacing, from which sidePadding is
      // scaled.
      int var1 = ScreenManager.getFont(Display.getLineHeight() - (Display.getSpacing() << 1), 0).getHeight();
      int var4;
      if (this.popup) {
         // With a 16-pixel font the popup margin is 12, and the wrap width drops 4 for the double
         // frame plus that margin.
         this.sidePadding = var1 * 3 / 4;
         this.listWidth = ScreenManager.getScreenWidth() - ScreenManager.getScreenWidth() / 5;
         var4 = this.listWidth - 4 - this.sidePadding;
         this.items = this.itemModel.layout(var4);
         // The popup is as tall as the laid-out text plus sidePadding above and below.
         this.listHeight = this.itemModel.getTotalHeight() + (this.sidePadding << 1);
      } else {
         if (this.titleBar != null) {
            this.headerHeight = this.titleBar.getHeight();
         } else {
            this.headerHeight = 0;
         }

         this.sidePadding = var1 / 4;
         this.listHeight = ScreenManager.getScreenHeight() - this.headerHeight;
         // Full-screen height is what remains below the header, less a margin at top and bottom
         // and the button footer.
         this.listHeight -= (this.sidePadding << 1) + this.footerHeight;
         this.listWidth = ScreenManager.getScreenWidth() - (this.scrollBarWidth << 1) + (this.sidePadding << 1);
         var4 = ScreenManager.getScreenWidth() - (this.sidePadding << 1);
         if (this.showBorder) {
            var4 -= this.scrollBarWidth << 1;
         }

         this.items = this.itemModel.layout(var4);
      }

      int var2;
      if (102 == 101) {
         var2 = this.borderSize + (this.padding << 1);
      } else {
         // Vertical overhead of frame and padding, deducted from listHeight to get the usable
         // height.
         var2 = (this.borderSize + this.padding) << 1;
      }

      int var3 = this.listHeight - var2;
      // When the text is taller than the usable height, it is wrapped again narrower to leave room
      // for the arrows. Otherwise scrolling is off and the view returns to the top.
      if (this.itemModel.getTotalHeight() > var3) {
         // Lay out again, leaving room for the scroll arrows
         this.items = this.itemModel.layout(var4 - (scrollBarInset + 15));
         this.hasScrollBar = true;
      } else {
         this.hasScrollBar = false;
         this.topIndex = 0;
      }

      int var7 = 0;
      this.cachedList.removeAllElements();

      for(int var8 = 0; var8 < this.items.size(); ++var8) {
         // Walks items from the end adding heights while the sum stays below the usable height.
         // With ten 20-pixel lines and 70 usable, tails ending at indices 9, 8 and 7 sum to 20, 40
         // and 60, so maxTopIndex becomes 7. This branch casts every item to Sizeable.
         if (this.itemModel.getTotalHeight() > var3 && (var7 += ((Sizeable)this.items.elementAt(this.items.size() - var8 - 1)).getMeasuredSize()) < var3) {
            this.maxTopIndex = this.items.size() - var8 - 1;
         }

         if (this.items.elementAt(var8) instanceof ListRenderer) {
            // Any ListRenderer entry makes the list selectable, and its item index is appended to
            // cachedList.
            this.hasSelectable = true;
            this.cachedList.addElement(new Integer(var8));
         }
      }
   }

   /**
    * Returns 2 when the key was consumed here, which repaints. Unconsumed keys keep 1 and go to
    * the superclass.
    */
   public final int handleKey(int var1) {
      int var2 = 1;
      // Long lists page through with the up and down keys
      if (this.items.size() > 100) {
         // With over 100 lines and focus index 0, code 3 becomes 10 and code 8 becomes 9, and
         // unhandled ones are mapped back before reaching the superclass.
         if (var1 == 3 && this.getFocusIndex() == 0) {
            var1 = 10;
         } else if (var1 == 8 && this.getFocusIndex() == 0) {
            var1 = 9;
         }
      }

      // Code 1 navigates back, unless keys were disabled with setKeyEnabled(false).
      if (var1 == 1 && this.keyEnabled) {
         this.navigator.navigate(BaseScreen.BACK_COMMAND);
         var2 = 2;
         if (this.scrollTask != null) {
            this.timerDelay = 0;
            this.scrollTask.cancel();
         }
      } else if (this.hasScrollBar) {
         switch(var1) {
         case 3:
            if (this.cursorEnabled) {
               // Selection advances only if the next selectable line is already painted, otherwise
               // the view scrolls one line.
               if (this.hasSelectable && this.selectedIndex < this.cachedList.size() - 1 && ((Integer)this.cachedList.elementAt(this.selectedIndex + 1)).intValue() <= this.lastVisibleIndex) {
                  ++this.selectedIndex;
               } else if (this.topIndex < this.maxTopIndex) {
                  if (this.hasSelectable && this.selectedIndex < this.cachedList.size() - 1 && ((Integer)this.cachedList.elementAt(this.selectedIndex + 1)).intValue() <= this.lastVisibleIndex) {
                     ++this.selectedIndex;
                  }

                  ++this.topIndex;
               } else {
                  // At the bottom, code 3 moves the cursor out of the list, and selectedIndex goes
                  // one past the last entry.
                  this.cursorEnabled = false;
                  if (this.hasSelectable) {
                     ++this.selectedIndex;
                  }
               }

               var2 = 2;
            }
            break;
         case 5:
            if (this.hasSelectable && this.cursorEnabled) {
               if (this.selectedIndex >= 0) {
                  var1 = (Integer)this.cachedList.elementAt(this.selectedIndex);
                  // Launches only when the selected line is inside the painted window, yet the key
                  // counts as consumed either way.
                  if (this.topIndex <= var1 && this.lastVisibleIndex >= var1) {
                     ((ListRenderer)this.items.elementAt(var1)).launch();
                  }

                  var2 = 2;
               }
            }
            break;
         case 8:
            // From the buttons with focus index 0, code 8 puts the cursor back into the list
            // before moving.
            if (!this.cursorEnabled && this.getFocusIndex() == 0) {
               this.cursorEnabled = true;
               var2 = 2;
            }

            if (this.topIndex >= 0 && this.cursorEnabled) {
               // Selection moves back if the previous selectable line is at or below topIndex,
               // otherwise the view scrolls up one line.
               if (this.hasSelectable && this.selectedIndex - 1 >= 0 && ((Integer)this.cachedList.elementAt(this.selectedIndex - 1)).intValue() >= this.topIndex) {
                  --this.selectedIndex;
               } else if (this.topIndex > 0) {
                  --this.topIndex;
               }

               var2 = 2;
            }
            break;
         case 9:
            if (!this.cursorEnabled && this.getFocusIndex() == 0) {
               this.cursorEnabled = true;
               var2 = 2;
            }

            if (this.topIndex >= 0 && this.cursorEnabled) {
               // Page back. Heights are summed upward from topIndex until the next would reach
               // listHeight or index 0 is hit. With 20-pixel lines, listHeight 70 and topIndex 10,
               // the sums 20, 40 and 60 pass and 80 stops, giving topIndex 7.
               if (!this.hasSelectable || this.selectedIndex - 1 < 0 || ((Integer)this.cachedList.elementAt(this.selectedIndex - 1)).intValue() < this.topIndex) {
                  int var14 = 0;

                  int var6;
                  int var7;
                  for(var6 = this.topIndex; var6 >= 0 && (var7 = ((Sizeable)this.items.elementAt(var6)).getMeasuredSize()) + var14 < this.listHeight && var6 > 0; --var6) {
                     var14 += var7;
                  }

                  this.topIndex = var6;
                  if (this.hasSelectable && this.selectedIndex - 1 >= 0) {
                     --this.selectedIndex;
                  }
               } else {
                  --this.selectedIndex;
               }

               var2 = 2;
            }
            break;
         case 10:
            if (this.cursorEnabled) {
               if (this.hasSelectable && this.selectedIndex < this.cachedList.size() - 1 && ((Integer)this.cachedList.elementAt(this.selectedIndex + 1)).intValue() <= this.lastVisibleIndex) {
                  ++this.selectedIndex;
               } else if (this.topIndex < this.maxTopIndex) {
                  // Page forward makes the last painted line the new top, capped at maxTopIndex.
                  this.topIndex = this.lastVisibleIndex;
                  if (this.topIndex > this.maxTopIndex) {
                     this.topIndex = this.maxTopIndex;
                  }

                  if (this.hasSelectable && this.selectedIndex < this.cachedList.size() - 1) {
                     ++this.selectedIndex;
                  }
               } else {
                  this.cursorEnabled = false;
                  if (this.hasSelectable) {
                     ++this.selectedIndex;
                  }
               }

               var2 = 2;
            }
            break;
         case 11:
            // Code 11 jumps to the top and code 12 to the last scroll position, and neither
            // changes the selection.
            this.topIndex = 0;
            var2 = 2;
            break;
         case 12:
            this.topIndex = this.maxTopIndex;
            var2 = 2;
         }

         if (var2 == 2) {
            this.repaint();
         }
      } else if (!this.hasScrollBar && this.hasSelectable) {
         switch (var1) {
            case 3:
               if (this.cursorEnabled) {
                  if (this.selectedIndex < this.cachedList.size() - 1) {
                     ++this.selectedIndex;
                  } else {
                     // Moving past the last entry sets selectedIndex to cachedList.size() and
                     // hands the cursor to the buttons.
                     ++this.selectedIndex;
                     this.cursorEnabled = false;
                  }

                  var2 = 2;
               }
               break;
            case 5:
               if (this.cursorEnabled && this.selectedIndex >= 0 && this.selectedIndex < this.cachedList.size()) {
                  ((ListRenderer)this.items.elementAt((Integer)this.cachedList.elementAt(this.selectedIndex))).launch();
                  var2 = 2;
               }
               break;
            case 8:
               if (this.cursorEnabled) {
                  if (this.selectedIndex > 0) {
                     --this.selectedIndex;
                  }

                  var2 = 2;
               } else if (this.getFocusIndex() == 0) {
                  // Re-entering from the buttons turns cachedList.size() back into the last entry.
                  --this.selectedIndex;
                  this.cursorEnabled = true;
                  var2 = 2;
               }
         }

         if (var2 == 2) {
            this.repaint();
         }
      }

      if (var2 == 1) {
         if (this.items.size() > 100) {
            if (var1 == 10 && this.getFocusIndex() == 0) {
               var1 = 3;
            } else if (var1 == 9 && this.getFocusIndex() == 0) {
               var1 = 8;
            }
         }

         // The possibly restored key code goes to the superclass, whose result is returned.
         var2 = super.handleKey(var1);
      }

      return var2;
   }

   /**
    * Passes code 8 for 4 and code 3 for 6 to the superclass, leaves other codes as they are, and
    * always returns 1.
    */
   public final int remapKey(int key) {
      switch(key) {
      case 4:
         super.remapKey(8);
         break;
      case 6:
         super.remapKey(3);
         break;
      default:
         super.remapKey(key);
      }

      return 1;
   }

   public ListScreen(String var1, ItemStyle var2) {
      this.topIndex = 0;
      this.items = new Vector();
      this.selectedIndex = -1;
      this.cachedList = new Vector();
      this.cursorEnabled = true;
      // The text is laid out by an ItemListModel, which setDataSource and setTitle need, and the
      // optional entry becomes a button or a superclass entry.
      this.itemModel = new ItemListModel(this, var1, null);
      if (var2 != null) {
         this.addEntry(var2);
      }

   }

   /**
    * Popup form with an auto-close delay and a back screen, read by the static accessors below.
    * Popups never animate.
    */
   public ListScreen(String var1, int var2, Screen var3, boolean var4) {
      this.topIndex = 0;
      this.items = new Vector();
      this.selectedIndex = -1;
      this.cachedList = new Vector();
      this.cursorEnabled = true;
      this.timerDelay = var2;
      this.backScreen = var3;
      this.popup = true;
      this.itemModel = new ItemListModel(this, var1, null);
      if (this.popup) {
         this.animationEnabled = false;
      }

   }

   /**
    * The caller's model is used as is, so setDataSource and setTitle throw ClassCastException
    * unless it is an ItemListModel.
    */
   public ListScreen(ListModel2 var1, ItemStyle var2) {
      this.topIndex = 0;
      this.items = new Vector();
      this.selectedIndex = -1;
      this.cachedList = new Vector();
      this.cursorEnabled = true;
      this.itemModel = var1;
      if (var2 != null) {
         this.addEntry(var2);
      }

   }

   public void onShow() {
      // Layout runs before the timeout task starts, so the task sees laid-out state.
      this.updateLayout();
      if (this.timerDelay > 0) {
         this.scrollTask = new TimeoutTask(this, null);
         TimeoutTask var1 = this.scrollTask;
         ThreadPool.getInstance().execute(var1);
      }

      ScreenManager.getInputHandler().setInputMode(4);
   }

   /**
    * Choosing a button navigates to its target when a navigator is set, and always returns null.
    */
   public final BaseScreen createScreen(Widget var1) {
      if (var1 instanceof MenuItem) {
         MenuItem var2 = (MenuItem)var1;
         if (this.navigator != null) {
            this.navigator.navigate(var2.getTarget());
         }
      }

      return null;
   }

   public final void setShowBorder(boolean var1) {
      this.showBorder = var1;
   }

   public final void setDataSource(Font var1) {
      ((ItemListModel)this.itemModel).setSource(var1);
      this.updateLayout();
      this.repaint();
   }

   /**
    * The argument is ignored, and any call selects center alignment.
    */
   public final void alignCenter(int var1) {
      this.alignment = 1;
   }

   public final void setTitle(String var1) {
      ((ItemListModel)this.itemModel).setText(var1);
      this.updateLayout();
      this.repaint();
   }

   /**
    * The argument is ignored, and popups are left unchanged because they already have animation
    * off.
    */
   public final void disableAnimation(boolean var1) {
      if (!this.popup) {
         this.animationEnabled = false;
      }

   }

   public final void addEntry(ItemStyle var1) {
      // Without soft keys, at most two entries become on-screen buttons listening to this screen,
      // and later ones go to the superclass.
      if (!DeviceInfo.hasSoftKeys() && this.getWidgetCount() < 2) {
         MenuItem var2;
         (var2 = new MenuItem(var1.getLabel(), var1)).setListener(this);
         this.addWidget(var2);
         this.layoutItems();
      } else {
         super.addEntry(var1);
      }
   }

   // Centers the on-screen buttons in a row along the bottom edge
   private void layoutItems() {
      // Button widths are summed with one gap of three spacings when there are two or more. For
      // widths 60 and 40, spacing 2 and screen 240, the total is 106, so the buttons start at 67
      // and 133.
      Widget[] var1 = this.getWidgets();
      int var2;
      MenuItem[] var3 = new MenuItem[var2 = this.getWidgetCount()];
      int var4 = 0;
      int var5 = 0;

      for(int var6 = 0; var6 < var2; ++var6) {
         if (var1[var6] instanceof MenuItem) {
            MenuItem var7 = (MenuItem)var1[var6];
            var3[var5++] = var7;
            var4 += var7.getWidth();
         }
      }

      if (var5 > 1) {
         var4 += Display.getSpacing() * 3;
      }

      if (var5 > 0) {
         var2 = 0;
         int var8 = (ScreenManager.getScreenWidth() >> 1) - (var4 >> 1);

         for(int var9 = 0; var9 < var5; ++var9) {
            Widget var10 = var3[var9];
            int var12 = var10.getHeight();
            int var11 = var10.getWidth();
            var10.setX(var8);
            var8 += var11 + Display.getSpacing() * 3;
            var10.setY(ScreenManager.getScreenHeight() - (this.showBorder ? Display.getBorderInset() : 0) - Display.getSpacing() - var12);
            // The footer uses the shortest button height plus spacing above and below.
            if (var2 == 0 || var2 > var12) {
               var2 = var12;
            }
         }

         this.footerHeight = var2 + (Display.getSpacing() << 1);
      } else {
         this.footerHeight = 0;
      }
   }

   public final void onResize(int var1, int var2) {
      // layoutItems runs before updateLayout, so this layout reads the recomputed footerHeight.
      this.layoutItems();
      // The relayout then repaints at the new size.
      this.updateLayout();
      this.repaint();
   }

   public final void setKeyEnabled(boolean var1) {
      this.keyEnabled = var1;
   }

   /**
    * Returns the same palette value that drawContent uses to fill the background.
    */
   public static int getDefaultHeight() {
      return Palette.getColor(18);
   }

   /**
    * Package-level accessors for the timeout delay and the back screen.
    */
   static int getTimerDelay(ListScreen var0) {
      return var0.timerDelay;
   }

   static Screen getBackScreen(ListScreen var0) {
      return var0.backScreen;
   }

   static {
      // Arrow size is read once, when the class is loaded, and used for every instance.
      scrollBarInset = Display.getScrollArrowSize();
   }
}
