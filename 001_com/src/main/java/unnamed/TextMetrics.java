/*
 * Abstract font interface for measuring and drawing text. Loading the class first runs
 * FontCache.init once. drawText forwards to drawTextAligned with start 0, alignment 16 and flags
 * 0, and ignores its reserved argument. The defaults are left-to-right text and no native Font.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public abstract class TextMetrics {
    static {
        FontCache.init(256, 0, 0);
    }

    public abstract int getHeight();

    public abstract int stringWidth(String text);

    public abstract int charWidth(char ch);

    public abstract int charsWidth(char[] chars, int offset, int length);

    public boolean isRightToLeft() {
        return false;
    }

    public abstract int getAscent();

    public abstract int getDescent();

    public abstract int getLeading();

    final void drawText(String text, int x, int y, int reserved, int anchor, Graphics2 g) {
        this.drawTextAligned(text, x, y, 0, anchor, g, 16, 0);
    }

    abstract void drawTextAligned(String text, int x, int y, int start, int anchor, Graphics2 g, int align, int flags);

    Font nativeFont() {
        return null;
    }

    protected TextMetrics() {
    }
}
