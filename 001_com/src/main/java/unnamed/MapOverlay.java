/*
 * Abstract base for map overlay painters. It holds static screen size, zoom icons and fonts, plus
 * helper painters (label bubble, crosshair, zoom indicators, progress bar, text) that subclasses
 * combine with their abstract paint hooks. Icons load once in the static initializer; a failure
 * leaves the fields null or zero. Screen size is read at class load and re-read by
 * refreshScreenSize, which then calls onSizeChanged. The fonts are static and set by
 * loadStatusFont, so helpers that use activeFont or defaultFont rely on it having run.
 */
package unnamed;

import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.sys.AppConfig;

public abstract class MapOverlay {
	/**
	 * Captured once at class load; only refreshScreenSize updates these afterwards.
	 */
	protected static int screenWidth = ScreenManager.getScreenWidth();
	protected static int screenHeight = ScreenManager.getScreenHeight();
	private static int zoomIconHeight;
	protected static int zoomSmallIconHeight;
	protected static IconImage zoomOutLarge, zoomOutSmall;
	protected static IconImage zoomOutNightLarge;
	protected static IconImage zoomOutNightSmall;
	protected static int zoomIconWidth;
	protected static AppFont defaultFont;
	protected static AppFont altFont;
	protected static AppFont activeFont;
	protected boolean daytime = true;
	static {
		try {
			zoomOutLarge = IconFactory.loadIcon("/map_zoom_out3.png"); //$NON-NLS-1$
			zoomOutSmall = IconFactory.loadIcon("/map_zoom_out1.png"); //$NON-NLS-1$
			zoomIconWidth = zoomOutLarge.getWidth();
			zoomIconHeight = zoomOutLarge.getHeight();
			zoomSmallIconHeight = zoomOutSmall.getHeight();
		} catch (Exception e) {
		}
		try {
			zoomOutNightLarge = IconFactory.loadIcon("/map_zoom_out3_night.png"); //$NON-NLS-1$
			zoomOutNightSmall = IconFactory.loadIcon("/map_zoom_out1_night.png"); //$NON-NLS-1$
			// A width of 1 or less counts as a failed load. Both night icons are then cleared, so
			// paintZoomIcons falls back to the day pair.
			if(zoomOutNightLarge.getWidth()<=1 || zoomOutNightSmall.getWidth()<=1) {
				zoomOutNightSmall = zoomOutNightLarge = null;
			}
		}catch(Exception e){
		}
	}

	protected abstract void paintFrame(DrawSurface g);
	protected abstract void paintText(DrawSurface g, String string);

	/**
	 * Places the direction name 5 px in from the map area's left/top. Any exception, such as a
	 * null map area, is swallowed.
	 */
	protected void paintIcon(DrawSurface g, int ind){
		if (g == null) return;
		try {
			MapArea m = getMapArea();
			int x = m.getLeftX()+5;
			int y = m.getLeftY()+5;
			String turn = FormatUtil.directionName(ind,false);
			paintLabelBubble(g, turn, x, y);
		} catch (Exception e) {
			//ignore
		}
	}

	/**
	 * The text is drawn at y+13, and a pointer triangle sits above it with its apex at (x + half
	 * text width, y). Its base is 10 px wide at y+10, outlined in white. Example: x=10, y=20, text
	 * width 40 gives midX=30, triangle (30,20),(25,30),(35,30), text at y=33. activeFont must
	 * already be set.
	 */
	protected final void paintLabelBubble(DrawSurface g, String turn, int x, int y) {
		g.setColor(ThemeColors.get(daytime, 21));
		int downY = y + 10;
		int bottomY = downY + 3;
		g.setFont(activeFont);
		g.drawString(turn, x, bottomY, 20);
		int midX = x + (activeFont.stringWidth(turn) >> 1);
		int w = 5;
		int leftX = midX - w;
		int rightX = midX + w;
		g.drawTriangle(midX, y, leftX, downY,	rightX,	downY);
		g.setColor(0xFFFFFFFF);
		g.drawLine(midX, y, leftX, downY);
		g.drawLine(leftX, downY, rightX, downY);
		g.drawLine(rightX, downY, midX, y);
	}

	/**
	 * Subclass may paint some extra overlay upon frame here
	 * @param g
	 */
	protected void paintOverlay(DrawSurface g) {
	}

	/**
	 * Centre of the map area. Each white bar is two triangles covering x-1..x+2 by y-5..y+6
	 * (vertical) and the transposed area (horizontal). A black 9 px cross is drawn on top.
	 */
	protected final void paintCrosshair(DrawSurface g) {
		if (g == null) return;
		try {
			MapArea m = getMapArea();
			int x = m.getLeftX()+(m.getWidth()>>1);
			int y = m.getLeftY()+(m.getHeight()>>1);
			if(g.getColor() != 0xFFFFFFFF) {
				g.setColor(0xFFFFFFFF);
			}
			g.drawTriangle(x - 1, y - 5, x - 1, y + 6, x + 2, y + 6);
			g.drawTriangle(x - 1, y - 5, x + 2, y - 5, x + 2, y + 6);
			g.drawTriangle(x - 5, y - 1, x - 5, y + 2, x + 6, y + 2);
			g.drawTriangle(x - 5, y - 1, x + 6, y - 1, x + 6, y + 2);
			g.setColor(0xFF000000);
			g.drawLine(x - 4, y, x + 4, y);
			g.drawLine(x, y - 4, x, y + 4);
		} catch (Exception e) {
			//ignore
		}
	}

	/**
	 * Draws an 8 px dot 15 px in from the bottom-right screen corner. dir 1 adds the upper half
	 * arc, dir 0 the lower half, and any other value adds no arc.
	 */
	protected static void paintZoomArrow(DrawSurface g, int dir, boolean active) {
		if (g == null) return;
		int x = screenWidth - 15;
		int y = screenHeight - 15;
		if (active)
			g.setColor(0xFFFF0000);
		else
			g.setColor(0x51B5);
		g.fillArc(x, y, 8, 8, 0, 360);
		switch (dir) {
		case 1:
			g.drawArc(x, y, 8, 8, 0, 180);
			break;
		case 0:
			g.drawArc(x, y, 8, 8, 0, -180);
			break;
		}
	}

	protected abstract void paintTitled(DrawSurface g, String title, String msg);

	/**
	 * Delegates with index -1, not selected and no text.
	 */
	protected void paintDefault(DrawSurface g) {
		paintItem(g,-1,false,null);
	}

	protected abstract void paintItem(DrawSurface g, int index, boolean selected, String text);

	protected void paintLabelMessage(DrawSurface g, String text) {
		resetPainter(g);
		drawStringWithFont(g, text, defaultFont);
	}

	protected void paintTwoLines(DrawSurface g, String content, String text) {
		resetPainter(g);
		drawStringOrDefault(g, content, defaultFont);
	}

	/**
	 * resetPainter runs in finally, so shared attributes are restored even when the painter
	 * throws.
	 */
	protected void runWithPainter(DrawSurface g, OverlayPainter p) {
		if(g==null||p==null)
			return;
		try {
			p.draw(g);
		} catch (Exception e) {
		// ignore
		} finally {
			resetPainter(g);
		}
	}
	protected abstract void paintStatus(DrawSurface g);
	protected abstract void paintValue(DrawSurface g, int v);
	protected void paintSlot(DrawSurface g, int x, int y, int i) {
	}
	/**
	 * Reset g's font, color, stroke or other attribute
	 * since it may be shared with other widgets
	 * @param g
	 */
	protected abstract void resetPainter(DrawSurface g);
	protected abstract void paintHeader(DrawSurface g);
	protected abstract void paintRow(DrawSurface g, int y, String label, String value);
	protected abstract void paintCaption(DrawSurface g, String text);

	/**
	 * Only the low 8 bits of value are compared. The small icon goes at the bottom-left while
	 * value is below range[1]. The large one goes at the bottom-right of the map width while value
	 * is above range[0]. The night pair is used only when daytime is false and both night icons
	 * loaded.
	 */
	protected void paintZoomIcons(DrawSurface g, int value, int[] range) {
		try {
			IconImage minusSign = null;
			IconImage plusSign = null;
			if (!daytime && zoomOutNightLarge != null && zoomOutNightSmall != null) {
				plusSign = zoomOutNightLarge;
				minusSign = zoomOutNightSmall;
			} else {
				plusSign = zoomOutLarge;
				minusSign = zoomOutSmall;
			}
			int w = getMapArea().getWidth();
			if (minusSign != null && (value & 0xFF) < range[1]) {
				g.drawImage(minusSign, 0, screenHeight - zoomSmallIconHeight, 20);
			}
			if (plusSign != null && (value & 0xFF) > range[0]) {
				g.drawImage(plusSign, w - zoomIconWidth, screenHeight - zoomIconHeight, 20);
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * @param g
	 * @param value
	 *            only drawn when between range[0] and range[1]
	 * @param range
	 *            lowest and highest zoom value
	 */
	protected final void paintZoomScale(DrawSurface g, int value, int[] range) {
		// atMax is taken before masking, so it is true only when the full value exceeds range[1]
		// while its low byte is still in range. Example: range {0,5} and value 0x103 give atMax
		// true (259>5) and a masked value of 3.
		boolean atMax = value > range[1];
		value &= 0xff;
		try {
			if (zoomOutSmall != null && value >= range[0] && value<=range[1]) {
				// Bar width cw is half the map width when the other half still holds 2.5
				// small-icon widths; otherwise it is w minus that space. Example: w=240 and icon
				// width 20 give cw 50, and 120>=50 makes cw=120. With range[1]=5 that means 6
				// columns: localWidth=(120-7)/6=18 and padded=6*18+7=115.
				int columns = range[1]+1;
				int w = getMapArea().getWidth();
				int cw = 5*zoomOutSmall.getWidth()/2;
				int halfWidth = w >> 1;
				if(w-halfWidth>=cw) {
					cw = halfWidth;
				}else {
					cw = w-cw;
				}
				int gs = 1;
				int localWidth = (cw-gs*(columns+1))/columns;
				int padded = columns * localWidth + (columns+1)*gs;
				int localHeight = zoomSmallIconHeight*3/4;
				
				int truew = 1+1+padded;
				int trueh = 1+1+localHeight;
				int tx = (w >> 1) - (padded >> 1)-1;
				int ty = screenHeight - (zoomSmallIconHeight>>1) - (localHeight>>1)-1;
				g.setColor(0xFFFFFFFF);
				g.fillRect(tx, ty, truew, trueh);
				tx++;
				ty++;
				g.setColor(0xFF000000);
				g.fillRect(tx, ty, padded, localHeight);
				tx += 1;
				ty += 1;
				int cur = range[1]-value+1;
				// cur is the number of lit cells
				if (atMax) {
					g.setColor(0xFF00FF00);
				} else {
					g.setColor(0xF05500);
				}
				// Example with range {0,5}: value 5 lights 1 cell, value 3 lights 3, value 0
				// lights all 6.
				for (int i = 0; i < cur; i++) {
					g.fillRect(tx, ty, localWidth, localHeight-2);
					tx += localWidth+1;
				}

			}
		} catch (Exception e) {
		}
	}

	protected abstract void setActive(boolean active);
	protected abstract void onSizeChanged(int w, int h);
	protected abstract MapArea getMapArea();

	protected final StringBuffer describeScreen() {
		StringBuffer ch = new StringBuffer();
		ch.append("screen (w,h)="+screenWidth+","+screenHeight+"\n");
		ch.append("map area (w,h)="+getMapArea().getWidth()+","+getMapArea().getHeight()+"\n");
		return ch;
	}

	/**
	 * Choose status font fitting the screen
	 */
	protected void loadStatusFont() {
		// Picks the font that fits the translated text in screen width minus 8 and one eighth of
		// the screen height. altFont uses getFont(0,0,0) only when the leading is 0x10; otherwise
		// it uses getFont(0,0,8). activeFont starts as defaultFont.
		defaultFont = FontUtil.getFontFitting(screenWidth-8, screenHeight>>3, 1, Resources.translate("TXT_ACQUIRING_SATELLITES"));
		switch (defaultFont.getLeading()) {
		case 0:
			altFont = FontUtil.getFont(0, 0, 8);
			break;
		case 0x10:
			altFont = FontUtil.getFont(0, 0, 0);
			break;
		default:
			altFont = FontUtil.getFont(0, 0, 8);
			break;
		}
		activeFont = defaultFont;
	}

	/**
	 * A missing setting, or any value other than 1, counts as night.
	 */
	protected static boolean isDaytimeSetting() {
		Integer setting = AppConfig.getInteger(ConfigKeys.daytimeKey);
		if (setting != null && 1 == setting.intValue()) {
			return true;
		}
		return false;
	}

	protected final void refreshScreenSize() {
		screenWidth = ScreenManager.getScreenWidth();
		screenHeight = ScreenManager.getScreenHeight();
		onSizeChanged(screenWidth, screenHeight);
	}

	/**
	 * Returns without drawing when progress is outside 0..100. The bar spans the map width minus
	 * 2.5 large-icon widths, starts half that gap in, and is vertically centred in the bottom
	 * icon-height band. Example: w=240 and icon width 20 give a bar 190 wide at x=25.
	 */
	protected void paintProgress(DrawSurface g, String taskName, int progress){
		if(progress<0 || progress>100) return;
		int w = getMapArea().getWidth();
		int iconSpace = 5*zoomIconWidth/2;
		int bw = w - iconSpace;
		int bh = zoomIconHeight*3/4;
		int bx = iconSpace >> 1;
		int by = screenHeight - (zoomIconHeight>>1) - (bh>>1);
		com.garmin.obn.client.ui.ProgressBar.drawFrame(g, bx, by, bw, bh);
		com.garmin.obn.client.ui.ProgressBar.drawProgress(g, bx, by, bw, bh, progress, taskName);
	}

	/**
	 * Null or blank text draws nothing, and a null font falls back to defaultFont. The text is
	 * always placed at (4,4) in theme colour 20.
	 */
	protected void drawStringWithFont(DrawSurface g, String txt, AppFont font){
		if(g==null||txt==null||txt.trim().length()==0){
			return;
		}
		g.setColor(ThemeColors.get(daytime, 20));
		g.setFont((font==null?defaultFont:font));
		g.drawString(txt, 4, 4, 20);
	}

	protected void drawStringOrDefault(DrawSurface g, String txt, AppFont alt){
		drawStringWithFont(g,txt,alt);
	}

	/**
	 * Returns txt unchanged when txt is null, maxPixels < 1 or font is null, when the full text
	 * fits, or when no prefix fits. Otherwise it measures text plus "...", then drops one trailing
	 * character per step while keeping three dots, e.g. "Main St..." then "Main S...". It returns
	 * the first result narrower than maxPixels, with leading whitespace trimmed. The shortest
	 * attempt is the first character plus "...".
	 */
	protected static String truncateText(String txt, int maxPixels, AppFont font) {
		if(txt==null||maxPixels<1||font==null){
			return txt;
		}
		int len = txt.length();
		char[] chars = new char[len+3];
		txt.getChars(0, len, chars, 0);
		chars[len] = '.';
		chars[len+1] = '.';
		chars[len+2] = '.';
		int w = font.charsWidth(chars, 0, len);
		if(w>maxPixels){
			int i = len;
			do{
				chars[i] = '.';
				w = font.charsWidth(chars, 0, i+3);
				if(w<maxPixels){
					return new String(chars,0,i+3).trim();
				}
				i--;
			}while(i>0);
		}
		return txt;
	}
}
