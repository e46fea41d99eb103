package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GlyphFont extends TextMetrics {
	private BitmapFont textLayout;

	private int style;

	/**
	 * Creates a bitmap font instance.
	 */
	protected GlyphFont(String fontName, int align, int fontStyle, int fontSize)
    {
        textLayout = new BitmapFont(fontName, align, fontSize);
        style = fontStyle;
    }

	public final int charWidth(char ch) {
		return textLayout.getAdvance(ch);
	}

	public final int charsWidth(char[] ch, int offset, int length) {
		return textLayout.charsWidth(ch, offset, length);
	}

	public final int getAscent() {
		return textLayout.getSize();
	}

	public final int getHeight() {
		return textLayout.getCharHeight();
	}

	/**
	 * Returns the layout's ascent. getAscent returns its size, and getDescent returns the style.
	 */
	public final int getLeading() {
		return textLayout.getAscent();
	}

	public final int getDescent() {
		return this.style;
	}

	public final int stringWidth(String text) {
		if (text != null) {
            char[] chars = text.toCharArray();
            return textLayout.charsWidth(chars, 0, chars.length);
        } else {
			throw new NullPointerException();
		}
	}

	/**
	 * Always true.
	 */
	public final boolean isRightToLeft() {
		return true;
	}

	/**
     * Draws a string of text.
     *
     * @param text The text to draw
     * @param x The x coordinate to draw at
     * @param y The y coordinate to draw at
     * @param width The width of the string
     * @param anchor The anchor point for the string
     * @param g Graphics to draw the string into
     * @param fontStyle Specifies if the text will be shadowed, outlined or
     * represented as a single text
     * @param outlineColor The outline color
     */
    public final void drawTextAligned(String text, final int x, final int y,
            int width, int anchor, Graphics2 g, int fontStyle, int outlineColor) {
        int actualX = 0;
        int actualY = 0;
        // The current color is passed to getGlyph, so glyphs follow it.
        int savedColor = g.getColor();

        if (text == null) {
            throw new NullPointerException();
        }
        if (anchor < 0) {
            throw new IllegalArgumentException("invalid anchor");
        }
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            // Shift up by the character height
            actualY = -this.textLayout.getCharHeight();
        }
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            actualY = -(this.textLayout.getCharHeight() / 2);
        }
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            actualX = -this.stringWidth(text) / 2;
        }
        // RIGHT is tested after HCENTER, so it wins when both are set. Likewise VCENTER overrides
        // BOTTOM.
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            actualX = -this.stringWidth(text);
        }

        if (g != null) {
            char[] glyphs = text.toCharArray();
            GlyphInfo glyphInfo;
            int startY = y + actualY;
            int lastRight = x;
            // Now draw the string glyph by glyph
            for (int i = 0, numGlyphs = glyphs.length; i < numGlyphs; i++) {
                int advance = 0;
				
				glyphInfo = this.textLayout.getGlyph(glyphs[i], savedColor);
				// A character without a glyph takes no width.
				if (glyphInfo != null) {
					// The pixel rows are getAdvance() wide, while the pen moves by the glyph's advance,
					// which GlyphInfo holds in its height field.
					g.getGraphics().drawRGB(
							glyphInfo.getPixels(),
							0,
							glyphInfo.getAdvance(),
							lastRight + actualX,
							startY,
							glyphInfo.getAdvance(), glyphInfo.getHeight(), true);
					advance = glyphInfo.getHeight();

				}

                lastRight += advance;
            }
        }
    }
}
