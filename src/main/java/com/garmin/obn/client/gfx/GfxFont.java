/*
 * Abstract font giving text metrics and drawing to the gfx layer. Loading the class first asks
 * FontFactory for a font. Subclasses draw through drawStringStyled.
 */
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

	public boolean isCompact() {
		return false;
	}

	public abstract int getFace();

	public abstract int getStyle();

	public abstract int getSize();

	/**
	 * Forwards to drawStringStyled, passing fixed style and colour arguments.
	 */
	final void drawString(String str, int x, int y, int angle, int anchor, MidpGfx gfx) {
		drawStringStyled(str, x, y, 0, anchor, gfx, 16, 0);
	}

	abstract void drawStringStyled(String str, int x, int y, int angle, int anchor, MidpGfx gfx, int style, int color);

	Font getNativeFont() {
		return null;
	}
}
