package com.garmin.obn.client.gfx;

import javax.microedition.lcdui.Font;

public abstract class GfxFont {
	static {
		FontFactory.getFont(256, 0, 0);
	}

	protected GfxFont() {
	}

	public abstract int getHeight();

	public abstract int stringWidth(String s);

	public abstract int charWidth(char ch);

	public abstract int charsWidth(char[] ch, int offset, int length);

	/**
	 * Subclasses return true only when they override this.
	 */
	public boolean isCompact() {
		return false;
	}

	public abstract int getAscent();

	public abstract int getDescent();

	public abstract int getLeading();

	final void drawString(String string, int uiMode, int codeSet, int orientation, int offset, MidpGfx target) {
		drawStringStyled(string, uiMode, codeSet, 0, offset, target, 16, 0);
	}

	abstract void drawStringStyled(String string, int size, int style, int weight, int offset, MidpGfx target, int layoutFlags, int rotationAngle);

	/**
	 * By default there is no platform Font behind this font.
	 */
	Font getNativeFont() {
		return null;
	}
}
