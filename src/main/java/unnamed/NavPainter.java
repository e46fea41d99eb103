package unnamed;

import com.garmin.obn.client.gfx.GfxModule;
import com.garmin.obn.client.nav.Nav;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Base for navigation overlays. Most helpers return early on a null graphics buffer and swallow
 * exceptions, so a failed paint leaves the overlay partly drawn instead of propagating.
 */
public abstract class NavPainter extends MapOverlay
{
    /**
     * Controls whether map details will be displayed when drawOverlayArea() is
     * invoked.
     */
    protected boolean showMapDetail;
    /**
     * Image paths are built as prefix + number + ".png". maxLaneArrows caps how many lanes
     * drawRouteArrows will draw.
     */
    private static String turnArrowPrefix = "/all_turn_arrows_nav_";
    private static String laneWhitePrefix = "/all_lane_arrows_white_";
    private static String laneGrayPrefix = "/all_lane_arrows_gray_";
    private static int maxLaneArrows = 5;
    /**
     * Cache for drawWrappedText. Both the wrap and the ellipsize paths share lastText, so a cache
     * hit also needs its own result field to be non-null.
     */
    private String lastText;
    private String lastWrapped;
    private int lastWidth;
    private String[] lastLines;
    protected static com.garmin.obn.client.gfx.GfxFont smallDefaultFont;

    public NavPainter()
    {
        // Only the exact string "true" enables detail. Any other value, including "TRUE", leaves
        // it off.
        showMapDetail = com.garmin.obn.client.sys.SystemProperties.getValueOrDefault("Show-Nav-Map-Detail", "false")
        .equals("true");
    }

    /**
     * Draw the empty time placeholder.
     * 
     * @param graphics the midp-specific graphics buffer to draw into
     */
    protected final void paintOverlay(com.garmin.obn.client.gfx.MidpGfx graphics)
    {
        paintMessage(graphics, "--:--");
    }

    /**
     * Draw the formatted heading to the graphics buffer.
     * 
     * @param graphics the midp-specific graphics buffer to draw into
     * @param top the heading to format
     */
    protected final void drawValueLabel(com.garmin.obn.client.gfx.MidpGfx graphics, int top)
    {
        if (graphics == null)
        {
            return;
        }
        try
        {
            // Abbreviated compass name (isVerbose false), with the heading in 1/65536 turns.
            String s = NavFormat.formatDirection(top, false);
            int margin = 5;
            // The bubble is right-aligned 5 px inside the map's right edge and placed 5 px below
            // its bottom. Its width is measured with currentFont.
            int x = getMapArea().getBoundsRight() - margin;
            int y = getMapArea().getBoundsBottom() + margin;
            drawBubble(graphics, s, x - currentFont.stringWidth(s), y);
        }
        catch (Exception e)
        {
            // The least intrusive possible error handler.
        }
    }

    protected final void drawStatusText(com.garmin.obn.client.gfx.MidpGfx graphics, String turnDistance, String turnType)
    {
        // A null or blank distance draws nothing, and the canvas is not prepared either.
        if (graphics == null || turnDistance == null || turnDistance.trim().length() == 0)
        {
            return;
        }
        com.garmin.obn.client.gfx.GfxFont font = com.garmin.obn.client.gfx.FontFactory.getFont(64, 1, 0);
        prepareCanvas(graphics);
        drawWrappedText(graphics, turnDistance, smallDefaultFont, font);
    }

    protected void drawStatus(com.garmin.obn.client.gfx.MidpGfx graphics, int signalStrength, boolean gpsLinkAlive, String satellites)
    {
        if (graphics == null)
        {
            return;
        }
        try
        {
            // Returns before preparing the canvas only when the signal is unknown (-1) and the
            // link is down. Either a known signal or a live link shows the ready text.
            if (!(signalStrength != -1) && !gpsLinkAlive)
            {
                return;
            }
            prepareCanvas(graphics);
            com.garmin.obn.client.syspage.SystemPageFeatures.hasTrackball();
            drawLabelWithFont(graphics, com.garmin.obn.client.i18n.Resources.translate("TXT_READY_TO_NAVIGATE"), defaultFont);
        }
        catch (Exception e)
        {
            // The least intrusive possible error handler.
        }
    }

    protected final void drawLabelPair(com.garmin.obn.client.gfx.MidpGfx graphics, String arrowPath, String placeName)
    {
        prepareCanvas(graphics);
        drawWrappedText(graphics, arrowPath, defaultFont, smallDefaultFont);
    }

    protected final void drawLabel(com.garmin.obn.client.gfx.MidpGfx graphics, String gpsStatus)
    {
        prepareCanvas(graphics);
        drawWrappedText(graphics, gpsStatus, defaultFont, smallDefaultFont);
    }

    /**
     * Draw the zoom level indicator without a level.
     * 
     * @param graphics the midp-specific graphics buffer to draw into
     */
    protected final void drawMap(com.garmin.obn.client.gfx.MidpGfx graphics)
    {
        drawZoomLevel(graphics, -1);
    }

    /**
     * Draw the level indicators when map detail is enabled.
     * 
     * @param graphics the midp-specific graphics buffer to draw into
     * @param gpsSats the status value mapped to the first level
     * @param gpsSpeed the value mapped to the second level
     * @param horzDilution the value mapped to the third level
     */
    protected final void drawOverlayArea(com.garmin.obn.client.gfx.MidpGfx graphics, int gpsSats, int gpsSpeed, int horzDilution)
    {
        if (graphics == null)
        {
            return;
        }
        try
        {
            // Nothing is drawn while map detail is off, whatever the inputs.
            if (showMapDetail)
            {
                int signalStrength = 0;
                // gpsSats 0 maps to level 2, and -1, 1 or 2 map to level 1. Any other value gives
                // 0.
                if (gpsSats == 0)
                {
                    signalStrength = 2;
                }
                else if (gpsSats == -1 || gpsSats == 2 || gpsSats == 1)
                {
                    signalStrength = 1;
                }
                int speedLevel = 0;
                // Comparisons are strict: 86 and up gives 4, 66-85 gives 3, 36-65 gives 2, 16-35
                // gives 1, and 15 or less gives 0.
                if (gpsSpeed > 85)
                {
                    speedLevel = 4;
                }
                else if (gpsSpeed > 65)
                {
                    speedLevel = 3;
                }
                else if (gpsSpeed > 35)
                {
                    speedLevel = 2;
                }
                else if (gpsSpeed > 15)
                {
                    speedLevel = 1;
                }
                int signalSupport = 0;
                // Higher (less negative) is better. Example: -80 gives 3 and -90 gives 2. Exactly
                // -102 gives 0 because the comparisons are strict.
                if (horzDilution > -78)
                {
                    signalSupport = 4;
                }
                else if (horzDilution > -87)
                {
                    signalSupport = 3;
                }
                else if (horzDilution > -92)
                {
                    signalSupport = 2;
                }
                else if (horzDilution > -102)
                {
                    signalSupport = 1;
                }
                drawLevels(graphics, signalStrength, speedLevel, signalSupport);
            }
        }
        catch (Exception e)
        {
            // The least intrusive possible error handler.
        }
    }

    /**
     * Draw the signal support and speed level graphics to the overlay of the buffer.
     * 
     * @param graphics the graphics overlay layer
     * @param signalStrength the signal strength level to draw
     * @param speedLevel the speed level to draw
     * @param signalSupport the signal support level to draw
     */
    protected abstract void drawLevels(com.garmin.obn.client.gfx.MidpGfx graphics, int signalStrength, int speedLevel, int signalSupport);

    /**
     * Draw a text centered in the bounds, wrapping or ellipsizing it when it does not fit.
     */
    private void drawWrappedText(com.garmin.obn.client.gfx.MidpGfx graphics, String text, com.garmin.obn.client.gfx.GfxFont smallFont, com.garmin.obn.client.gfx.GfxFont largeFont)
    {
        if (graphics == null)
        {
            return;
        }
        try
        {
            // Order matters. The first font is used if the whole text fits the width, then the
            // second font. Otherwise the text is wrapped when the target has more than one line,
            // else ellipsized to one line in the second font.
            int lines = getLineCount();
            int width = getBounds().width;
            if (smallFont.stringWidth(text) <= width)
            {
                // If the string fits, use the first font.
                drawTextWithFont(graphics, text, smallFont);
            }
            else if (largeFont.stringWidth(text) <= width)
            {
                // If the string fits, use the second font.
                drawTextWithFont(graphics, text, largeFont);
            }
            else if (lines > 1)
            {
                String[] wrapped = null;
                // The same text on a repeat paint reuses the previous split instead of wrapping
                // again.
                if (text.equals(lastText) && lastLines != null)
                {
                    wrapped = lastLines;
                }
                else
                {
                    // Splits into at most `lines` lines, measured with the second font against
                    // the bounds width.
                    wrapped = TextWrap.splitLines(text, lines, getBounds().width, largeFont);
                    lastText = text;
                    lastLines = wrapped;
                    lastWrapped = null;
                }
                // Wrapped lines are drawn with the second font.
                smallFont = largeFont;
                if (graphics == null)
                {
                    return;
                }
                if (wrapped == null || wrapped.length == 0)
                {
                    return;
                }
                // Prepare for drawing.
                com.garmin.obn.client.gfx.GfxRect bounds = getBounds();
                graphics.setColor(com.garmin.obn.client.menu.ThemePalette.colorAt(46));
                if (smallFont == null)
                {
                    smallFont = defaultFont;
                }
                graphics.setFont(smallFont);
                // How many lines will we fill?
                int noLines = Math.min(wrapped.length, getLineCount());
                // The block is centred vertically but never starts above the bounds. Example: 3
                // lines of 12 px in bounds y=10, h=30 give start 10+15-18=7, clamped to 10.
                int height = smallFont.getHeight() * noLines;
                // Find the centerline of the bounds structure.
                int centerLine = bounds.x + (bounds.width >> 1);
                int start = bounds.y + (bounds.height >> 1) - (height >> 1);
                int y = Math.max(bounds.y, start);
                // Go through the lines and draw them.
                for (int i = 0; i < noLines; i++)
                {
                    // Blank lines are skipped without advancing y, so they take no vertical space.
                    if (wrapped[i] != null && wrapped[i].trim().length() > 0)
                    {
                        int lineLeft = centerLine - (smallFont.stringWidth(wrapped[i]) >> 1);
                        graphics.drawString(wrapped[i], lineLeft, y, Graphics.TOP | Graphics.LEFT);
                        y += smallFont.getHeight();
                    }
                }
            }
            else
            {
                String wrapped = null;
                if (text.equals(lastText) && lastWrapped != null && width == lastWidth)
                {
                    wrapped = lastWrapped;
                }
                else
                {
                    // Single-line target: ellipsized to the width in the second font, and the
                    // result is cached for the next paint.
                    wrapped = MapOverlay.ellipsize(text, width, largeFont);
                    lastText = text;
                    lastWrapped = wrapped;
                    lastWidth = width;
                    lastLines = null;
                }
                drawTextWithFont(graphics, wrapped, largeFont);
            }
        }
        catch (Exception e)
        {
            // The least intrusive possible error handler.
        }
    }

    /**
     * Helper method that makes sure that image loading problems do not cause an exception. If any exceptions occur, they will
     * simply be ignored, which may make it hard to impossible to detect.
     * 
     * @param image the image to draw
     */
    protected static void drawImage(com.garmin.obn.client.gfx.MidpGfx graphics, com.garmin.obn.client.gfx.GfxImage image)
    {
        try
        {
            if (graphics != null)
            {
                graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        catch (Exception e)
        {
            // The least intrusive possible error handler.
        }
    }

    /**
     * Draw the empty details placeholder.
     * 
     * @param graphics the midp-specific graphics buffer to draw into
     */
    protected final void drawFooter(com.garmin.obn.client.gfx.MidpGfx graphics)
    {
        drawDetails(graphics, 0, null, "---");
    }

    /**
     * Draw a message in the bounds, or "---" if the message is empty.
     * 
     * @param graphics the midp-specific graphics buffer to draw into
     * @param returnToGpsMessage the message to draw
     */
    protected final void drawCaption(com.garmin.obn.client.gfx.MidpGfx graphics, String returnToGpsMessage)
    {
        try
        {
            if (graphics == null)
            {
                return;
            }
            // A null or blank message becomes "---". Otherwise it is trimmed before measuring, so
            // measured and drawn widths match.
            if (returnToGpsMessage == null || returnToGpsMessage.trim().length() == 0)
            {
                returnToGpsMessage = "---";
            }
            drawWrappedText(graphics, returnToGpsMessage.trim(), defaultFont, smallDefaultFont);
        }
        catch (Exception e)
        {
            // The least intrusive possible error handler.
        }
    }

    /**
     * Draw the zoom-in and zoom-out buttons to the overlay layer of the buffer.
     * 
     * @param graphics the midp-specific graphics buffer to draw into
     * @param dayStatus a value whose low byte is the current zoom level
     * @param zoomOut the lower and upper zoom limits
     */
    protected final void drawZoomButtons(com.garmin.obn.client.gfx.MidpGfx graphics, int dayStatus, int[] zoomOut)
    {
        try
        {
            com.garmin.obn.client.gfx.GfxImage smallZoomIcon;
            com.garmin.obn.client.gfx.GfxImage largeZoomIcon;
            if (dayMode || zoomOutLargeNight == null || zoomOutSmallNight == null)
            {
                largeZoomIcon = zoomOutLargeDay;
                smallZoomIcon = zoomOutSmallDay;
            }
            else
            {
                largeZoomIcon = zoomOutLargeNight;
                smallZoomIcon = zoomOutSmallNight;
            }
            int bottomHeight = getBottomHeight();
            int mapWidth = getMapArea().getWidth();
            // Both icons share this top y: 3 px above the bottom overlay, one small-icon height
            // up.
            int y = screenHeight - bottomHeight - 3 - zoomSmallHeight;
            // The zoom level is the low byte of dayStatus. Example: level 5 with limits {0, 10}
            // draws both icons. Level 10 draws only the large one, and level 0 only the small one.
            if (smallZoomIcon != null && ((dayStatus & 0x00ff) < zoomOut[1]))
            {
                graphics.drawImage(smallZoomIcon, 0, y, Graphics.TOP | Graphics.LEFT);
            }
            if (largeZoomIcon != null && ((dayStatus & 0x00ff) > zoomOut[0]))
            {
                // Right-aligned to the map width using the large icon width.
                graphics.drawImage(largeZoomIcon, mapWidth - zoomLargeWidth, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        catch (Exception e)
        {
            // The least intrusive possible error handler.
        }
    }

    /**
     * Sets the day mode flag.
     */
    protected final void onVisibilityChanged(boolean visible)
    {
        dayMode = visible;
    }

    /**
     * Notify of a resize.
     * 
     * @param width the new width
     * @param height the new height
     */
    protected abstract void onResize(int width, int height);

    /**
     * Formats a raw speed with its translated unit. 0 gives "0 " and -1 gives "-- ", and the unit
     * label is always appended.
     */
    protected final String formatSpeed(int rawspeed)
    {
        boolean metric = readDayModeSetting();
        StringBuffer sb = new StringBuffer();
        if (rawspeed == 0)
        {
            sb.append("0 ");
        }
        else if (rawspeed == -1)
        {
            sb.append("--");
            sb.append(" ");
        }
        else
        {
            if (metric)
            {
                // Scaled into tenths of km/h. Example: rawspeed 2 gives 72, shown "7.2". rawspeed
                // 10 gives 360, shown "36". Values above about 59,000 overflow int here.
                int speed = rawspeed * 10 * 3600 / 1000; // kph
                // Below 10.0 one decimal is shown. From 10 up the tenths are rounded half-up to a
                // whole number.
                if (speed < 100)
                {
                    sb.append(speed / 10);
                    sb.append(".");
                    sb.append(speed % 10);
                }
                else
                {
                    sb.append((speed + 5) / 10);
                }
            }
            else
            {
                // Tenths of mph using 1609 per mile. Example: rawspeed 10 gives 223, shown "22".
                int mph = rawspeed * 10 * 3600 / 1609; // mph
                if (mph < 100)
                {
                    sb.append(mph / 10);
                    sb.append(".");
                    sb.append(mph % 10);
                }
                else
                {
                    sb.append((mph + 5) / 10);
                }
            }
            sb.append(" ");
        }
        if (metric)
        {
            sb.append(com.garmin.obn.client.i18n.Resources.translate("TXT_SPEED_KILOMETERS_PER_HOUR"));
        }
        else
        {
            sb.append(com.garmin.obn.client.i18n.Resources.translate("TXT_SPEED_MILES_PER_HOUR"));
        }
        return sb.toString();
    }

    /**
     * @return the overlay height of the object this painter is drawing to.
     */
    protected abstract int getBottomHeight();

    /**
     * @return the line count of the object this painter is drawing to.
     */
    protected abstract int getLineCount();

    /**
     * @return the overlay bounds this painter is drawing to.
     */
    protected abstract com.garmin.obn.client.gfx.GfxRect getBounds();

    /**
     * Draw the specified arrow image.
     * 
     * @param graphics - the graphics object to draw to
     * @param x - the x starting position of the area we're allowed to draw in
     * @param y - the y starting position of the area we're allowed to draw in
     * @param width - the width of the area we're allowed to draw in
     * @param height - the height of the area we're allowed to draw in
     * @param index - the index of the arrow image we want to access
     */
    protected final void drawIcon(com.garmin.obn.client.gfx.MidpGfx graphics, int x, int y, int width, int height, int index)
    {
        if (graphics == null)
        {
            return;
        }
        // Lane arrows, when they can be drawn, replace the single turn arrow entirely.
        if (drawRouteArrows(graphics, x, y, width, height))
        {
            return;
        }
        try
        {
            // Center of the area.
            x = x + (width >> 1);
            y = y + (height >> 1);
            // The low 5 bits give the arrow number, and any result past 19 falls back to image 0.
            // Example: index 0x23 gives 13, index 0x2F gives 25 and so 0.
            int l = index & 0x1F;
            // Bit 0x20 selects the second set of arrows.
            if (((index & 0x20) != 0))
            {
                l = l + 10;
            }
            if (l > 19)
            {
                l = 0;
            }
            com.garmin.obn.client.gfx.GfxImage image = com.garmin.obn.client.gfx.ImageCache.getImage(turnArrowPrefix + l + ".png",
                    width, height);
            // x and y now hold the centre of the area.
            graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
        catch (Exception e)
        {
            // The least intrusive possible error handler.
        }
    }

    /**
     * Draws one arrow per maneuver entry across the area and returns true if it did. A false
     * return tells drawIcon to draw the turn arrow instead. A null list, more than maxLaneArrows
     * entries, or any exception (even after some arrows are drawn) gives false.
     */
    private static boolean drawRouteArrows(com.garmin.obn.client.gfx.MidpGfx graphics, int x, int y, int width, int height)
    {
        if (graphics == null)
        {
            return false;
        }
        boolean handled = false;
        try
        {
            com.garmin.obn.client.nav.RouteState navInfo = Nav.getInstance().getNavInfo();
            Vector lanes = navInfo.getManeuvers();
            if (lanes != null && lanes.size() <= maxLaneArrows)
            {
                IntPair laneInfo;
                // Each lane gets an equal share of the width.
                int pixelPerLane = width / lanes.size();
                int centerX = x + (pixelPerLane >> 1);
                int centerY = y + (height >> 1);
                for (int i = 0; i < lanes.size(); i++)
                {
                    laneInfo = (IntPair) lanes.elementAt(i);
                    if (laneInfo != null)
                    {
                        int fileId = 0;
                        // First values other than the four listed fall back to image 0.
                        if (laneInfo.getFirst() == 32)
                        {
                            fileId = 3;
                        }
                        else if (laneInfo.getFirst() == 64)
                        {
                            fileId = 4;
                        }
                        else if (laneInfo.getFirst() == 224)
                        {
                            fileId = 2;
                        }
                        else if (laneInfo.getFirst() == 192)
                        {
                            fileId = 1;
                        }
                        String arrowImgPath = laneGrayPrefix + fileId + ".png";
                        // A second value of 1 selects the white set. Any other value keeps the
                        // gray one.
                        if (laneInfo.getSecond() == 1)
                        {
                            arrowImgPath = laneWhitePrefix + fileId + ".png";
                        }
                        com.garmin.obn.client.gfx.GfxImage arrow = GfxModule.loadImageFromPath(arrowImgPath);
                        if (height < arrow.getHeight() || pixelPerLane < arrow.getWidth())
                        {
                            int scaleWidth = pixelPerLane;
                            int scaleHeight = height;
                            if (height >= arrow.getHeight())
                            {
                                scaleHeight = arrow.getHeight() - 1;
                            }
                            if (pixelPerLane >= arrow.getWidth())
                            {
                                scaleWidth = arrow.getWidth() - 1;
                            }
                            arrow = com.garmin.obn.client.gfx.FontFactory.scaleImage(arrow, scaleWidth, scaleHeight, false);
                        }
                        graphics.drawImage(arrow, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                        centerX += pixelPerLane;
                    }
                }
                handled = true;
            }
        }
        catch (Exception e)
        {
            handled = false;
        }
        return handled;
    }

    /**
     * @param graphic - the graphics object to draw to
     * @param text - the text to draw, split into two parts
     * @param x - the upper left corner of where to draw
     * @param y - the top of the first part
     * @param alignMask - determines horizontal alignment of the overall string.
     */
    protected static void drawSplitText(com.garmin.obn.client.gfx.MidpGfx graphic, String text, int x, int y, int alignMask)
    {
        try
        {
            // Only the first two tokens are drawn: portionA in the current font, then portionB in
            // a second font 2 px to its right.
            Tokenizer parts = new Tokenizer(text);
            String portionA = parts.nextToken();
            String portionB = parts.nextToken();
            com.garmin.obn.client.gfx.GfxFont fontA = graphic.getFont();
            com.garmin.obn.client.gfx.GfxFont fontB = com.garmin.obn.client.gfx.FontFactory.getFont(64, 0, 8);
            // Bit 1 of alignMask centres the pair on x using their combined width. Otherwise x is
            // the left edge.
            if ((alignMask & 1) == 1)
            {
                int width = 0;
                if (portionA != null)
                {
                    width = fontA.stringWidth(portionA);
                }
                if (portionB != null)
                {
                    width = width + fontB.stringWidth(portionB) + 2;
                }
                x = x - (width >> 1);
            }
            if (portionA != null)
            {
                graphic.drawString(portionA, x, y, Graphics.TOP | Graphics.LEFT);
            }
            if (portionB != null)
            {
                x = x + fontA.stringWidth(portionA) + 2;
                // Calculate the y offset to align the baselines of font A & B.
                y = y + fontA.getHeight() - fontB.getHeight() - 3;
                // The second font stays set on the graphics object after this returns.
                graphic.setFont(fontB);
                graphic.drawString(portionB, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        catch (Exception e)
        {
            // The least intrusive possible error handler.
        }
    }

    protected static com.garmin.obn.client.gfx.GfxImage createImage(int width, int height)
    {
        // Non-positive sizes and any failure return null, so callers must handle null.
        if (width <= 0 || height <= 0)
        {
            return null;
        }
        try
        {
            com.garmin.obn.client.gfx.GfxImage image = GfxModule.createBlankImage(width, height);
            com.garmin.obn.client.gfx.MidpGfx graphics = image.getGraphics();
            int gradientTop = com.garmin.obn.client.menu.ThemePalette.colorAt(44);
            int gradientBot = com.garmin.obn.client.menu.ThemePalette.colorAt(45);
            // The gradient fills the whole image, then a 2 px dark green line is drawn along the
            // bottom edge.
            com.garmin.obn.client.menu.PageDrawing.drawGradientBar(graphics, 0, 0, width, height, gradientTop, gradientBot);
            graphics.setColor(com.garmin.obn.client.menu.ColorUtil.rgb(0, 0x5d, 0));
            graphics.fillRect(0, height - 2, width, 2);
            return image;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Forwards the coordinates to onResize.
     */
    protected void onPointerPressed(int x, int y)
    {
        onResize(x, y);
    }

    protected void drawProgressBar(com.garmin.obn.client.gfx.MidpGfx graphics, String message, int percent)
    {
        // A percent outside 0-100 draws nothing.
        if (percent < 0 || percent > 100)
        {
            return;
        }
        int bottomHeight = getBottomHeight();
        int zoomIconSize = zoomOutSmallDay.getWidth();
        int height = com.garmin.obn.client.menu.ProgressPage.getPreferredHeight();
        // The bar spans 90% of the width left between two zoom icons and is centred. Example:
        // screen 240 with 30 px icons gives (240-60)*9/10 = 162 px at x 39.
        int width = (screenWidth - (zoomIconSize << 1)) * 9 / 10;
        int x = (screenWidth >> 1) - (width >> 1);
        // Vertically centred on the middle of the zoom buttons, which sit 3 px above the bottom
        // overlay.
        int y = screenHeight - bottomHeight - 3 - (zoomSmallHeight >> 1) - (height >> 1);
        com.garmin.obn.client.menu.ProgressPage.drawFrame(graphics, x, y, width, height);
        com.garmin.obn.client.menu.ProgressPage.drawProgress(graphics, x, y, width, height, percent, message);
    }

    /**
     * Draws one line centred in getBounds() in a theme palette colour. A null font falls back to
     * defaultFont, and null or blank text draws nothing.
     */
    protected final void drawTextWithFont(com.garmin.obn.client.gfx.MidpGfx graphics, String text, com.garmin.obn.client.gfx.GfxFont useFont)
    {
        if (graphics == null)
        {
            return;
        }
        if (text == null || text.trim().length() == 0)
        {
            return;
        }
        com.garmin.obn.client.gfx.GfxRect bounds = getBounds();
        graphics.setColor(com.garmin.obn.client.menu.ThemePalette.colorAt(46));
        if (useFont == null)
        {
            useFont = defaultFont;
        }
        graphics.setFont(useFont);
        int x = bounds.x + (bounds.width >> 1);
        int y = bounds.y + (bounds.height >> 1);
        // Example: bounds x=0, w=100 with text 40 px wide gives x 30.
        x = x - (useFont.stringWidth(text) >> 1);
        y = y - (useFont.getHeight() >> 1);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    protected final void drawLabelWithFont(com.garmin.obn.client.gfx.MidpGfx graphics, String text, com.garmin.obn.client.gfx.GfxFont font)
    {
        if (graphics == null)
        {
            return;
        }
        if (text == null || text.trim().length() == 0)
        {
            return;
        }
        drawTextWithFont(graphics, text, font);
    }
}
