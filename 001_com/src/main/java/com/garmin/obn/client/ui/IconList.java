/*
 * Icon grid shown as one panel of a SplitMenuScreen, drawing each item's sprite and a framed label
 * around the selected one. While painting, paintItem writes each item's centre coordinate into the
 * parent's shared row-heights array. The navigation overrides later read the entry for panel B's
 * selection to choose index 0 or 1 in panel A, then hand focus to panel 0. Other keys go to
 * PagedGridView, with some results remapped to 3. chooseFont and computeRows size the text and
 * rows from the icon images.
 */
package com.garmin.obn.client.ui;

import unnamed.Bitmap;
import unnamed.FontUtil;
import unnamed.Graphics2;
import unnamed.SpriteWrapper;
import unnamed.TextMetrics;

final class IconList extends PagedGridView {
  private final SplitMenuScreen parent;

  public IconList(SplitMenuScreen parent, int x, int y, int width, int height, int rows, int columns, int visible, ItemSource model) {
    super(x, y, width, height, rows, columns, visible, model);
    this.parent = parent;
  }

  /**
   * Key 3 is absorbed without moving, and key 8 moves focus to panel A.
   */
  protected final int navigateList(int key) {
    int result = 3;
    if (key == 3) {
      result = 3;
    } else if (key == 8) {
      // The stored coordinate of the selected icon picks panel A's entry: at or before mid-screen
      // gives 0, beyond it 1. For example, 100 on a 240-wide screen gives 0.
      result = SplitMenuScreen.getRowHeights(this.parent)[SplitMenuScreen.getPanelB(this.parent).getSelectedIndex()];
      SplitMenuScreen.getPanelA(this.parent).setSelectedIndex(result <= ScreenManager.getScreenWidth() >> 1 ? 0 : 1);
      this.parent.setActivePanel(0);
      ScreenManager.redrawScreen();
      result = 3;
    } else {
      result = super.navigateList(key);
      // A result of 1 from the parent for key 4 is reported as 3 instead.
      if (key == 4 && result == 1) {
        result = 3;
      }
    }

    return result;
  }

  protected final int navigateGrid(int key) {
    int result = 3;
    if (key == 4) {
      int labelHeight = this.parent.labelFont == null ? 0 : this.parent.labelFont.getHeight();
      result = SplitMenuScreen.getRowHeights(this.parent)[SplitMenuScreen.getPanelB(this.parent).getSelectedIndex()];
      // By shift precedence the threshold is (label height + screen height) / 2; with a 20-pixel
      // label font and a 300-pixel screen, stored centres up to 160 select index 0.
      SplitMenuScreen.getPanelA(this.parent).setSelectedIndex(result <= labelHeight + ScreenManager.getScreenHeight() >> 1 ? 0 : 1);
      this.parent.setActivePanel(0);
      ScreenManager.redrawScreen();
      result = 3;
    } else if (key == 6) {
      result = 3;
    } else {
      result = super.navigateGrid(key);
      if (key == 8 && result == 1) {
        result = 3;
      }
    }

    return result;
  }

  protected final void chooseFont() {
    TextMetrics smallFont = FontUtil.getFont(64, 1, 8);
    TextMetrics largeFont = FontUtil.getFont(64, 1, 0);
    SpriteWrapper icon;
    int maxHeight = (icon = UiFactory.getComponent(1003)).getHeight() * 6 / 10;
    // The large font is kept only if it fits within 60% of the icon height; a 40-pixel icon allows
    // up to 24 pixels.
    this.font = largeFont.getHeight() <= maxHeight ? largeFont : smallFont;
  }

  protected final int computeRows(ItemSource source, int available) {
    int rows = 0;

    try {
      // getItemType serves as the item count; a missing source or one with no items leaves 0.
      if (source != null && source.getItemType(this) > 0) {
        Object data = source.getItemData(this, 0);
        int itemHeight = 0;
        if (data instanceof SpriteFrame) {
          itemHeight = ((SpriteFrame)data).getFrameHeight();
        } else if (data instanceof Bitmap) {
          itemHeight = ((Bitmap)data).getHeight();
        }

        // Adds a quarter of the first item's height as a gap, so 32 becomes 40.
        itemHeight += itemHeight >> 2;
        // The result is available divided by how many whole items fit: 210 with 40 fits 5, giving
        // 42. A zero item height, non-image data, or an available span smaller than one item
        // divides by zero, and the catch returns 0.
        rows = available / (available / itemHeight);
      }
    } catch (Exception e) {
      rows = 0;
    }

    return rows;
  }

  protected final void paintItem(Graphics2 g, int index, int row, int column, boolean selected) {
    int cellX = this.x + column * this.columnWidth;
    int cellY = this.y + row * this.rowHeight;
    // Records this cell's centre (x when the parent is landscape, y otherwise) for the navigation
    // methods; only items that have been painted get an entry.
    SplitMenuScreen.getRowHeights(this.parent)[index] = SplitMenuScreen.isLandscape(this.parent) ? cellX + (this.columnWidth >> 1) : cellY + (this.rowHeight >> 1);
    int screenWidth = ScreenManager.getScreenWidth();
    // Orientation here comes from the screen dimensions, not from the parent's isLandscape.
    boolean landscape = screenWidth > ScreenManager.getScreenHeight();
    Object data;
    if (selected) {
      String text = this.model.getItemText(this, index, (IntTriple)null);
      SpriteWrapper frame = UiFactory.getComponent(1008);
      int frameWidth = frame.getWidth();
      SpriteWrapper icon;
      // The label box height is 60% of the icon component's height, the same limit chooseFont
      // uses.
      int labelHeight = (icon = UiFactory.getComponent(1003)).getHeight() * 6 / 10;
      if (landscape) {
        int textWidth = this.font.stringWidth(text);
        int minWidth = this.font.stringWidth("wwww");
        // The text width is at least that of four w's, and the frame width is added on both sides.
        int boxWidth = (textWidth = Math.max(textWidth, minWidth)) + (frameWidth << 1);
        int boxX = cellX + (this.columnWidth >> 1) - (boxWidth >> 1);
        int boxHeight = labelHeight;
        // The box sits above the cell, overlapping its top by two pixels.
        int boxY = cellY - boxHeight + 2;
        int clampedX;
        // keep the label inside the screen
        if ((clampedX = boxX >= 4 ? boxX : 4) + boxWidth > screenWidth - 4) {
          // On a 240-wide screen, an 80-wide box at 200 would end at 280, past 236, so it moves to
          // 156.
          clampedX = screenWidth - 4 - boxWidth;
        }

        g.setColor(MenuColors.getThemeColor(37));
        SplitMenuScreen.drawFrame(this.parent, g, clampedX, boxY, boxWidth, boxHeight);
        g.setFont(this.font);
        g.setColor(MenuColors.getThemeColor(9));
        g.drawString(text, clampedX + (boxWidth >> 1), boxY + (boxHeight >> 1) - (this.font.getHeight() >> 1), 17);
      } else {
        int textWidth = this.font.stringWidth(text);
        int labelWidth = textWidth + 8;
        // In portrait the box starts text width + 8 left of the cell and runs half a column into
        // it.
        int boxWidth = labelWidth + (this.columnWidth >> 1);
        int boxX = cellX - labelWidth;
        int boxHeight = labelHeight;
        int boxY = cellY + (this.rowHeight >> 1) - (boxHeight >> 1);
        g.setColor(MenuColors.getThemeColor(37));
        SplitMenuScreen.drawFrame(this.parent, g, boxX, boxY, boxWidth, boxHeight);
        g.setFont(this.font);
        g.setColor(MenuColors.getThemeColor(9));
        g.drawString(text, cellX - (textWidth >> 1) - 2, boxY + (boxHeight >> 1) - (this.font.getHeight() >> 1), 17);
      }
    }

    // Only SpriteFrame data is painted; Bitmap data counts for computeRows but is not drawn here.
    if ((data = this.model.getItemData(this, index)) instanceof SpriteFrame) {
      int spriteHeight = ((SpriteFrame)data).getFrameHeight();
      int spriteWidth = ((SpriteFrame)data).getFrameWidth();
      int centerX;
      int centerY;
      // Landscape passes the column's horizontal middle and cellY plus half the sprite height;
      // portrait passes cellX plus half the sprite width and the row's vertical middle.
      if (landscape) {
        centerX = cellX + (this.columnWidth >> 1);
        centerY = cellY + (spriteHeight >> 1);
      } else {
        centerX = cellX + (spriteWidth >> 1);
        centerY = cellY + (this.rowHeight >> 1);
      }

      ((SpriteFrame)data).paint(g, centerX, centerY);
    }

  }
}
