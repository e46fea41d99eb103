/*
 * Shows a block of text wrapped into lines and lets keys scroll it by a line, by a page, or to
 * either end. layout wraps the text, wraps it again at a narrower width to leave room for scroll
 * arrows when it does not fit, and derives the visible line count and the maximum scroll position.
 * paint draws the window of lines that starts at scrollPosition. onShow lays out again and onHide
 * drops the lines, so paint depends on layout having run since the last hide.
 */
package com.garmin.obn.client.ui;

import java.util.Vector;

import unnamed.Graphics2;
import unnamed.TextMetrics;
import unnamed.TextWrapper;

final class ScrollableTextPanel extends Widget {
	private final String text;

	private int cursor = 0;

	public Vector lines;

	public TextMetrics font;

	/**
	 * Index of the first line paint draws; paint shows visibleLineCount lines from here.
	 */
	public int scrollPosition;

	public boolean hasMoreLines;

	public int maxScrollPosition;

	private int visibleLineCount;

	public ScrollableTextPanel(String text) {
		this.text = text;
	}

	public final void onShow() {
		layout(width, height);
	}
	
	public final void onHide() {
		lines = null;
	}

	public final void layout(int w, int h) {
		width = w;
		height = h;

		if (font == null) {
			// The font is made once and reused by later layouts, sized to one screen row less
			// twice the padding.
			font = ScreenManager.createBar(MenuDrawing.getScreenHeight() - (MenuDrawing.getPadding() << 1), 0);
		}

		int lineHeight = font.getHeight();
		int dialogtotalHeight = (height - (MenuDrawing.getItemBlockSize() << 1) - (lineHeight >> 1));
		visibleLineCount = dialogtotalHeight / lineHeight;
        int visibleLineCountFull = visibleLineCount;
		// Text width is the screen width less half a line height and two item blocks.
		int visibleTextWidth = ScreenManager.getScreenWidth() - (font.getHeight() >> 1);
		visibleTextWidth  -= MenuDrawing.getItemBlockSize() * 2;
		Vector tmp = TextWrapper.wrapText(text, font, visibleTextWidth);

		// leave room for the scroll arrows when the text does not fit
		if (visibleLineCountFull < tmp.size()) {
			visibleTextWidth -= ActivationScreen.getRowHeight() + 15;
			tmp = TextWrapper.wrapText(text, font, visibleTextWidth);
		} 	

		lines = new Vector();
		for (int i = 0; i < tmp.size(); i++) {
			lines.addElement(new TextLabel((String)tmp.elementAt(i), 4));
		}

		// When every line fits, visibleLineCount shrinks to the line count so paint does not read
		// past the end, and scrolling is disabled.
		if (visibleLineCount < lines.size()) {
			hasMoreLines = true;
			maxScrollPosition = lines.size() - visibleLineCount;
		} else {
			hasMoreLines = false;
			visibleLineCount = lines.size();
			maxScrollPosition = 0;
		}
		// Keeps an earlier scroll position valid after the text is rewrapped into fewer lines.
		if (scrollPosition > maxScrollPosition) {
			scrollPosition = maxScrollPosition;
		}
	}

	protected final void paint(Graphics2 g, boolean selected) {
		int clipTop = g.getClipY();
		int clipBottom = clipTop + g.getClipHeight();
		// Skips drawing when the clip rectangle does not overlap the widget vertically.
		if (clipTop >= (y + height) || clipBottom <= y) {
			return;
		}
	
		g.setFont(font);

		int tempX = x;
		int tempY = y;
		int lineHeight = font.getHeight();
		int padding = lineHeight >> 2;
		int totalHeight = height;
		int totalWidth = width;
        
		int margin = MenuDrawing.getMarginWidth();
		int thickness = MenuDrawing.getItemBlockSize();
        
		g.setColor(MenuColors.getThemeColor(18));
		g.fillRect(tempX, tempY, width, height);

		int inset = margin + MenuDrawing.getBorderWidth();
		int textX;
		int textY;
		// the boxed border style is disabled; only a bottom shadow line is drawn
		if (102 == 101) {
			MenuDrawing.drawStyledBox(g, tempX, tempY, totalWidth, totalHeight, (byte)1);
			MenuDrawing.drawStyledBox(g, tempX + inset, tempY + inset, totalWidth - (inset << 1), totalHeight - (inset << 1), (byte)2);
			textX = inset + (margin + padding);
			textY = inset + (margin + padding);
		} else {
			g.setColor(MenuColors.getThemeColor(38));
			g.fillRect(tempX, tempY + totalHeight - 2, totalWidth, 2);
			textX = inset << 1;
			textY = inset << 1;
		}

		g.setColor(MenuColors.getThemeColor(19));
		
		// Draws visibleLineCount lines, starting at scrollPosition, one line height apart.
		for (int i = 0; i < visibleLineCount; i++) {
			TextLabel label = (TextLabel)lines.elementAt(i + scrollPosition);
			label.drawText(g, tempX + textX, tempY + textY);
			textY += lineHeight;
		}

		if (hasMoreLines) {
			// Draw the scroll arrows
			int arrowX = (totalWidth - 7 - ActivationScreen.getRowHeight()) - (thickness);

			boolean isDayTheme = MenuColors.isDayTheme();

			// One arrow near the top shows while lines lie above the window, the other near the
			// bottom while lines lie below it.
			if (scrollPosition > 0) {
					MenuDrawing.drawDownArrow(g, tempX + arrowX, tempY + (thickness + 8), isDayTheme);
			}

			if (scrollPosition < maxScrollPosition) {
					MenuDrawing.drawUpArrow(g, tempX + arrowX, tempY + (totalHeight - 17 + thickness), isDayTheme);
			}
		}
	}

	/**
	 * Codes 3 and 8 move by one line; 9 and 10 move by one less than a page so one line stays in
	 * view (10 visible lines at position 0 become 9, capped at the maximum); 11 and 12 jump to
	 * either end. Returns 2 for the page and jump codes and for line moves that changed the
	 * position, and 0 otherwise.
	 */
	protected final int handleKey(int keyCode) {
		boolean scrolled = false;;

		switch (keyCode) {
			case 3:
				if (scrollPosition < maxScrollPosition) {
					scrollPosition ++;
					scrolled = true;
				}
				break;
			case 8:
				if (scrollPosition > 0) {
					scrollPosition --;
					scrolled = true;
				}
				break;
			case 9:
				scrollPosition -= visibleLineCount - 1;
				if (scrollPosition < 0) {
					scrollPosition = 0;
				}
				scrolled = true;
				break;
			case 10:
				scrollPosition += visibleLineCount - 1;
				if (scrollPosition > maxScrollPosition) {
					scrollPosition = maxScrollPosition;
				}
				scrolled = true;
				break;
			case 11:
				scrollPosition = 0;
				scrolled = true;
				break;
			case 12:
				scrollPosition = maxScrollPosition;
				scrolled = true;
				break;
		}

		return scrolled ? 2 : 0;
	}
}
