/*
 * Abstract base for the layer drawn over the map, which loads shared zoom-button images and fonts
 * into static fields and offers drawing helpers for subclasses to combine with their own painting
 * methods. Screen size is held in static fields that are read at class load and again by
 * refreshSize, which then passes the new size to onResize. Most placement comes from the
 * subclass's getMapArea and from the zoom-image sizes set in the static initializer. Colours and
 * images follow dayMode, and currentFont is set only by initFonts, so drawBubble relies on that
 * call having run.
 */
package unnamed;

import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.GfxRect;
import com.garmin.obn.client.gfx.ImageCache;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.sys.SystemProperties;

import javax.microedition.lcdui.Graphics;

/**
 * 地图界面最上层的绘制和交互（方向，放大缩小等）
 */
public abstract class MapOverlay {


	/** 屏幕的宽度 */
	protected static int screenWidth = PageManager.getScreenWidth();
	/** 屏幕的高度 */
	protected static int screenHeight = PageManager.getScreenHeight();
	/** 地图缩放按钮的日间模式图片 */
	protected static GfxImage zoomOutLargeDay;
	/**
	 * Its height becomes zoomSmallHeight, and drawZoomBar also uses its width as the unit for the
	 * space kept beside the bar.
	 */
	protected static GfxImage zoomOutSmallDay;
	/** 地图缩放按钮的夜间模式图片 */
	protected static GfxImage zoomOutLargeNight;
	protected static GfxImage zoomOutSmallNight;
	/** 字体 */
	protected static GfxFont defaultFont,secondaryFont;
	protected static GfxFont currentFont;
	/** 地图缩放按钮的宽度（像素） */
	protected static int zoomLargeWidth;
	private static int zoomLargeHeight;
	protected static int zoomSmallHeight;

	/**
	 * Passed to ColorPalette for every palette colour here, and false selects the night zoom
	 * images when both loaded.
	 */
	protected boolean dayMode = true;

	// 加载缩放按钮的图片，夜间图片无效时不使用
	static {
		// An exception part way through leaves the later fields at null or 0, so the buttons, bar
		// and hit boxes then lay out with zero sizes.
		try {
			zoomOutLargeDay = ImageCache.getImage("/map_zoom_out3.png");
			zoomOutSmallDay = ImageCache.getImage("/map_zoom_out1.png");
			zoomLargeWidth = zoomOutLargeDay.getWidth();
			zoomLargeHeight = zoomOutLargeDay.getHeight();
			zoomSmallHeight = zoomOutSmallDay.getHeight();
		}
		catch (Exception e) {

		}
		try {
			zoomOutLargeNight = ImageCache.getImage("/map_zoom_out3_night.png");
			zoomOutSmallNight = ImageCache.getImage("/map_zoom_out1_night.png");
			// A width of 1 or less is treated as unusable. Both night images are cleared together,
			// so night mode then draws the day zoom buttons.
			if (zoomOutLargeNight.getWidth() <= 1 || zoomOutSmallNight.getWidth() <= 1) {
				zoomOutSmallNight = null;
				zoomOutLargeNight = null;
			}
		}
		catch (Exception e) {

		}
	}

	/**
	 * 画出各种覆盖层
	 */
	protected abstract void paintOverlay(MidpGfx gfx);

	/**
	 * 显示信息
	 */
	protected abstract void paintMessage(MidpGfx gfx, String msg);

	/**
	 * 绘制罗盘的方向
	 */
	protected void drawValueLabel(MidpGfx gfx, int direction) {
		if (gfx == null) return;
		try {
			// The label is placed 5 px right of and below the top-left corner of the map area's
			// bounds.
			int offset=5;
			RotatedRect rr = getMapArea();
			int x0 = rr.getBoundsLeft() + offset;
			int y0 = rr.getBoundsTop() + offset;
			drawBubble(gfx, NavFormat.formatDirection(direction, false), x0, y0);
		}
		catch (Exception e) {

		}
	}

	/**
	 * 显示对话框，箭头在上
	 */
	protected final void drawBubble(MidpGfx gfx, String text, int x0, int y0) {
		int offset=5;
		int width=offset*2;
		int height=offset*2;
		// Palette entry 21 colours both the text and the arrow fill, and the white outline is
		// drawn over the fill afterwards.
		gfx.setColor(ColorPalette.getColor(dayMode, 21));
		int x1 = x0;
		int y1 = y0 + height;
		gfx.setFont(currentFont);
		// The text starts 13 px below y0, under the 10 px arrow. For a text 40 px
		// wide at x0=10, the tip is at 30 and the base spans 25..35.
		gfx.drawString(text, x1, y1 + 3, Graphics.TOP | Graphics.LEFT);
		int x2 = x0 + (currentFont.stringWidth(text) >> 1);
		int x2Left = x2 - width / 2;
		int x2Right = x2 + width / 2;
		// 填充箭头
		gfx.fillTriangle(x2, y0, x2Left, y1, x2Right, y1);
		// 画边框
		gfx.setColor(0xffffffff);
		gfx.drawLine(x2, y0, x2Left, y1);
		gfx.drawLine(x2Left, y1, x2Right, y1);
		gfx.drawLine(x2Right, y1, x2, y0);
	}

	/**
	 * 绘制额外的东西
	 */
	protected void drawExtras(MidpGfx gfx) {
	}

	/**
	 * 在地图区域的正中央画一个十字准星
	 */
	protected final void drawCrosshair(MidpGfx gfx) {
		if (gfx == null) return;
		try {
			RotatedRect rr = getMapArea();
			// Centre of the map area's bounds, e.g. left 0 and width 240 give x = 120.
			int x = rr.getBoundsLeft() + (rr.getWidth() >> 1);
			int y = rr.getBoundsTop() + (rr.getHeight() >> 1);

			// 先画白色的粗线，再画黑色的细线
			if (gfx.getColor() != 0xffffffff)
				gfx.setColor(0xffffffff);
			// These four triangles fill a 3 px wide vertical bar from y-5 to y+5 and a matching
			// horizontal one, so the thin black lines drawn next sit on a white border.
			gfx.fillTriangle(x - 1, y - 5, x - 1, y + 6, x + 2, y + 6);
			gfx.fillTriangle(x - 1, y - 5, x + 2, y - 5, x + 2, y + 6);
			gfx.fillTriangle(x - 5, y - 1, x - 5, y + 2, x + 6, y + 2);
			gfx.fillTriangle(x - 5, y - 1, x + 6, y - 1, x + 6, y + 2);
			// 画黑色的
			gfx.setColor(0xff000000);
			gfx.drawLine(x - 4, y, x + 4, y);
			gfx.drawLine(x, y - 4, x, y + 4);
		}
		catch (Exception e) {

		}
	}


	/**
	 * 绘制地图更新指示
	 */
	protected static void drawIndicator(MidpGfx gfx, int direction, boolean busy) {
		if (gfx == null) return;
		int r = 8;
		int m = 7;
		// The dot is an 8 px circle kept 7 px from the bottom-right corner, e.g. on 240x320 its
		// box starts at (225, 305).
		int x = screenWidth - m - r;
		int y = screenHeight - m - r;
		if (busy) {
			gfx.setColor(0xffff0000);
		} else {
			gfx.setColor(0x000051b5);
		}
		gfx.fillArc(x, y, r, r, 0, 360);
		// Direction 1 adds the upper half arc, 0 the lower half, and any other value adds nothing.
		switch (direction) {
			case 1:
				gfx.drawArc(x, y, r, r, 0, 180);
				break;
			case 0:
				gfx.drawArc(x, y, r, r, 0, -180);
				break;
		}
	}

	protected abstract void drawStatusText(MidpGfx gfx, String defaultText,
										   String defaultSubText);

	protected void drawDefault(MidpGfx gfx) {
		// Status -1 with no road and no heading is the default state handed to the subclass.
		drawStatus(gfx, -1, false, null);
	}

	/**
	 * 绘制地图更新的状态
	 */
	protected abstract void drawStatus(MidpGfx gfx, int status, boolean isOnRoad,
									   String heading);

	/**
	 * 绘制单个状态的文字
	 */
	protected void drawLabel(MidpGfx gfx, String label) {
		// The canvas is prepared before the text so the subclass's background does not paint over
		// it.
		prepareCanvas(gfx);
		drawTextWithFont(gfx, label, defaultFont);
	}

	/**
	 * 绘制两个状态的文字
	 */
	protected void drawLabelPair(MidpGfx gfx, String label1, String label2) {
		prepareCanvas(gfx);
		drawLabelWithFont(gfx, label1, defaultFont);
	}

	/**
	 * 绘制自定义的组件
	 */
	protected static void drawComponent(MidpGfx gfx, MapLayer comp) {
		if (gfx == null || comp == null) return;
		try {
			// Exceptions from the component are swallowed so the rest of the overlay can still be
			// painted.
			comp.paint(gfx);
		}
		catch (Exception err) {

		}
	}

	/**
	 * 绘制组件，最后重新设置画布
	 */
	protected void drawComponentSafely(MidpGfx gfx, MapLayer comp) {
		if (gfx == null || comp == null) return;
		try {
			comp.paint(gfx);
		}
		catch (Exception ex) {

		}
		finally {
			// Runs even when paint throws, restoring the subclass's canvas settings after whatever
			// the component changed.
			prepareCanvas(gfx);
		}
	}

	/**
	 * 绘制地图
	 */
	protected abstract void drawMap(MidpGfx gfx);

	/**
	 * 绘制地图缩放等级
	 */
	protected abstract void drawZoomLevel(MidpGfx gfx, int level);

	/**
	 * 画出覆盖区域，默认不做任何事
	 */
	protected void drawOverlayArea(MidpGfx gfx, int x, int y, int flags) {
		// NOOP	
	}

	/**
	 * 设置地图画布，比如背景色什么的
	 */
	protected abstract void prepareCanvas(MidpGfx gfx);

	/*
	 * 显示底部信息
	 */
	protected abstract void drawFooter(MidpGfx gfx);

	/*
	 * 显示详细信息
	 */
	protected abstract void drawDetails(MidpGfx gfx, int iconIndex, String secondIcon, String distanceText);

	/*
	 * 显示标题
	 */
	protected abstract void drawCaption(MidpGfx gfx, String id);

	/*
	 * 绘制放大地图和缩小地图的按钮
	 */
	protected void drawZoomButtons(MidpGfx gfx, int zoomLevel,
								   int[] specs) {
		try {
			GfxImage zoomImgSmall = null;
			GfxImage zoomImgLarge = null;
			// Night images are used only when both night images loaded. Only the low 8 bits of the
			// level are compared, against specs[0] as minimum and specs[1] as maximum.
			if (dayMode || (zoomOutSmallNight == null)
					|| (zoomOutLargeNight == null)) {
				zoomImgLarge = zoomOutLargeDay;
				zoomImgSmall = zoomOutSmallDay;
			} else {
				zoomImgLarge = zoomOutLargeNight;
				zoomImgSmall = zoomOutSmallNight;

			}
			// The small image is drawn at the bottom-left of the screen and the large one at the
			// right edge of the map area.
			int width = getMapArea().getWidth();

			// 放大缩小
			if (zoomImgSmall != null
					&& (zoomLevel & 0x000000ff) < specs[1]) {
				gfx.drawImage(zoomImgSmall, 0, screenHeight - zoomSmallHeight,
						Graphics.TOP | Graphics.LEFT);
			}
			if (zoomImgLarge != null
					&& (zoomLevel & 0x000000ff) > specs[0]) {
				gfx.drawImage(zoomImgLarge, width - zoomLargeWidth, screenHeight
								- zoomLargeHeight,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		catch (Exception ex) {
			return;
		}
	}

	/**
	 * 绘制地图放大缩小的进度条
	 */
	protected final void drawZoomBar(MidpGfx gfx, int val, int[] specs) {
		boolean state;
		// This test uses the unmasked value, before the level is cut down to its low 8 bits.
		if (val > specs[1]) {
			state = true;
		} else {
			state = false;
		}
		val = val & (int) 0x000000ff;
		try {
			if (zoomOutSmallDay == null) {
				return;
			}
			if (val < specs[0]
					|| val > specs[1]) {
				return;
			}
			// There is one segment per level from 0 to specs[1], and the filled count shrinks as
			// the level rises, e.g. specs {0,10} and val 4 give 11 segments with 7 filled.
			int htPixel = specs[1] + 1;
			int htPixelLeft = specs[1] - val + 1;
			int r = zoomOutSmallDay.getWidth();
			int width = getMapArea().getWidth();
			// The bar takes half the map width, but at most the width minus 2.5 small-image
			// widths, e.g. width 240 and image width 20 keep 120.
			int hl = 5 * r / 2;
			int maxWidth = (width >> 1);
			if (width - maxWidth < hl) {
				maxWidth = width - hl;
			}
			int wW = maxWidth;
			// Each segment is sized so htPixel segments plus htPixel+1 one-pixel gaps fit, then wW
			// is trimmed to exactly that, e.g. 120 gives wSeg 9 and wW 111.
			int wSeg = (wW - (htPixel + 1)) / htPixel;
			wW = htPixel * wSeg + htPixel + 1;
			int hW = zoomSmallHeight * 3 / 4;

			// The bar is centred horizontally and on the small button's row, e.g. 120 - 55 - 1 =
			// 64, with a 1 px white frame around a black background.
			int cgX = (width >> 1) - (wW >> 1) - 1;
			int cgY = screenHeight - (zoomSmallHeight >> 1) - (hW >> 1) - 1;
			gfx.setColor(0xffffffff);
			gfx.fillRect(cgX, cgY, wW + 2, hW + 2);
			cgX += 1;
			cgY += 1;

			gfx.setColor(0xff000000);
			gfx.fillRect(cgX, cgY, wW, hW);
			// Segments start one pixel inside the black area, and each step leaves a 1 px gap, so
			// the last one ends at the black area's inner edge.
			cgX += 1;
			cgY += 1;

			if (state) {
				gfx.setColor(0xff00ff00);
			} else {
				gfx.setColor(0x00f05500);
			}
			for (int i = 0; i < htPixelLeft; i++) {
				gfx.fillRect(cgX, cgY, wSeg, hW - 2);
				cgX += (wSeg + 1);
			}
		}
		catch (Exception ex) {

		}
	}


	/**
	 * 窗口显示或者隐藏
	 */
	protected abstract void onVisibilityChanged(boolean visible);

	/**
	 * 窗口大小改变
	 */
	protected abstract void onResize(int w, int h);

	/**
	 * (手机上的)单触笔按下
	 */
	protected abstract void onPointerPressed(int x, int y);

	/**
	 * 转为文本串
	 */
	protected final StringBuffer getDebugBuffer() {
		StringBuffer db = new StringBuffer();
		// Gives two newline-terminated lines holding the screen size and the map area size.
		db.append("screen (w,h)=" + screenWidth + "," + screenHeight + "\n");
		db.append("map area (w,h)=" + getMapArea().getWidth() + ","
				+ getMapArea().getHeight() + "\n");
		return db;
	}

	/**
	 * 获取地图绘制的区域
	 */
	protected abstract RotatedRect getMapArea();

	/*
	 * 计算左下角按钮的边界框
	 */
	protected boolean computeTopBounds(GfxRect bounds) {
		try {
			int x, y, w, h;
			x = 0;
			// The box starts at the left edge and is centred vertically on the small button's row:
			// 1.5 large-image widths wide and twice the small height, e.g. height 20 on a 320 px
			// screen gives y 290 and height 40.
			y = screenHeight - zoomSmallHeight - (zoomSmallHeight >> 1);
			w = zoomLargeWidth + (zoomLargeWidth >> 1);
			h = (zoomSmallHeight << 1);

			bounds.x = x;
			bounds.y = y;
			bounds.width = w;
			bounds.height = h;

			return true;
		}
		catch (Exception ex) {
		}
		return false;
	}

	/*
	 * 计算右下角按钮的边界框
	 */
	protected boolean computeBottomBounds(GfxRect bounds) {
		try {
			int x, y, w, h;
			RotatedRect rr = getMapArea();
			int width = rr.getWidth();

			// The box is twice the large button's size and centred on it, since the button sits at
			// (width - W, screenHeight - H) and the box starts half a button further left and up.
			x = width - zoomLargeWidth - (zoomLargeWidth >> 1);
			y = screenHeight - zoomLargeHeight - (zoomLargeHeight >> 1);
			w = (zoomLargeWidth << 1);
			h = (zoomLargeHeight << 1);

			bounds.x = x;
			bounds.y = y;
			bounds.width = w;
			bounds.height = h;

			return true;
		}
		catch (Exception ex) {

		}
		return false;
	}

	/*
	 * 初始化字体，最重要的是现在正在使用的字体
	 */
	protected void initFonts() {
		// The default font is the one chosen to fit the translated text within the screen width
		// less 8 and one eighth of the screen height.
		defaultFont = FontFactory.getFontForBox(screenWidth - 8, screenHeight >> 3,
				1,
				Resources.translate("TXT_ACQUIRING_SATELLITES"));
		// Size 16 gets a different secondary font, and every other size falls back to the same
		// choice as size 0.
		switch (defaultFont.getSize()) {
			case 0:
				secondaryFont = FontFactory.getFont(0, 0, 8);
				break;
			case 16:
				secondaryFont = FontFactory.getFont(0, 0, 0);
				break;
			default:
				secondaryFont = FontFactory.getFont(0, 0, 8);
		}
		currentFont = defaultFont;
	}

	protected static boolean readDayModeSetting() {
		// Only a stored value of 1 gives true, and a missing value gives false.
		Integer val = SystemProperties.getIntegerValue(SettingKeys.distanceUnits);
		if (val != null) {
			if (1 == val.intValue()) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	protected final void refreshSize() {
		// The fields are static, so the new size applies to every overlay, not only the one being
		// resized.
		screenWidth = PageManager.getScreenWidth();
		screenHeight = PageManager.getScreenHeight();
		onResize(screenWidth, screenHeight);
	}

	protected void drawProgressBar(MidpGfx gfx, String text, int progress) {
		// Values outside 0..100 draw nothing.
		if (progress < 0 || progress > 100)
			return;
		int width = getMapArea().getWidth();
		// The bar is centred with 1.25 large-image widths of margin on each side, e.g. map width
		// 240 and image width 40 give x 50 and width 140.
		int labelAreaWidth = 5 * zoomLargeWidth / 2;
		width = width - labelAreaWidth;
		int pHeight = zoomLargeHeight * 3 / 4;
		int x = labelAreaWidth >> 1;
		int y = screenHeight - (zoomLargeHeight >> 1) - (pHeight >> 1);
		ProgressPage.drawFrame(gfx, x, y, width, pHeight);
		ProgressPage.drawProgress(gfx, x, y, width, pHeight, progress, text);
	}

	/**
	 * 画文本串
	 */
	protected void drawTextWithFont(MidpGfx gfx, String text, GfxFont font) {
		// Null or blank text draws nothing, and the rest is drawn at (4, 4) in palette colour 20.
		if (gfx == null || text == null || text.trim().length() == 0) {
			return;
		}
		int y = 4, x = 4;

		gfx.setColor(ColorPalette.getColor(dayMode, 20));
		gfx.setFont(font == null ? defaultFont : font);
		gfx.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 绘制文本
	 */
	protected void drawLabelWithFont(MidpGfx gfx, String text, GfxFont font) {
		drawTextWithFont(gfx, text, font);
	}

	/**
	 * 文本省略比如：abcdefg...
	 */
	protected static String ellipsize(String text, int width, GfxFont font) {
		// The full text is kept if it fits within the width, and otherwise the prefix shrinks one
		// character at a time until prefix plus three dots is strictly narrower than the width.
		// With 6 px characters and width 40, "abcdefg" becomes "abc...".
		if (text == null || width < 1 || font == null) {
			return text;
		}
		int len = text.length();
		char[] chars = new char[len + 3];
		text.getChars(0, len, chars, 0);
		chars[len] = '.';
		chars[len + 1] = '.';
		chars[len + 2] = '.';

		if (font.charsWidth(chars, 0, len) <= width) {
			return text;
		}

		do {
			// chars[len+1] and chars[len+2] already hold dots from the previous pass, so after the
			// decrement only this slot needs resetting.
			chars[len] = '.';
			if (font.charsWidth(chars, 0, len + 3) < width) {
				return new String(chars, 0, len + 3).trim();
			}
		} while (--len > 0);

		// When even one character plus dots does not fit, the original text is returned unchanged.
		return text;
	}

}
