package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SystemFont extends TextMetrics {
	private Font font;

	private int size;

	/**
	 * Only FACE_SYSTEM and FACE_PROPORTIONAL are accepted. The field keeps the requested size,
	 * while the native font gets a mapped one: 16 through 128 map to SIZE_LARGE and unknown sizes
	 * map to SIZE_SMALL. Size 24, for example, gives a large font and getLeading() returns 24.
	 */
	protected SystemFont(int face, int style, int size) {
		if ((face == Font.FACE_SYSTEM) || (face == Font.FACE_PROPORTIONAL)) {
			this.size = size;
			switch (size) {
			case Font.SIZE_MEDIUM:
				size = Font.SIZE_MEDIUM;
				break;
			case Font.SIZE_SMALL:
				size = Font.SIZE_SMALL;
				break;
			case 16:
			case 24:
			case 32:
			case 64:
			case 96:
			case 128:
				size = Font.SIZE_LARGE;
				break;
			default:
				size = Font.SIZE_SMALL; //default
			}

			this.font = Font.getFont(face, style, size);
		} else {
			throw new IllegalArgumentException("Unsupported font face");
		}
	}

	public final int charWidth(char ch) {
		return this.font.charWidth(ch);
	}

	/**
	 * Zero offset and zero length return 0 even for an empty array. Any other range is checked
	 * before the native call.
	 */
	public final int charsWidth(char[] chars, int offset, int length) {
		if (chars == null) {
			throw new NullPointerException();
		} else if (offset == 0 && length == 0) {
			// do nothing
		} else if ((offset < 0) || (offset >= chars.length) || (length < 0) || (length > chars.length) || (offset + length > chars.length)) {
			throw new ArrayIndexOutOfBoundsException("invalid offset and/or length");
		} else {
			return this.font.charsWidth(chars, offset, length);
		}
		return 0;
	}

	public final int getAscent() {
		return 0;
	}

	public final int getHeight() {
		return this.font.getHeight();
	}

	/**
	 * Returns the requested size, not a leading.
	 */
	public final int getLeading() {
		// Indicate the font size
		return this.size;
	}

	/**
	 * Returns the font style, not a descent.
	 */
	public final int getDescent() {
		return this.font.getStyle();
	}

	public final int stringWidth(String str) {
		if (str != null) {
			return this.font.stringWidth(str);
		} else {
			throw new NullPointerException();
		}
	}

	/**
	 * Draws the text, with a shadow (style 32) or an outline (style 64) in the
	 * given color first.
	 *
	 * @param text The text to draw
	 * @param x The x coordinate
	 * @param y The y coordinate
	 * @param width The width of the text
	 * @param anchor The anchor point
	 * @param g The graphics to draw into
	 * @param fontStyle The drawing style
	 * @param outlineColor The shadow or outline color
	 */
	final void drawTextAligned(String text, int x, int y, int width, int anchor, Graphics2 g, int fontStyle, int outlineColor) {
		Graphics gfx = g.getGraphics();
		gfx.setFont(this.font);
		// Style 32 draws a shadow one pixel right and down. Style 64 draws four copies, each
		// shifted one pixel. The base text is drawn last, so it sits on top.
		if (fontStyle == 32) { //draw the shadow text

			int saveColor = g.getColor();
			g.setColor(outlineColor);
			gfx.drawString(text, x + 1, y + 1, anchor);
			g.setColor(saveColor);
		} else if (fontStyle == 64) {

			//draw the outline text
			int saveColor = g.getColor();
			g.setColor(outlineColor);

			gfx.drawString(text, x - 1, y, anchor);
			gfx.drawString(text, x + 1, y, anchor);
			gfx.drawString(text, x, y - 1, anchor);
			gfx.drawString(text, x, y + 1, anchor);

			g.setColor(saveColor);
		}
		//draw the single text
		gfx.drawString(text, x, y, anchor);
	}

	/**
	 * Gets the native font
	 *
	 * @return The native font
	 */
	final Font nativeFont() {
		return this.font;
	}
}
