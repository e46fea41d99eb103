/*
 * Holds one glyph's character, pixel array, advance, origin and height, all fixed by the
 * constructor and read only through getters.
 */
package unnamed;

final class GlyphInfo {
	private int[] pixels;
	private char symbol;
	private int height;
	private int advance;
	private int originX;
	private int originY;

	GlyphInfo(char charCode, int[] glyphPixels, int charWidth, int originX,
			int originY, int charHeight) {
		this.symbol = charCode;
		// The array is stored as given, so later changes by the caller show through getPixels.
		this.pixels = glyphPixels;
		this.advance = charWidth;
		this.originX = originX;
		this.originY = originY;
		this.height = charHeight;
	}

	public final int[] getPixels() {
		return this.pixels;
	}

	public final int getAdvance() {
		return this.advance;
	}

	public final int getOriginX() {
		return this.originX;
	}

	public final char getSymbol() {
		return this.symbol;
	}

	public final int getOriginY() {
		return this.originY;
	}

	public final int getHeight() {
		return this.height;
	}
}
