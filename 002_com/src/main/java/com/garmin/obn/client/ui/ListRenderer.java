/*
 * Draws a block of text lines as an underlined link in a fixed font. activate opens the stored
 * url. The block height is fixed at construction from the line count, and both draw and getHeight
 * report it, so callers can stack items. paint draws the unselected look, while draw with z true
 * picks the colours for the selected state.
 */
package com.garmin.obn.client.ui;

import java.util.Vector;

import com.garmin.obn.client.sys.Diagnostics;
import unnamed.Font;
import unnamed.Graphics;

public final class ListRenderer implements ContentItem {

    private String url;

    private Vector lines;

    private Font font;

    private int height;

    private int top;

    public ListRenderer(String str, Vector vector, Font font) {
        this.url = str;
        this.lines = vector;
        this.font = font;
        // Half a font height of extra space is added below the block: 3 lines at font height 12
        // give 36 + 6 = 42.
        this.height = (vector.size() * font.getHeight()) + (font.getHeight() >> 1);
    }

    public final int draw(Graphics dg, int i, int i2, boolean z) {
        // The text starts a quarter font height below the given y, so top is y + 3 for height 12.
        this.top = i2 + (this.font.getHeight() >> 2);
        Font previousFont = dg.getFont();
        int previousColor = dg.getColor();
        dg.setFont(this.font);
        int lineHeight = this.font.getHeight();
        int i4 = this.top;
        int size = this.lines.size();
        for (int i5 = 0; i5 < size; i5++) {
            String str = (String) this.lines.elementAt(i5);
            // The background and underline span the trimmed width, so leading and trailing blanks
            // are left out.
            int textWidth = this.font.stringWidth(str.trim());
            if (z) {
                if (Palette.isDarkMode()) {
                    dg.setColor(Palette.getColor(39));
                } else {
                    dg.setColor(-1);
                }
                // The fill reaches one pixel past the text on each side and one pixel below,
                // behind the underline.
                dg.fillRect(i - 1, i4, textWidth + 2, lineHeight + 1);
                if (Palette.isDarkMode()) {
                    dg.setColor(Palette.getColor(42));
                } else {
                    dg.setColor(-16777216);
                }
            } else {
                dg.setColor(Palette.getColor(18));
                dg.fillRect(i - 1, i4, textWidth + 2, lineHeight + 1);
                if (Palette.isDarkMode()) {
                    dg.setColor(-16776961);
                } else {
                    dg.setColor(Palette.getColor(19));
                }
            }
            dg.drawString(str, i, i4, 0);
            // Underline the text like a link.
            dg.drawLine(i, (i4 + lineHeight) - 1, i + textWidth, (i4 + lineHeight) - 1);
            i4 += lineHeight;
        }
        // The caller's colour and font are restored so later drawing is not affected.
        dg.setColor(previousColor);
        dg.setFont(previousFont);
        return this.height;
    }

    @Override
    public final void activate() {
        try {
            // The app calls Diagnostics.exit only when openUrl reports true; any exception is
            // printed and the screen stays.
            if (Diagnostics.openUrl(this.url)) {
                Diagnostics.exit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final int paint(Graphics dg, int i, int i2) {
        return draw(dg, i, i2, false);
    }

    @Override
    public final int getHeight() {
        return this.height;
    }
}
