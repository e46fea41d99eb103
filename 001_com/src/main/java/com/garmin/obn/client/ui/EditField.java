/*
 * Abstract base for a labelled text-entry widget, plus a factory that picks the concrete subclass
 * at runtime. create reads a class name from AppConfig, builds that class by reflection and
 * initializes it, and falls back to InputField on any failure. setLabel must run before the
 * drawing and sizing helpers, because it builds the font that drawBox and getPreferredHeight
 * depend on. drawLabel returns the vertical space it used, so a caller can place the box below it.
 */
package com.garmin.obn.client.ui;

import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Logger;

import unnamed.Graphics2;
import unnamed.TextMetrics;

public abstract class EditField extends Widget {
  private String label = null;
  protected boolean focusable;
  protected boolean dirty;
  protected byte inputMode = 0;
  /**
   * Number of text lines the box is sized for; nothing in this class changes it, so boxes are one
   * line tall.
   */
  private int lineCount = 1;
  /**
   * Assigned only by setLabel; drawBox and getPreferredHeight read it, so they need setLabel to
   * have run first.
   */
  protected TextMetrics font;

  public static EditField create(String label, int length) {
    String className = AppConfig.getPropertyOrDefault(CdpKeys.editFieldClass, "com.garmin.obn.client.cdp.StandardEditField");
    try {
      Class fieldClass;
      // The class needs a public no-argument constructor and must extend EditField, otherwise
      // newInstance or the cast throws and the fallback below is used.
      if ((fieldClass = Class.forName(className)) != null) {
        EditField field;
        (field = (EditField)fieldClass.newInstance()).initialize(label, 50);
        return field;
      }
    } catch (Exception e) {
      // Any exception, including a missing class or a failing initialize, is only logged, and
      // control continues to the built-in InputField.
      Logger.getInstance().info("Unable to load editor field: " + e.getMessage() + " (" + e + ")");
    }

    // fall back to the built-in field when the configured class cannot be loaded
    InputField fallback;
    (fallback = new InputField()).initialize(label, 50);
    return fallback;
  }

  protected final void setLabel(String label) {
    this.label = label;
    int screenHeight = MenuDrawing.getScreenHeight();
    // The first argument is the screen height minus twice (2 + a tenth of the screen height); with
    // a screen height of 40 that is 40 - (2 + 4) * 2 = 28.
    this.font = ScreenManager.createBar(screenHeight - (2 + screenHeight / 10 << 1), 1);
  }

  protected final int drawLabel(Graphics2 g, TextMetrics labelFont) {
    g.setColor(MenuColors.getThemeColor(8));
    g.setFont(labelFont);
    if (this.label != null && !this.label.equals("")) {
      g.drawString(this.label, this.x + 3, this.y, 20);
      // The returned height is font height plus getSpacing, e.g. 20 + 6 = 26; a null or empty
      // label draws nothing and takes no space.
      return labelFont.getHeight() + getSpacing(labelFont);
    } else {
      return 0;
    }
  }

  protected final void drawBox(Graphics2 g, int boxX, int boxY, boolean selected) {
    // The interior holds spacing above and below plus one font height per line; a 20-pixel font
    // with one line gives 6 * 2 + 20 = 32. The outline is width - 4 wide and 2 pixels taller.
    int innerHeight = (getSpacing(this.font) << 1) + this.font.getHeight() * this.lineCount;
    MenuDrawing.drawStyledBox(g, boxX, boxY, this.width + 2 - 6, innerHeight + 2, (byte)2);
    g.setColor(MenuColors.getThemeColor(6));
    g.fillRect(boxX + 1, boxY + 1, this.width - 6, innerHeight);
  }

  public void onFocusGained() {
  }

  public void onFocusLost() {
  }

  public final boolean isFocusable() {
    return this.focusable;
  }

  public final void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  public final void setMode(byte mode) {
    this.inputMode = mode;
  }

  protected static int getSpacing(TextMetrics metrics) {
    return 2 + metrics.getHeight() / 5;
  }

  public final int getPreferredHeight() {
    int labelHeight = 0;
    int labelGap = 0;
    int spacing = getSpacing(this.font);
    int padding;
    // Only a label with non-blank text reserves a line; trim makes an all-space label count as
    // absent.
    if (this.label != null && this.label.trim().length() != 0) {
      labelHeight = this.font.getHeight();
      labelGap = 3;
      padding = spacing * 3;
    } else {
      padding = spacing << 2;
    }

    // With a 20-pixel font, spacing is 6, so a labelled field gives 20 + 3 + 18 + 20 = 61 and an
    // unlabelled one 24 + 20 = 44.
    return labelHeight + labelGap + padding + this.font.getHeight() * this.lineCount;
  }

  public abstract boolean isReadOnly();

  public abstract byte getMaxLength();

  public abstract void setInputMode(byte mode);

  public abstract byte getInputType();

  public abstract void initialize(String label, int maxLength);

  public abstract void setText(String text);

  public final void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
