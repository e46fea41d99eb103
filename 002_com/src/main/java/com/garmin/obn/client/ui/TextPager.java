/*
 * Wraps a string to a given width and returns one TextLabel2 per wrapped line. It also sums the
 * line heights for getTotalHeight.
 */
package com.garmin.obn.client.ui;

import java.util.Vector;

import unnamed.Font;
import unnamed.TextUtil;

public final class TextPager implements ListModel2 {

    private String text;
    private Font font;
    private int totalHeight;

    /**
     * A null font falls back to one sized from the display width less padding on both sides.
     */
    public TextPager(String s, Font textFont) {
        if (textFont == null) {
            font = ScreenManager.createFont(Display.getWidth() - (Display.getPadding() << 1), 0);
        } else {
            font = textFont;
        }
        text = s;
    }

    public final Vector getPages(int width) {
        // Reset on each call, so getTotalHeight reflects only the latest width passed here, and
        // stays 0 before the first call.
        totalHeight = 0;
        Vector lines = TextUtil.wrap(text, font, width);
        Vector labels = new Vector();
        for (int idx = 0; idx < lines.size(); idx++) {
            labels.addElement(new TextLabel2((String) lines.elementAt(idx), font, 4));
            totalHeight += font.getHeight();
        }

        return labels;
    }

    public final int getTotalHeight() {
        return totalHeight;
    }
}
