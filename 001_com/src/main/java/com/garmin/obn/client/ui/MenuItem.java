/*
 * A single selectable menu row with text, a command and an optional pair of arrows. The private
 * constructor fixes height, font, text offset and horizontal layout once; paint draws the row from
 * those values, and handleKey hands the select key to the widget's resolver.
 */
package com.garmin.obn.client.ui;

import unnamed.FlagSet;
import unnamed.Graphics2;
import unnamed.TextMetrics;

public final class MenuItem extends Widget {
  /**
   * Type 1 draws the arrow pair at the right edge.
   */
  private int type;
  private FlagSet command;
  private int textOffset;
  private int inset;
  private TextMetrics font;
  private String text;

  public MenuItem(String label, FlagSet command, int layout, int type) {
    this(label, layout, type);
    this.command = command;
  }

  public MenuItem(String label, FlagSet command) {
    this(label, command, 0, 0);
  }

  /**
   * Layout 0 centres a box sized to the label, and layout 1 spans the screen with 2-pixel margins;
   * other values leave x, width and inset unset.
   */
  private MenuItem(String label, int layout, int type) {
    this.command = null;
    this.text = null;
    this.text = label;
    this.type = type;
    int itemHeight = this.height = MenuDrawing.getScreenHeight();
    this.font = ScreenManager.createBar(itemHeight - (MenuDrawing.getPadding() << 1), 1);
    // The text offset centres the font vertically: (height - font height) / 2, e.g. (40 - 24) / 2
    // = 8.
    this.textOffset = itemHeight - this.font.getHeight() >> 1;
    if (layout == 0) {
      // The inset is one 'W' width on each side, so the box is the label width plus two of them.
      this.inset = this.font.charWidth('W');
      this.width = this.font.stringWidth(label) + (this.inset << 1);
      this.x = ScreenManager.getScreenWidth() - this.width >> 1;
    } else if (layout == 1) {
      this.inset = 4;
      this.width = ScreenManager.getScreenWidth() - 4;
      this.x = 2;
    }

  }

  /**
   * Width and position keep the values computed from the constructor's label.
   */
  public final void setText(String text) {
    this.text = text;
  }

  public final FlagSet getCommand() {
    return this.command;
  }

  public final int handleKey(int key) {
    int result = 1;
    // Only key 5 is handled, returning 2 after the resolver runs or 3 with no resolver; every
    // other key returns 1.
    if (key == 5) {
      if (super.resolver != null) {
        super.resolver.resolve(this);
        result = 2;
      } else {
        result = 3;
      }
    }

    return result;
  }

  public final void paint(Graphics2 g, boolean selected) {
    int itemY = this.y;
    boolean highlighted = selected;
    int top = itemY;
    Graphics2 target = g;
    MenuItem item = this;
    if (highlighted) {
      // Background style 2 marks the selected row and style 1 a normal one.
      MenuDrawing.drawScrollBar(target, item.x, top, item.width, item.height, 2, true);
    } else {
      MenuDrawing.drawScrollBar(target, item.x, top, item.width, item.height, 1, true);
    }

    target.setColor(MenuColors.getThemeColor(9));
    target.setFont(item.font);
    if (item.text != null && !item.text.equals("")) {
      target.drawString(item.text, item.x + item.inset, top + item.textOffset, 20);
    }

    if (item.type == 1) {
      target.setColor(ColorUtil.rgb(64, 64, 128));
      // The arrows are placed 12 pixels in from the right edge around a point 2 pixels below the
      // vertical middle: the down arrow 9 pixels above it, the up arrow at it.
      int arrowY = itemY + (item.height >> 1) + 2;
      MenuDrawing.drawDownArrow(g, this.x + this.width - 12, arrowY - 9, true);
      MenuDrawing.drawUpArrow(g, this.x + this.width - 12, arrowY, true);
    }

    int itemHeight = this.height;
  }
}
