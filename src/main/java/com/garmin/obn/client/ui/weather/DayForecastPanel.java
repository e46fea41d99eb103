/*
 * Draws one weather page, either current conditions or a single day picked from a list of
 * forecasts, and lets the user step between forecast days with keys or swipes. paint fills the
 * background, draws the overlay label and the bottom bar, and sets footerTop and the insets. It
 * then hands off to drawCurrentWeather or drawTemperatures, and both end with drawLocation, which
 * needs the footerTop set earlier in the same paint call. In forecast mode, resolveKey moves
 * dayIndex and swaps weatherData and the overlay label, and handleInput turns horizontal swipes
 * into those same keys. Every shown value is read from weatherData as a String by key.
 */
package com.garmin.obn.client.ui.weather;

import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageDrawing;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ThemePalette;
import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.ImageCache;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.i18n.TextUtil;
import com.garmin.obn.client.syspage.KeyCodes;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.syspage.SystemPageFeatures;

import javax.microedition.lcdui.Graphics;

import java.util.Hashtable;
import java.util.Vector;

import com.garmin.obn.client.sys.Logger;
import unnamed.TextWrap;

final class DayForecastPanel
  extends PagedListPanel
{
  /**
   * Chooses the layout: true paints current conditions, false paints one forecast day with
   * day-switching arrows and keys.
   */
  private final boolean isCurrent;
  /**
   * Table of String values for the entry being shown; in forecast mode it is replaced whenever
   * dayIndex changes.
   */
  private Hashtable weatherData;
  /**
   * Forecast entries, each a Hashtable; only the index-based constructor sets it, and only
   * forecast mode reads it.
   */
  private Vector forecasts;
  private int dayIndex;
  /**
   * Y of the top edge of the bottom bar, recomputed on every paint and used by drawLocation as the
   * baseline for the location text.
   */
  private int footerTop;
  private static final int margin = PageDrawing.getOuterWidth();
  private static final int columnWidth = PageDrawing.getScreenUnitWidth();
  private static final int smallSpacing = PageDrawing.getFrameWidth();
  /**
   * Horizontal inset subtracted twice from columnWidth to get the width that drawTemperatures
   * passes to PageManager.getFont.
   */
  private static final int sideInset = smallSpacing * 2 +
      PageDrawing.getMenuMargin();
  private static final int rowGap = PageDrawing.getLineWidth();
  /**
   * Static, so it is shared by all instances; paint recomputes it before any text is wrapped.
   */
  private static int textWidth = PageManager.getScreenWidth() - margin * 2;
  private int touchStartX;
  private int touchStartY;
  /**
   * Set once a press-and-release pair has been turned into a day change, so the same release is
   * not acted on twice.
   */
  private boolean swipeHandled;

  /**
   * Forecast-mode constructor: shows entry idx of the vector, and elementAt throws if idx is out
   * of range.
   */
  public DayForecastPanel(int idx, Vector forecasts)
  {
    super("", null);
    this.footerTop = 0;
    if (SystemPageFeatures.hasCommandSupport())
      addListener(Page.BACK_COMMAND);
    this.isCurrent = false;
    this.forecasts = forecasts;
    this.weatherData = ((Hashtable)forecasts.elementAt(idx));
    this.dayIndex = idx;
    // The overlay label shows the day of week of the chosen entry; resolveKey rebuilds it after
    // each day change.
    this.overlay = new LabelItem(WeatherFormatter.formatDayOfWeek(
      (String)this.weatherData.get("dayOfWeek"), true));
  }

  /**
   * Current-conditions constructor: shows one table under a translated "currently" label and
   * leaves forecasts unset, which is fine because isCurrent stops resolveKey from using it.
   */
  public DayForecastPanel(String titleText, MenuItem title, Hashtable weather, boolean isCurrent) {
    super(titleText, null);
    this.footerTop = 0;
    if (SystemPageFeatures.hasCommandSupport())
      addListener(Page.BACK_COMMAND);
    this.weatherData = weather;
    this.isCurrent = true;
    this.overlay = new LabelItem(Resources.translate("TXT_CURRENTLY"));
  }

  public final void paint(MidpGfx g) {
    int top = 0;
    int right = 0;
    // Clears the whole screen before the overlay and bottom bar are drawn on top.
    PageDrawing.fillScreenWithColor(g, PagedListPanel.getTitleText());

    paintOverlay(g, null);

    // Content starts below the overlay label, whose height sets the top edge.
    top = this.overlay.getHeight();
    // the framed layout is switched off by a constant condition
    boolean hasFrame = 102 == 101;
    int heightAvail = PageManager.getScreenHeight() - top;
    // triW is the content inset from the screen edges; it is added once here and once more after
    // the bar is set up.
    int triW = smallSpacing + rowGap;
    int leftPad = 0 + triW;
    int topPad = top + triW;
    if (hasFrame) {
      PageDrawing.drawFrameStyledWithColor(g, leftPad - triW, topPad - triW, 
        PageManager.getScreenWidth(), 
        heightAvail, 
        ThemePalette.colorAt(20), (byte)1);

      this.footerTop = 
        (PageManager.getScreenHeight() - (triW << 1) - 
        extraWidth);

      PageDrawing.drawFrameStyledWithColor(g, leftPad, topPad, 
        PageManager.getScreenWidth() - (triW << 
        1), 
        heightAvail - (triW << 1) - extraWidth, 
        PagedListPanel.getTitleText(), (byte)2);

      leftPad += triW;
      topPad += triW;
    } else {
      // Without a frame, footerTop is the top edge of the bottom bar of height extraWidth
      // that is filled just below.
      this.footerTop = 
        (PageManager.getScreenHeight() - extraWidth);
      // Fills the bottom bar with palette color 20, from footerTop down to the bottom of the
      // screen.
      g.setColor(ThemePalette.colorAt(20));

      int y = PageManager.getScreenHeight() - extraWidth;
      g.fillRect(0, y, PageManager.getScreenWidth(), extraWidth);

      leftPad += triW;
      topPad += triW;
    }

    // Palette color 2 is the text color that the drawing methods below inherit.
    g.setColor(ThemePalette.colorAt(2));

    // Recomputed here because the field is static and the screen width is read anew on each paint.
    textWidth = PageManager.getScreenWidth() - margin * 2;
    if (this.isCurrent)
      drawCurrentWeather(g, leftPad, topPad);
    else
      drawTemperatures(g, topPad);
  }

  /**
   * Draws "(location)" right-aligned with its bottom on footerTop, so it sits just above the
   * bottom bar, and only if a line of this font fits below top; a null or empty location draws
   * nothing.
   */
  private void drawLocation(MidpGfx g, int top) {
    String location = (String)this.weatherData.get("location");
    if ((location != null) && (location.length() > 0)) {
      GfxFont font = FontFactory.getFont(64, 2, 8);
      g.setFont(font);
      int h = font.getHeight();
      if (top + h < this.footerTop) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append('(').append(location).append(')');
        // Wraps to a single line within textWidth, and only that first line is drawn.
        String[] lines = TextWrap.splitLines(sbuf.toString(), 1, textWidth, font);

        g.drawString(lines[0], 
          PageManager.getScreenWidth() - margin, this.footerTop, Graphics.RIGHT | 
          Graphics.BOTTOM);
      }
    }
  }

  /**
   * Draws the current conditions: temperature beside the weather icon, then the description, then
   * the feels-like, wind and humidity rows, each added only while it still fits above the screen
   * height.
   */
  private void drawCurrentWeather(MidpGfx g, int left, int top) {
    int centerX = PageManager.getScreenWidth() >> 1;

    String temperature = null;
    String weatherDescription = (String)this.weatherData.get("description");
    String comfort = (String)this.weatherData.get("comfort");
    String windSpeed = (String)this.weatherData.get("windSpeed");
    String windDir = (String)this.weatherData.get("windDir");
    String relHum = (String)this.weatherData.get("relHum");

    int iconIndex = -1;
    int lastY = 0;
    GfxImage allWeatherIcon = null;

    int w = 0; int h = 0;
    // A missing or non-numeric iconIndex, or an image that cannot be read, falls back to icon 1
    // and logs the raw value.
    try {
      String iconIndexStr = (String)this.weatherData.get("iconIndex");
      iconIndex = Integer.parseInt(iconIndexStr);
      allWeatherIcon = ImageCache.getImage("/all_weather_icons_" + iconIndex + ".png");
      w = allWeatherIcon.getWidth();
      h = allWeatherIcon.getHeight();
    } catch (Exception e) {
      iconIndex = 1;
      allWeatherIcon = ImageCache.getImage("/all_weather_icons_" + iconIndex + ".png");
      w = allWeatherIcon.getWidth();
      h = allWeatherIcon.getHeight();
      Logger.getInstance().info(new StringBuffer().append("Exception displaying icon [idx=").append(this.weatherData.get("iconIndex")).append("]:").append(e.toString()).toString());
    }

    // lastY holds the offset below top.
    GfxFont font = null;
    temperature = WeatherFormatter.formatTemperature(
      (String)this.weatherData.get("currTemp"));

    // lastY holds the offset below top
    if (allWeatherIcon == null) {
      font = pickFont(PageManager.getScreenHeight(), 1);

      int x = centerX - (font.stringWidth(temperature) >> 1);
      g.setFont(font);
      g.drawString(temperature, x, top, 0);
      lastY = font.getHeight();
    }
    else {
      // The temperature font is the largest candidate no taller than the icon. The text is
      // centered on the icon's height, so with h=48 and a font height of 20, offsetY = 24 - 10 =
      // 14.
      font = pickFont(h, 1);
      int iconMargin = font.stringWidth("N");
      // The temperature, a gap as wide as "N" and the icon are centered as one group.
      int textW = font.stringWidth(temperature) + iconMargin + w;
      int textX = centerX - (textW >> 1);
      int offsetY = (h >> 1) - (font.getHeight() >> 1);
      g.setFont(font);
      g.drawString(temperature, textX, top + offsetY, 0);

      int iconX = textX + font.stringWidth(temperature) + iconMargin;
      g.drawImage(allWeatherIcon, iconX, top, 0);

      lastY = h;
    }

    int remaining = PageManager.getScreenHeight() - top - lastY;

    // Caps the height of the later rows at the temperature font height or a sixth of the space
    // left. With 180 px left and a 24 px font, min(24, 30) = 24.
    int remainingLines = Math.min(font.getHeight(), remaining / 6);

    if ((weatherDescription != null) && (weatherDescription.length() > 0)) {
      font = FontFactory.getFontForBox(PageManager.getScreenWidth(), remainingLines, 1, weatherDescription);
      // This leaves remainingLines equal to the description font's height, so the detail rows
      // below use that height.
      remainingLines -= (remainingLines - font.getHeight());

      g.setFont(font);

      // The description starts half a line below the temperature block and is followed by a gap of
      // half a line.
      int y = lastY + (font.getHeight() >> 1);
      g.drawString(weatherDescription, centerX - (font.stringWidth(weatherDescription) >> 1), top + y, 0);

      lastY = y + (font.getHeight() >> 1) + font.getHeight();
    }
    // The detail rows use style 0 at the height worked out above.
    font = FontFactory.getFontForHeight(remainingLines, 0);
    g.setFont(font);

    int heightAvail = PageManager.getScreenHeight();
    int y = font.getHeight();
    if (lastY + y < heightAvail) {
      if ((comfort != null) && (comfort.length() > 0)) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(Resources.translate("TXT_FEELS_LIKE_PREFIX")).append(' ').append(WeatherFormatter.formatTemperature(comfort));
        int x = centerX - (font.stringWidth(sbuf.toString()) >> 1);
        g.drawString(sbuf.toString(), x, top + lastY, 0);
        lastY += y;
      }

      if (lastY + y < heightAvail) {
        int x = 0;
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(Resources.translate("TXT_WIND_PREFIX")).append(' ');
        // A missing, empty or "0" speed is shown as calm, and a direction is only appended after a
        // real speed.
        if ((windSpeed == null) || (windSpeed.length() <= 0) || (windSpeed.equals("0")))
        {
          sbuf.append(Resources.translate("TXT_WIND_CALM"));
        } else
        {
          sbuf.append(WeatherFormatter.formatWindSpeed(windSpeed));
          if ((windDir != null) && (windDir.length() > 0)) {
            sbuf.append(' ').append(windDir);
          }
        }
        x = (PageManager.getScreenWidth() >> 1) - (g.getFont().stringWidth(sbuf.toString()) >> 1);
        g.drawString(sbuf.toString(), x, top + lastY, Graphics.TOP | 
          Graphics.LEFT);

        lastY += y;

        // Unlike the two checks above, this one includes top, so the humidity row is dropped
        // earlier on a tall header.
        if (top + lastY + y < heightAvail) {
          x = 0;
          sbuf = new StringBuffer();
          if ((relHum != null) && (relHum.length() > 0))
          {
            sbuf.append(Resources.translate("TXT_HUMIDITY_PREFIX")).append(' ').append(relHum).append('%');
            x = (PageManager.getScreenWidth() >> 1) - (g.getFont().stringWidth(sbuf.toString()) >> 1);
            g.drawString(sbuf.toString(), x, top + lastY, Graphics.TOP | 
              Graphics.LEFT);

            lastY += y;
          }
        }
      }
    }
    drawLocation(g, top);

    paintComponents(g);
  }

  /**
   * Draws one forecast day: high and low beside the icon, then a wrapped summary and precipitation
   * chance, the location, and arrows for the days that exist before or after this one.
   */
  private void drawTemperatures(MidpGfx g, int top)
  {
    String skyInfo;
    int centerX = PageManager.getScreenWidth() >> 1;

    GfxImage allWeatherIcon = null;
    int w = 0; int h = 0;
    try {
      int iconIndex = Integer.parseInt((String)this.weatherData.get("iconIndex"));
      allWeatherIcon = ImageCache.getImage("/all_weather_icons_" + iconIndex + ".png");
      w = allWeatherIcon.getWidth();
      h = allWeatherIcon.getHeight();
    } catch (Exception e) {
      allWeatherIcon = ImageCache.getImage("/all_weather_icons_1.png");
      w = allWeatherIcon.getWidth();
      h = allWeatherIcon.getHeight();
      Logger.getInstance().info(new StringBuffer().append("Exception displaying icon [idx=").append(this.weatherData.get("iconIndex")).append("]:").append(e.toString()).toString());
    }

    StringBuffer sbuf = new StringBuffer();
    sbuf.append(Resources.translate("TXT_HIGH_PREFIX"));
    sbuf.append(' ');
    sbuf.append(WeatherFormatter.formatTemperature((String)this.weatherData.get("highTemp")));
    String highStr = sbuf.toString();

    sbuf = new StringBuffer();
    sbuf.append(Resources.translate("TXT_LOW_PREFIX"));
    sbuf.append(' ');
    sbuf.append(WeatherFormatter.formatTemperature((String)this.weatherData.get("lowTemp")));
    String lowStr = sbuf.toString();

    // The font for high and low is sized to the column width less sideInset on both sides.
    GfxFont font = PageManager.getFont(columnWidth - (sideInset << 1), 1);

    g.setFont(font);
    int fontHeight = font.getHeight();
    int highWidth = font.stringWidth(highStr);
    int lowWidth = font.stringWidth(lowStr);

    int lastY = 0;
    if (allWeatherIcon == null) {
      g.drawString(highStr, 
        centerX - (highWidth >> 1), top + lastY, 
        0);

      lastY += fontHeight;
      g.drawString(lowStr, centerX - (lowWidth >> 1), top + lastY, 0);

      lastY += fontHeight;
    }
    else {
      // High sits just above the vertical midpoint of the block and low just below it, with the
      // icon centered on the same midpoint to the right of the wider string. With h=40 and
      // fontHeight=15, totalHeight=40, so high is drawn at top+5, low at top+20 and the icon at
      // top.
      int iconMargin = font.stringWidth("N");
      int dataW = Math.max(highWidth, lowWidth);
      int totalWidth = dataW + w + iconMargin;
      int totalHeight = Math.max(h, fontHeight << 1);
      lastY = totalHeight;

      int halfHeight = totalHeight / 2;
      int x = centerX - totalWidth / 2;
      g.drawString(highStr, x, top + halfHeight - fontHeight, 0);

      g.drawString(lowStr, x, top + halfHeight, 0);

      g.drawImage(allWeatherIcon, x + dataW + 
        iconMargin, top + halfHeight - h / 2, 0);
    }

    // Leaves half a line of space before the text block.
    lastY += (fontHeight >> 1);

    font = PageManager.getFont(columnWidth - (sideInset << 1), 0);

    g.setFont(font);

    StringBuffer textBuffer = new StringBuffer();
    skyInfo = (String)this.weatherData.get("summary");
    if ((skyInfo != null) && (skyInfo.length() > 0))
    {
      textBuffer.append(skyInfo).append('\n');
    }
    skyInfo = (String)this.weatherData.get("precipProb");
    if ((skyInfo != null) && (skyInfo.length() > 0))
      try {
        // A non-numeric value skips the precipitation line without stopping the rest of the page.
        // Halves round up: 47 gives 50, 45 gives 50 and 95 gives 100.
        int precip = Integer.parseInt(skyInfo);
        // round to the nearest ten percent
        int precipPercent = precip + 5;
        precipPercent /= 10;
        precipPercent *= 10;

        String percentStr = String.valueOf(precipPercent);

        String precipStr = Resources.translate("TXT_PRECIP_CHANCE");
        String msg = TextUtil.formatMessage(precipStr, new String[] { percentStr });

        textBuffer.append(msg);
      }
      catch (NumberFormatException ne)
      {
      }
    String text = textBuffer.toString();

    int[] sizes = { 16, 0, 8 };

    int index = 0;

    // The text block may use the height left between its start and the bottom of the screen.
    int remainingSpace = PageManager.getScreenHeight() - top - lastY;
    Vector lines;
    // step down the font size until the wrapped text fits
    do
    {
      font = FontFactory.getFont(64, 0, sizes[(index++)]);
      lines = TextWrap.wrapText(text, font, PageManager.getScreenWidth());
    }
    while (index < sizes.length && remainingSpace < font.getHeight() * (lines.size() + 1));

    g.setFont(font);

    int lineCount = lines.size();
    for (int i = 0; i < lineCount; i++) {
      String line = (String)lines.elementAt(i);
      g.drawString(line, centerX - 
        (font.stringWidth(line) >> 1), top + lastY, 0);

      lastY += font.getHeight();
    }

    drawLocation(g, top);

    // The left arrow appears only when a previous day exists and the right arrow only when a next
    // day exists, matching the bounds checks in resolveKey.
    if (this.dayIndex > 0)
    {
      PageDrawing.drawArrow(g, 
        7 + PageDrawing.getFrameWidth(), 
        this.overlay.getHeight() + 15 + 
        PageDrawing.getFrameWidth(), 
        ThemePalette.isPaletteActive());
    }

    if (this.dayIndex < this.forecasts.size() - 1)
    {
      PageDrawing.drawArrowAlt(g, 
        PageManager.getScreenWidth() - 7 - 
        PageDrawing.getFrameWidth(), 
        this.overlay.getHeight() + 15 + 
        PageDrawing.getFrameWidth(), 
        ThemePalette.isPaletteActive());
    }
  }

  /**
   * Returns the first of sizes 24, 16, 0 and 8 whose height fits availHeight, and size 8 when none
   * fits; the style argument is not read.
   */
  private static GfxFont pickFont(int availHeight, int style)
  {
    int[] sizes = { 24, 16, 0, 8 };
    GfxFont font;
    for (int size : sizes) {
      font = FontFactory.getFont(64, 1, size);
      if (font.getHeight() <= availHeight) {
        return font;
      }
    }
    return FontFactory.getFont(64, 1, 8);
  }

  /**
   * In forecast mode, key 4 moves to the previous day and key 6 to the next; each switch reloads
   * the entry and label, clears the screen and returns 2. At either end of the list, and for other
   * keys, the key goes to the superclass.
   */
  public final int resolveKey(int key) {
    if (this.isCurrent) {
      key = super.resolveKey(key);
    } else {
      if (key == 4)
      {
        if (this.dayIndex > 0) {
          this.dayIndex -= 1;
          this.weatherData = ((Hashtable)this.forecasts.elementAt(this.dayIndex));
          this.overlay = new LabelItem(WeatherFormatter.formatDayOfWeek(
            (String)this.weatherData.get("dayOfWeek"), true));

          PageManager.clearScreen();
          return 2;
        }
      } else if (key == 6)
      {
        if (this.dayIndex < this.forecasts.size() - 1) {
          this.dayIndex += 1;
          this.weatherData = ((Hashtable)this.forecasts.elementAt(this.dayIndex));
          this.overlay = new LabelItem(WeatherFormatter.formatDayOfWeek(
            (String)this.weatherData.get("dayOfWeek"), true));

          PageManager.clearScreen();
          return 2;
        }
      }

      key = super.resolveKey(key);
    }
    return key;
  }

  public final int handleInput(KeyCodes ev) {
    int cat = ev.getMenuKey();
    // Event 1002 records the start point and re-arms swipe detection.
    if (cat == 1002) {
      this.touchStartX = ev.getSelectKey();
      this.touchStartY = ev.getBackKey();
      this.swipeHandled = false;
      return 2;
    }if ((ev.getMenuKey() == 1004) && (!this.swipeHandled)) {
      int dx = ev.getSelectKey() - this.touchStartX;
      int dy = ev.getBackKey() - this.touchStartY;
      int adx = Math.abs(dx);
      int ady = Math.abs(dy);

      // a mostly horizontal swipe over a quarter of the screen switches the day
      if ((adx > ady) && (adx > PageManager.getScreenWidth() >> 2))
      {
        int swipeKey = dx > 0 ? 4 : 6;
        resolveKey(swipeKey);
        this.swipeHandled = true;
        return 2;
      }
    }
    // Events that are not swipes go to the superclass, including a release after a swipe has
    // already been handled.
    return super.handleInput(ev);
  }
}
