/*
 * Draws a message-box header that shows the translated disclaimer title in the body font, centred
 * across the top of the screen, and reports a height of one and a half font lines.
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.ui.MenuColors;
import com.garmin.obn.client.ui.MessageBox;
import com.garmin.obn.client.ui.ScreenManager;

import unnamed.Graphics2;
import unnamed.Resources;
import unnamed.TextMetrics;

public final class DisclaimerPanel extends MessageBox {
  private TextMetrics content = null;
  private String titleText = null;
  
  public DisclaimerPanel(TextMetrics body) {
    titleText = Resources.translate("TXT_DISCLAIMER_TITLE");
    content = body;
  }
  public final void paint(Graphics2 g, Object context) {
    // The previous color and font are saved and restored after drawing, so whatever paints next
    // sees the graphics state unchanged.
    int prevColor = g.getColor();
    g.setColor(MenuColors.getThemeColor(0));
    TextMetrics prevFont = g.getFont();
    g.setFont(content);
    g.drawString(titleText, ScreenManager.getScreenWidth() / 2, 0, 17);
    g.setColor(prevColor);
    g.setFont(prevFont);
  }
  public final int getHeight() {
    // For example, a font height of 16 gives 16 + 8 = 24; integer division drops the odd half.
    return content.getHeight() + content.getHeight() / 2;
  }
  public final boolean isSelectable() {
    return true;
  }
}
