/*
 * Wraps a string into lines with TextWrap for a given pixel width and turns each line into a
 * TextLine with the chosen font. getItems also totals the line heights into textHeight, which
 * getCount returns. getCount therefore reflects only the latest getItems call and is 0 before the
 * first one.
 */
package com.garmin.obn.client.menu;

import java.util.Vector;

import com.garmin.obn.client.gfx.GfxFont;

import unnamed.TextWrap;

public final class WrappedText implements PagedListModel {
  private String text;
  private GfxFont font;
  private int textHeight;

  public WrappedText(String text, GfxFont font) {
    // Without a font, one sized to a screen unit minus two inner border widths is used.
    if(font == null)
      this.font = PageManager.getFont(PageDrawing.getScreenUnitWidth() - (PageDrawing.getInnerBorderWidth() << 1), 0);
    else
      this.font = font;

    this.text = text;
  }

  public final Vector getItems(int width) {
    textHeight = 0;
    Vector wrappedLines = TextWrap.wrapText(this.text, this.font, width);
    Vector textItems = new Vector();

    for(int i = 0; i < wrappedLines.size(); ++i) {
      textItems.addElement(new TextLine((String)wrappedLines.elementAt(i), this.font, 4));
      textHeight += this.font.getHeight();
    }

    return textItems;
  }

  public final int getCount() {
    return this.textHeight;
  }
}
