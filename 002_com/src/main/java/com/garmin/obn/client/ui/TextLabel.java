/*
 * Draws a title bar: a filled band, two separator lines, and one line of text vertically centered
 * in the band. The text is cut to fit the width, and an optional icon is placed at the right
 * margin. The bar height defaults to the display row height and can be changed through
 * setLineHeight; callers such as ActivationScreen read it with getLineHeight to place content
 * below. The font is created lazily on the first paint unless setFont supplied one.
 */
package com.garmin.obn.client.ui;

import unnamed.Font;
import unnamed.GraphicImage;
import unnamed.Graphics;
import unnamed.GraphicsUtil;
import unnamed.Strings;
import unnamed.TextUtil;

public class TextLabel {
    private boolean localized;

    private GraphicImage icon;

    private int anchor;

    private String text = null;
    private int lineHeight = 0;
    private Font font = null;

    protected TextLabel() {
        this(null);
    }

    public TextLabel(String str) {
        this(str, null);
        // Text from this constructor is drawn exactly as given.
        this.localized = true;
        this.anchor = 20;
    }

    public TextLabel(String str, boolean z) {
        this(str, null);
        // With localized false, paint passes the text through Strings.localize each time it draws.
        this.localized = false;
        this.anchor = 20;
    }

    private TextLabel(String str, GraphicImage image) {
        this(str, null, true);
    }

    private TextLabel(String str, GraphicImage image, boolean z) {
        this.text = str;
        this.lineHeight = Display.getRowHeight();
        // setIcon reads lineHeight, so it has to be set first.
        setIcon(image);
        this.localized = true;
        this.anchor = 20;
    }

    // Scales the icon down so it fits into the label's line height.
    private void setIcon(GraphicImage image) {
        this.icon = image;
        // Example: a line height of 24 with an icon 30 high scales the icon to 20, leaving 2
        // pixels above and below.
        if (this.icon != null && this.icon.getHeight() + 4 > this.lineHeight) {
            this.icon = GraphicsUtil.scaleImage(this.icon, image.getWidth(), this.lineHeight - 4, true);
        }
    }

    public void paint(Graphics dg, Object widget) {
        int i = 0;
        Font previousFont = dg.getFont();
        dg.setColor(Palette.getColor(39));
        // The band is lineHeight - 2 high; the next two rows hold the two separator lines.
        dg.fillRect(0, 0, ScreenManager.getWidth(), this.lineHeight - 2);
        int i3 = this.lineHeight - 2;
        dg.setColor(Palette.getColor(40));
        dg.drawLine(0, i3, ScreenManager.getWidth(), i3);
        int i4 = this.lineHeight - 1;
        dg.setColor(Palette.getColor(41));
        dg.drawLine(0, i4, ScreenManager.getWidth(), i4);
        int i5 = this.lineHeight - 2;
        dg.setColor(Palette.getColor(42));
        if (this.font == null) {
            this.font = GraphicsUtil.getFont(Display.getFontSize(), 1);
        }
        dg.setFont(this.font);
        int margin = Display.getMargin();
        // The icon costs its own width plus one more margin: 240 - 3 × 8 - 20 = 196 for a 240-wide
        // screen.
        int maxWidth = this.icon == null ? ScreenManager.getWidth() - (margin << 1) : (ScreenManager.getWidth() - (margin * 3)) - this.icon.getWidth();
        String str = this.text;
        if (!this.localized) {
            str = Strings.localize(this.text);
        }
        int textWidth = this.font.stringWidth(str);
        if (textWidth > maxWidth) {
            str = TextUtil.truncate(str, maxWidth, this.font);
        }
        // With the default anchor 20, bit 1 is clear, so the text starts at the left margin; with
        // bit 1 set it is placed at the screen center.
        if ((this.anchor & 1) != 0) {
            i = ScreenManager.getWidth() >> 1;
        } else {
            i = margin;
        }
        dg.drawString(str, i, (i5 >> 1) - (this.font.getHeight() >> 1), this.anchor);
        if (this.icon != null) {
            dg.drawImage(this.icon, (ScreenManager.getWidth() - this.icon.getWidth()) - margin, (i5 >> 1) - (this.icon.getHeight() >> 1), 20);
        }
        // Only the font is restored; the colour stays as last set here.
        dg.setFont(previousFont);
    }

    public int getLineHeight() {
        return this.lineHeight;
    }

    public final void setLineHeight(int i) {
        this.lineHeight = i;
    }

    public final void setFont(Font font) {
        this.font = font;
    }

    public final void setText(String str) {
        this.text = str;
    }

    public boolean isVisible() {
        return true;
    }
}
