/*
 * Lays out and paints a dashboard strip anchored to the bottom of the screen, a bubble at the top
 * left holding an icon and a short text, and a two-line top bar. onResize computes every box from
 * the screen size and the loaded dash image, and it must have run before any painting; the
 * constructor runs it once, while the shared map area is still unset. All layout fields are
 * static, so every instance shares one layout and the last resize wins. Most paint methods swallow
 * exceptions and choose the day or night dash image through ThemePalette.isPaletteActive(), with
 * the night image loaded lazily.
 */
package unnamed;

import com.garmin.obn.client.menu.CdpProvider;
import com.garmin.obn.client.menu.ThemePalette;
import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.GfxRect;
import com.garmin.obn.client.gfx.ImageCache;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.gfx.MidpSprite;

import javax.microedition.lcdui.Graphics;

public final class DashTopBar extends NavPainter {

	private static GfxImage dashImage;

	private static GfxImage nightImage;

	/** Font used for the centered message and formatted value. */
	private static GfxFont font;

	/** Area of the three indicator sprites. */
	private static GfxRect speedBox;

	/** Area where the message text is centered. */
	private static GfxRect secondaryBox;

	/** Area where the map is drawn. */
	private static RotatedRect topBarArea;

	/** Font for the bubble text. */
	private static GfxFont labelFont;

	private static GfxImage bubbleImage;

	/** Area where the formatted value is centered. */
	private static GfxRect primaryBox;

	private static GfxImage topBarBackground;

	private static GfxRect contentBox;

	private static GfxRect bubbleBox;

	public DashTopBar() {
		// Only the first instance computes the layout, because the map area is set by onResize;
		// later instances reuse the static boxes. The debug line records the resulting top bar
		// height.
		if (topBarArea == null) {
			onResize(MapOverlay.screenWidth, MapOverlay.screenHeight); // set the area
			getDebugBuffer().append("top bar height=" + contentBox.height + "\n")
					.toString();
		}
	}

	protected final void paintMessage(MidpGfx g, String text) {
		if (g == null) {
			return;
		}

		try {
			// Null or blank text is shown as "--:--", so the box is never left empty.
			String displayText = (text == null || text.trim().length() == 0) ? "--:--"
					: text;
			// The image is only tested here: text is drawn only when the dash image for the
			// current palette could be loaded.
			GfxImage image = ThemePalette.isPaletteActive() ? dashImage
					: getNightImage();
			if (image != null) {
				// The text is centered horizontally in secondaryBox and moved up by half the font
				// height so that the line sits on the box's middle; for example, a box at y 250
				// that is 40 high, with a 20-pixel font, gives y 260.
				int center = secondaryBox.x + (secondaryBox.width >> 1);
				int yCenter = secondaryBox.y + (secondaryBox.height >> 1)
						- (font.getHeight() >> 1);
				g.setColor(ThemePalette.colorAt(47));
				g.setFont(font);
				drawSplitText(g, displayText, center, yCenter, 1);
			}
		} catch (Exception e) {
			return;
		}
	}

	protected final void drawExtras(MidpGfx g) {
		if (g == null) {
			return;
		}

		try {
			GfxImage image = ThemePalette.isPaletteActive() ? dashImage
					: getNightImage();
			if (image != null) {
				int h = image.getHeight();
				int hCenter = MapOverlay.screenWidth >> 1;
				int w = image.getWidth();
				// The dash image is centered horizontally and sits flush with the bottom edge; a
				// 240x96 image on a 240x320 screen lands at (0, 224).
				g.drawImage(image, hCenter - (w >> 1), MapOverlay.screenHeight - h,
						Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {
			return;
		}
	}

	protected final void drawZoomLevel(MidpGfx g, int level) {
		// Levels below -1 draw nothing. From -1 upward, the level is formatted by formatSpeed and
		// centered in primaryBox the same way paintMessage centers its text.
		if (g == null || level < -1) {
			return;
		}

		try {
			String levelText = formatSpeed(level);
			GfxImage image = ThemePalette.isPaletteActive() ? dashImage
					: getNightImage();
			if (image != null) {
				int hCenter = primaryBox.x + (primaryBox.width >> 1);
				int vCenter = primaryBox.y + (primaryBox.height >> 1)
						- (font.getHeight() >> 1);
				g.setColor(ThemePalette.colorAt(47));
				g.setFont(font);
				drawSplitText(g, levelText, hCenter, vCenter, 1);
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Three sprites share one row: 1007 at the left edge shows signalSupport, 1006 in the middle
	 * shows signalStrength, 1005 at the right edge shows speedLevel. The row's vertical center
	 * comes from the 1007 frame height.
	 */
	protected final void drawLevels(MidpGfx g, int signalStrength, int speedLevel,
			int signalSupport) {
		MidpSprite leftSprite = CdpProvider.getImage(1007);
		MidpSprite middleSprite = CdpProvider.getImage(1006);
		MidpSprite rightSprite = CdpProvider.getImage(1005);
		int yCenter = speedBox.y + (speedBox.height >> 1)
				- (leftSprite.getFrameHeight() >> 1);
		int left = speedBox.x + 2;
		int hCenter = speedBox.x + (speedBox.width >> 1)
				- (middleSprite.getFrameWidth() >> 1);
		// The right sprite sits 2 pixels inside the box's right edge, which mirrors the 2-pixel
		// margin on the left.
		int right = speedBox.x + speedBox.width - rightSprite.getFrameWidth() - 2;
		leftSprite.setFrame(signalSupport);
		leftSprite.setPosition(left, yCenter);
		leftSprite.paint(g);
		rightSprite.setFrame(speedLevel);
		rightSprite.setPosition(right, yCenter);
		rightSprite.paint(g);
		// The middle sprite is painted last, so it covers the other two wherever they overlap.
		middleSprite.setFrame(signalStrength);
		middleSprite.setPosition(hCenter, yCenter);
		middleSprite.paint(g);
	}

	protected final void prepareCanvas(MidpGfx g) {
		drawImage(g, topBarBackground);
	}

	/**
	 * The text goes in the bottom half of the bubble, centered at three quarters of its height;
	 * the icon fills the top half. Blank or null text shows "---".
	 */
	protected final void drawDetails(MidpGfx g, int iconIndex, String secondIcon, String distanceText) {
		if (g == null) {
			return;
		}

		try {
			// The bubble is drawn at the screen origin, and bubbleBox, inset by 4 pixels, places
			// the content inside it. The text uses palette color 46 and labelFont, while the
			// message and value use color 47 and font.
			g.drawImage(bubbleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			String displayText = (distanceText == null || distanceText.trim().length() == 0) ? "---"
					: distanceText;
			g.setColor(ThemePalette.colorAt(46));
			g.setFont(labelFont);
			drawSplitText(g, displayText, bubbleBox.x + (bubbleBox.width >> 1),
					bubbleBox.y + bubbleBox.height * 3 / 4
							- (labelFont.getHeight() >> 1), 1);
			drawIcon(g, bubbleBox.x, bubbleBox.y, bubbleBox.width,
					bubbleBox.height >> 1, iconIndex);
		} catch (Exception e) {
			return;
		}
	}

	protected final void onResize(int w, int h) {
		MapOverlay.screenWidth = w;
		MapOverlay.screenHeight = h;
		// The bubble is requested at 32 percent of screen width ((w << 5) / 100) and 28 percent of
		// screen height; a 240x320 screen gives 76x89.
		bubbleImage = ImageCache.getImage("/nav_bubble_pt.png",
				(MapOverlay.screenWidth << 5) / 100, MapOverlay.screenHeight * 28 / 100);
		int fontHeight;
		// Clearing nightImage makes getNightImage load the variant that matches the new size and
		// detail mode the next time it is needed.
		nightImage = null;
		if (showMapDetail) {
			dashImage = ImageCache.getImage("/dash_pt_detail_day.png", MapOverlay.screenWidth, 0);
		} else {
			dashImage = ImageCache.getImage("/dash_pt_day.png", MapOverlay.screenWidth, 0);
		}
		int bubbleHeight = bubbleImage.getHeight();
		int bubbleWidth = bubbleImage.getWidth();
		int dashWidth = dashImage.getWidth();
		int dashHeight = dashImage.getHeight();
		// A 76x89 bubble gives a bubbleBox of (4, 4, 53, 81): 70 percent of the width, with 4
		// pixels removed at the top and at the bottom.
		bubbleBox = new GfxRect(4, 4, bubbleWidth * 7 / 10, bubbleHeight - 4 - 4);
		// initFonts has to come after dashImage is assigned, because it sets font only when
		// dashImage is non-null.
		initFonts();
		// The top bar is two lines of the small font plus 4 pixels, so a 16-pixel font gives 36.
		// contentBox then fills the space to the right of the bubble, inset by 2 pixels.
		topBarBackground = createImage(w,
				fontHeight = smallDefaultFont.getHeight() * 2 + 4);
		contentBox = new GfxRect(bubbleWidth + 2, 2, w - bubbleWidth - 2, fontHeight - 4);
		primaryBox = new GfxRect();
		int x = dashWidth;
		int y = dashHeight;
		// Horizontally, primaryBox spans 38 to 116 out of 240 of the dash width; on a 240-wide
		// image that is x 38 and width 78. Vertically it runs from 6/49 to 30/49 of the image
		// height in detail mode, or from 6/32 to 30/32 otherwise, measured from the image top at h
		// minus the dash height.
		primaryBox.x = x * 38 / 240;
		primaryBox.y = h - y + y * 6 / (showMapDetail ? 49 : 32);
		int i = 30;
		// The char c serves as a divisor: '1' is 49 and ' ' is 32, the same denominators used for
		// the top edge.
		char c = showMapDetail ? '1' : ' ';
		primaryBox.width = x * 116 / 240 - primaryBox.x;
		primaryBox.height = h - y + y * i / c - primaryBox.y;
		secondaryBox = new GfxRect();
		x = dashWidth;
		y = dashHeight;
		// secondaryBox uses the same vertical band as primaryBox but spans 123 to 206 out of 240
		// across, so a 240-wide image gives x 123 and width 83.
		secondaryBox.x = x * 123 / 240;
		secondaryBox.y = h - y + y * 6 / (showMapDetail ? 49 : 32);
		i = 30;
		c = showMapDetail ? '1' : ' ';
		secondaryBox.width = x * 206 / 240 - secondaryBox.x;
		secondaryBox.height = h - y + y * i / c - secondaryBox.y;
		speedBox = new GfxRect();
		x = dashHeight;
		// speedBox is laid out only in detail mode. It spans 10 to 229 out of 240 across and
		// covers the bottom 16/49 of the image, from 33/49 down to the bottom edge. Otherwise it
		// keeps whatever the no-argument GfxRect constructor set.
		if (showMapDetail) {
			y = dashWidth;
			speedBox.x = y * 10 / 240;
			speedBox.y = h - x + x * 33 / 49;
			speedBox.width = y * 229 / 240 - speedBox.x;
			speedBox.height = (x << 4) / 49;
		}
		// Only this part of the dash image is subtracted when the map area is sized: 35/56 of the
		// image height in detail mode, one third otherwise.
		if (showMapDetail) {
			dashHeight = dashImage.getHeight() * 35 / 56;
		} else {
			dashHeight = dashImage.getHeight() / 3;
		}
		// Example: with h 320, a 36-pixel top bar and a 96-pixel dash image without detail, the
		// reduced height is 32 and y is 252, so the area is built as (0, 288, w, 252).
		y = h - fontHeight - dashHeight;
		topBarArea = new RotatedRect(0, y + fontHeight, w, y);
	}

	protected final int getBottomHeight() {
		// This returns the full dash image height, not the reduced height used for the map area.
		return dashImage.getHeight();
	}

	/**
	 * Cached after the first load until the next onResize. The variant is chosen by showMapDetail
	 * at that moment.
	 */
	private GfxImage getNightImage() {
		if (nightImage != null) {
			return nightImage;
		}

		if (showMapDetail) {
			nightImage = ImageCache.getImage("/dash_pt_detail_night.png",
					MapOverlay.screenWidth, 0);
		} else {
			nightImage = ImageCache.getImage("/dash_pt_night.png", MapOverlay.screenWidth, 0);
		}

		return nightImage;
	}

	protected final RotatedRect getMapArea() {
		return topBarArea;
	}

	protected final int getLineCount() {
		// Two lines matches the top bar background, which is sized for two lines of
		// smallDefaultFont.
		return 2;
	}

	protected final GfxRect getBounds() {
		return contentBox;
	}

	protected final void initFonts() {
		// The shared MapOverlay fonts are set here as well as the local ones, and currentFont ends
		// up as the small font.
		MapOverlay.defaultFont = FontFactory.getFont(64, 1, 24);
		smallDefaultFont = FontFactory.getFont(64, 1, 16);
		MapOverlay.secondaryFont = FontFactory.getFont(64, 1, 8);
		if (dashImage != null) {
			dashImage.getHeight();
			font = FontFactory.getFont(64, 1, 24);
		}
		labelFont = FontFactory.getFont(64, 1, 24);
		MapOverlay.currentFont = smallDefaultFont;
	}

}
