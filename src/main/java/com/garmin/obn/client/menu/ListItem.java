/*
 * A one-row selectable entry. layout() picks a font that fits the row height, then either centres
 * the item with padding around the label or stretches it almost full width. paint() draws a frame
 * shaded by focus, then the label, and for style 1 a pair of checkmarks. keyAction hands key code
 * 5 to the provider, if there is one.
 */
package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.syspage.MenuItem;
import javax.microedition.lcdui.Graphics;

public final class ListItem extends Component {
  private int style;
  private int align;
  private MenuItem item = null;
  private int textY;
  private int textX;
  private GfxFont textFont;
  private String label = null;

  public ListItem(String label, MenuItem menuItem) {
    this(label, menuItem, 0, 0);
  }

  public ListItem(String label, MenuItem menuItem, int align, int style) {
    this.label = label;
    this.style = style;
    this.item = menuItem;
    this.align = align;
    // Height must be set before layout(), which derives the font and the text offset from it.
    this.height = PageDrawing.getScreenUnitWidth();
    this.layout();
  }

  public final void setLabel(String label) {
    this.label = label;
  }

  public final MenuItem getItem() {
    return this.item;
  }

  public final void layout() {
    this.textFont = PageManager.getFont(height - (PageDrawing.getInnerBorderWidth() << 1), 1);
    // Shift binds looser than minus, so this is (height - fontHeight) / 2: a 30 px row with a 20
    // px font gives textY 5.
    this.textY = height - this.textFont.getHeight() >> 1;
    if(this.align == 0) {
      // Align 0 pads one 'W' width on each side and centres on screen: screen 240, label 100, 'W'
      // 10 gives width 120 and x 60. An align other than 0 or 1 leaves x, width and textX as they
      // were.
      this.textX = this.textFont.charWidth('W');
      this.width = this.textFont.stringWidth(this.label) + (this.textX << 1);
      this.x = PageManager.getScreenWidth() - width >> 1;
    } else if(this.align == 1) {
      this.textX = 4;
      this.width = PageManager.getScreenWidth() - 4;
      this.x = 2;
    }

  }

  public final int keyAction(int keyCode) {
    // Returns 1 for other keys, 2 when the provider was asked, and 3 when there is none;
    // getCommand's result is ignored.
    int result = 1;
    if(keyCode == 5) {
      if(super.provider != null) {
        super.provider.getCommand(this);
        result = 2;
      } else {
        result = 3;
      }
    }

    return result;
  }

  public final void paint(MidpGfx g, boolean focused) {
    int top = this.y;
    if(focused)
      PageDrawing.drawShadedFrame(g, this.x, top, this.width, this.height, 2, true);
    else
      PageDrawing.drawShadedFrame(g, this.x, top, this.width, this.height, 1, true);

    g.setColor(ThemePalette.colorAt(9));
    g.setFont(this.textFont);
    if(this.label != null && !this.label.equals(""))
      g.drawString(this.label, this.x + this.textX, top + this.textY, Graphics.TOP | Graphics.LEFT);

    if(this.style == 1) {
      g.setColor(ColorUtil.rgb(64, 64, 128));
      int checkmarkCenterY = top + (this.height >> 1) + 2;
      PageDrawing.drawCheckmarkAlt(g, this.x + this.width - 12, checkmarkCenterY - 9, true);
      PageDrawing.drawCheckmark(g, this.x + this.width - 12, checkmarkCenterY, true);
    }

    int itemHeight = this.height;
  }
}
