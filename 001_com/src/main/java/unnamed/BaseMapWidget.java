/*
 * Provides the shared drawing routines that map-view widgets build on: text centred in the widget
 * area, text that falls back from the default font to the static alternate font and then to
 * wrapped or truncated lines, direction labels, signal indicators, zoom buttons, a progress bar
 * and speed strings. Subclasses supply the geometry through getRect, getMaxLines and getBarHeight,
 * and draw the signal picture in drawIndicator. Most text paths end in drawWrappedText or
 * drawStringWithFont, which centre text in getRect. The text cache fields are per-instance state
 * reused across repaints. Most drawing methods return silently on a null Graphics2 or on any
 * exception.
 */
package unnamed;

import com.garmin.obn.client.ui.MenuColors;
import com.garmin.obn.client.ui.MenuDrawing;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.RgbColor;
import com.garmin.obn.client.ui.UiFactory;
import com.garmin.obn.client.sys.AppConfig;

/**
 * Base class for the widgets drawn in the map view.
 */
public abstract class BaseMapWidget extends MapOverlay {

    // Text cache
    private String lastText;
    /**
     * lastText keys both lastTextWrapped and lastLines. Either one is reused only while the same
     * text is drawn and that entry is set; lastTextWrapped also needs the same width.
     */
    private String lastTextWrapped;
    /**
     * Width of getRect at the moment lastTextWrapped was computed, so a resize forces a new
     * truncation even for the same text.
     */
    private int lastTextWidth;
    /**
     * Filled only by the multi-line branch of drawWrappedText.
     */
    private String[] lastLines;
    /**
     * Static, so one alternate font is shared by every widget instance; drawWrappedText tries it
     * second, after defaultFont, and uses it for wrapped or truncated text.
     */
    protected static TextMetrics font;
    // Preferences caching
    protected boolean showMapDetail =
            AppConfig.getProperty("Show-Nav-Map-Detail", "false").equals("true");

    /** Draws the idle text, "--:--". */
    protected final void paintFrame(Graphics2 g) {
        paintText(g, "--:--");
    }

    /**
     * Turns the azimuth into a direction name and draws it in a label bubble near the right corner
     * of the map area, 5 pixels in from getRightX and 5 pixels below getRightY.
     */
    protected final void paintIcon(Graphics2 g, int azimuth) {
        // Check if graphics instance is valid
        if (g == null) {
            return;
        }

        try {

            String name = FormatUtil.directionName(azimuth, false);

            // Get the map area
            RotatedRect mapRect = getMapArea();

            int x = mapRect.getRightX() - 5;
            int y = mapRect.getRightY() + 5;

            // Subtracting the name width measured in activeFont right-aligns the bubble on x, so
            // longer names grow to the left.
            paintLabelBubble(g, name, x - activeFont.stringWidth(name), y);

        } catch (Exception ex) {
            return;
        }
    }

    /**
     * A null or all-whitespace value returns before resetPainter, so nothing is reset or drawn;
     * otherwise the value goes through the font fallback in drawWrappedText.
     */
    protected final void paintTitled(Graphics2 g, String value, String unit) {
        if (g == null) {
            return;
        }

        if (value == null || value.trim().length() == 0) {
            return;
        }

        resetPainter(g);
        // Draw value
        drawWrappedText(g, value, defaultFont, font);
    }

    /**
     * Not final, so subclasses may replace it. The translated ready-to-navigate text is drawn
     * whenever distance is not -1 or the step is a roundabout; with distance -1 and no roundabout
     * nothing is drawn.
     */
    protected void paintItem(Graphics2 g, int distance, boolean roundabout, String exitName) {
        if (g == null) {
            return;
        }
        try {
            if (distance != -1 || roundabout) {
                resetPainter(g);
                SysPageSettings.isTrackball();
                drawStringOrDefault(g, Resources.translate("TXT_READY_TO_NAVIGATE"), defaultFont);
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Adds no font fallback of its own: blank text returns here, and a null font is replaced with
     * defaultFont inside drawStringWithFont.
     */
    protected final void drawStringOrDefault(Graphics2 g, String text, TextMetrics usedFont) {

        // No graphics instance or no data to draw?
        if (g == null || text == null || text.trim().length() == 0) {
            return;
        }

        drawStringWithFont(g, text, usedFont);
    }

    protected final void paintTwoLines(Graphics2 g, String primary, String secondary) {

        resetPainter(g);
        drawWrappedText(g, primary, defaultFont, font);
    }

    /**
     * Unlike paintTitled, neither this method nor paintTwoLines checks g or blank text before
     * resetPainter; drawWrappedText still returns on a null g.
     */
    protected final void paintLabelMessage(Graphics2 g, String msg) {
        resetPainter(g);
        drawWrappedText(g, msg, defaultFont, font);
    }

    protected final void paintStatus(Graphics2 g) {
        paintValue(g, -1);
    }

    /**
     * Nothing is drawn unless the Show-Nav-Map-Detail property was "true" when the widget was
     * constructed. Otherwise the raw readings are mapped to small levels and handed to
     * drawIndicator.
     */
    protected final void paintSlot(Graphics2 g, int time, int quality, int strength) {

        if (g == null) {
            return;
        }

        try {

            if (showMapDetail) {
                int sgnlMap;

                int ss = strength;

                // Each threshold is an exclusive lower bound. For example, -80 fails > -78 but
                // passes > -87, giving 3, and exactly -102 gives 0.
                if (ss > -78) {
                    sgnlMap = 4;
                } else if (ss > -87) {
                    sgnlMap = 3;
                } else if (ss > -92) {
                    sgnlMap = 2;
                } else if (ss > -102) {
                    sgnlMap = 1;
                } else {
                    sgnlMap = 0;
                }

                int sig;
                // Quality follows the same pattern: 70 gives 3, and exactly 85 also gives 3, not
                // 4.
                if (quality > 85) {
                    sig = 4;
                } else if (quality > 65) {
                    sig = 3;
                } else if (quality > 35) {
                    sig = 2;
                } else if (quality > 15) {
                    sig = 1;
                } else {
                    sig = 0;
                }

                int par;
                // Time 0 gives 2; -1, 1 and 2 give 1; every other value gives 0.
                if (time == 0) {
                    par = 2;
                } else if (time != -1 && time != 2 && time != 1) {
                    par = 0;
                } else {
                    par = 1;
                }

                drawIndicator(g, par, sig, sgnlMap);
            }
        } catch (Exception ex) {
            return;
        }
    }

    protected abstract void drawIndicator(Graphics2 g, int par, int sig, int sgnlMap);

    /**
     * Picks the first layout that fits the widget width: the whole text in normal, then the whole
     * text in alternate, then, when getMaxLines allows more than one line, up to that many wrapped
     * lines, and otherwise a single truncated line. For example, a string 150 pixels wide in
     * normal and 130 in alternate, in a 120-pixel rect with getMaxLines 2, is wrapped into at most
     * two lines.
     */
    private void drawWrappedText(Graphics2 g, String text, TextMetrics normal, TextMetrics alternate) {
        if (g == null) {
            return;
        }

        try {

            int maxLines = getMaxLines();
            int maxW = getRect().width;
            int width = normal.stringWidth(text);
            if (width <= maxW) {
                drawStringWithFont(g, text, normal);
                return;
            }

            width = alternate.stringWidth(text);

            if (width <= maxW) {
                drawStringWithFont(g, text, alternate);
                return;
            }

            if (maxLines > 1) {

                String[] res;

                // Sign always the same? Need to cache
                if (text.equals(lastText) && lastLines != null) {

                    // The wrapped lines are reused only while the same text is drawn, which saves
                    // re-wrapping on every repaint.
                    res = lastLines;
                } else {

                    res = TextWrapper.truncateLines(text, maxLines, getRect().width, alternate);
                    lastText = text;
                    lastLines = res;
                }

                // Draw the lines centered in the widget area
                if (res != null && res.length != 0) {
                    Region rect = getRect();
                    g.setColor(MenuColors.getThemeColor(45));

                    // Change the font
                    TextMetrics myFont;
                    if (alternate == null) {
                        myFont = defaultFont;
                    } else {
                        myFont = alternate;
                    }
                    g.setFont(myFont);

                    // Caps count at getMaxLines even if the wrapper returns more entries.
                    int count = Math.min(res.length, getMaxLines());
                    int totalHeight = alternate.getHeight() * count;
                    int centerX = rect.x + (rect.width >> 1);
                    // Centres the block vertically. For example, rect.y 10, height 60 and two
                    // lines of height 14 give top 10 + 30 - 14 = 26. A block taller than the rect
                    // is pinned to rect.y by the max below and overflows at the bottom instead.
                    int top = rect.y + (rect.height >> 1) - (totalHeight >> 1);
                    int y = Math.max(rect.y, top);
                    for (int i = 0; i < count; i++) {
                        // Blank lines are skipped without advancing y, so they take no vertical
                        // space.
                        if (res[i] != null && res[i].trim().length() > 0) {
                            int x = centerX - (alternate.stringWidth(res[i]) >> 1);
                            g.drawString(res[i], x, y, 20);
                            y += myFont.getHeight();
                        }
                    }
                }
            } else {
                String myText;

                // Sign always the same? Need to cache
                if (text.equals(lastText) && lastTextWrapped != null && maxW == lastTextWidth) {

                    myText = lastTextWrapped;
                } else {

                    // Single-line case: truncateText shortens the text to fit maxW in the
                    // alternate font, and the result is reused while both text and width match.
                    myText = truncateText(text, maxW, alternate);
                    lastText = text;
                    lastTextWrapped = myText;
                    lastTextWidth = maxW;
                }

                drawStringWithFont(g, myText, alternate);
            }
        } catch (Exception ex) {
            return;
        }
    }

    protected static void drawImage(Graphics2 g, Bitmap img) {

        // No graphics instance?
        if (g == null) {
            return;
        }

        try {

            g.drawImage(img, 0, 0, 20);

        } catch (Exception ex) {
            return;
        }
    }

    protected final void paintHeader(Graphics2 g) {
        paintField(g, 0, null, "---");
    }

    /**
     * A blank or null caption is replaced by the "---" placeholder rather than skipped; other text
     * is trimmed before fitting.
     */
    protected final void paintCaption(Graphics2 g, String text) {
        // Check if graphics instance is valid
        if (g == null) {
            return;
        }

        try {

            if (text == null || text.trim().length() == 0) {
                text = "---";
            } else {
                text = text.trim();
            }

            drawWrappedText(g, text, defaultFont, font);
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Draws the minus icon at the left and the plus icon at the right edge of the map area, just
     * above the bar, and hides each one once the zoom level reaches its limit. Only the low byte
     * of zoomLevel is compared. Minus shows while it is below labelZoomLevels[1] and plus while it
     * is above labelZoomLevels[0]; for example, limits {2, 18} at level 18 show only plus. The
     * array needs at least two entries, or the catch leaves both icons undrawn.
     */
    protected final void paintZoomIcons(Graphics2 g, int zoomLevel, int[] labelZoomLevels) {
        try {

            Bitmap plus = null;
            Bitmap minus = null;

            // Outside compact layout, and when both day images exist, the night variants are used;
            // otherwise the day images are used, and a null image is not drawn.
            if (!compactLayout && zoomOutLarge != null && zoomOutSmall != null) {
                plus = zoomOutNightLarge;
                minus = zoomOutNightSmall;
            } else {
                plus = zoomOutLarge;
                minus = zoomOutSmall;
            }

            // Get bar height
            int bh = getBarHeight();
            int width = getMapArea().getWidth();
            // Top of the icons: one small icon height plus 3 pixels above the bar at the bottom of
            // the screen.
            int bottomThird = screenHeight - bh - 3 - zoomSmallIconHeight;

            if (minus != null && (zoomLevel & 0xff) < labelZoomLevels[1]) {
                g.drawImage(minus, 0, bottomThird, 20);
            }

            if (plus != null && (zoomLevel & 0xff) > labelZoomLevels[0]) {
                g.drawImage(plus, width - zoomIconWidth, bottomThird, 20);
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * paintZoomIcons reads compactLayout to choose between icon sets.
     */
    protected final void setActive(boolean value) {
        compactLayout = value;
    }

    protected abstract void onSizeChanged(int width, int height);

    /**
     * Treats speed as metres per second and builds tenths of the display unit. Values under 10
     * units keep one decimal; larger ones are rounded to whole numbers. Both 0 and -1 print
     * placeholders but still get the unit label. The km/h branch and label are chosen when
     * isDaytimeSetting returns true.
     */
    protected final String formatSpeed(int speed) {

        boolean metric = isDaytimeSetting();

        StringBuffer output = new StringBuffer();

        if (speed == 0) {

            // Show dummy
            output.append("0 ");
        } else if (speed == -1) {

            // Show dummy
            output.append("--").append(" ");
        } else {

            // Metric
            if (metric) {

                // Output format XX.X km/h
                int kmph = speed * 10 * 3600 / 1000; // Store as tenths
                // For example, speed 2 gives 72 tenths, printed as 7.2, while speed 30 gives 1080
                // tenths, rounded to 108.
                if (kmph < 100) {
                    output.append(kmph / 10).append('.').append(kmph % 10);
                } else {
                    output.append((kmph + 5) / 10); // Round to nearest
                }
            } else {
                // Output format XX.X mph
                int mph = speed * 10 * 3600 / 1609; // Store as tenths
                // For example, speed 2 gives 72000 / 1609 = 44 tenths, printed as 4.4.
                if (mph < 100) {
                    output.append(mph / 10).append('.').append(mph % 10);
                } else {
                    output.append((mph + 5) / 10); // Round to nearest
                }
            }
            output.append(" ");
        }

        // Units: metric / imperial
        if (metric) {
            output.append(Resources.translate("TXT_SPEED_KILOMETERS_PER_HOUR"));
        } else {
            output.append(Resources.translate("TXT_SPEED_MILES_PER_HOUR"));
        }

        return output.toString();
    }

    protected abstract int getBarHeight();

    protected abstract int getMaxLines();

    protected abstract Region getRect();

    /**
     * Centres the text both ways in getRect: x is the rect middle minus half the string width, and
     * y is the rect middle minus half the font height. So in a rect of 0, 0, 100, 40 with a
     * 14-pixel font, the text top lands at 13.
     */
    protected final void drawStringWithFont(Graphics2 g, String text, TextMetrics usedFont) {

        // No graphics instance or no data to draw?
        if (g == null || text == null || text.trim().length() == 0) {
            return;
        }

        Region rect = getRect();

        g.setColor(MenuColors.getThemeColor(45));

        if (usedFont == null) {
            usedFont = defaultFont;
        }

        g.setFont(usedFont);
        g.drawString(text,
                rect.x + (rect.width >> 1) - (usedFont.stringWidth(text) >> 1),
                rect.y + (rect.height >> 1) - (usedFont.getHeight() >> 1),
                20);
    }

    /**
     * The compass value packs a frame index into its low 5 bits and the mirror flag into bit 0x20,
     * so 0x23 selects frame 3 mirrored. A frame beyond the sprite's frame count falls back to
     * frame 0, and the sprite's reference point is placed at the centre of the given box.
     */
    protected static void drawRotatedIcon(Graphics2 g, int x, int y, int w, int h, int compas) {
        if (g == null) {
            return;
        }

        try {

            int centerX = x + (w >> 1);
            int centerY = y + (h >> 1);

            SpriteWrapper avatar = UiFactory.getComponent(1004);

            // Extract frame index (5 bits = 32 frames)
            int frame = compas & 0x1F;
            if (frame > avatar.getFrameCount() - 1) {
                frame = 0;
            }
            avatar.setFrameIndex(frame);

            // We want a mirror image?
            if ((compas & 0x20) != 0) {
                avatar.setTransform(2);
            } else {
                avatar.setTransform(0);
            }

            avatar.setReferencePosition(centerX, centerY);

            avatar.paint(g);

        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Splits text into a number token and a unit token. The number is drawn in g's current font
     * and the unit is drawn 2 pixels to its right in a smaller font, with its bottom 2 pixels
     * above the number's bottom. When bit 1 of align is set, x is first moved left by half the
     * combined width. For example, widths 40 and 20 give 62, which shifts x left by 31.
     */
    protected static void drawSplitText(Graphics2 g, String text, int x, int y, int align) {
        try {
            CharSplitter tokenizer = new CharSplitter(text);

            String number = tokenizer.nextToken();
            String unitText = tokenizer.nextToken();

            TextMetrics fPrim = g.getFont();
            TextMetrics fSecy = FontUtil.getFont(64, 0, 8);

            if ((align & 1) == 1) {

                // Total width
                int width = 0;

                // Get token width
                if (number != null) {
                    width = fPrim.stringWidth(number);
                }
                if (unitText != null) {
                    width += fSecy.stringWidth(unitText) + 2;
                }

                // Reset x to center of layout
                x -= width >> 1;
            }

            // Draw distance number text
            if (number != null) {
                g.drawString(number, x, y, 20);
            }

            // Draw distance unit text
            if (unitText != null) {
                x += fPrim.stringWidth(number) + 2;
                y += fPrim.getHeight() - fSecy.getHeight() - 2;
                // The smaller font stays set on g after this method returns, so a caller drawing
                // more text must set its own font again.
                g.setFont(fSecy);
                g.drawString(unitText, x, y, 20);
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Returns null for a non-positive size or on any failure, so callers must cope with a missing
     * background. Otherwise the image is filled with a theme gradient and has a 2-pixel solid
     * strip along its bottom edge.
     */
    protected static Bitmap createBackground(int w, int h) {
        if ((w <= 0) || (h <= 0)) {
            return null;
        }

        try {
            Bitmap img = ImageLoader.createImage(w, h);
            Graphics2 g = img.getGraphics();

            MenuDrawing.drawGradient(g, 0, 0, w, h,
                    MenuColors.getThemeColor(43),
                    MenuColors.getThemeColor(44));

            g.setColor(RgbColor.fromRgb(0x00, 0x5d, 0x00));
            g.fillRect(0, h - 2, w, 2);
            return img;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Progress below 0 or above 100 draws nothing. The bar spans 90% of the screen width left
     * after reserving one small zoom icon width on each side, is centred horizontally, and has its
     * middle on the middle of the zoom icon row. For example, a 240-pixel screen with 30-pixel
     * icons gives width 162 and left edge 39.
     */
    protected void paintProgress(Graphics2 g, String message, int progress) {
        if (progress < 0 || progress > 100) {
            return;
        }

        // Get bar height
        int bh = getBarHeight();
        int sw = zoomOutSmall.getWidth();
        int lh = ProgressBar.getPreferredHeight();

        // Get width
        int width = (screenWidth - (sw << 1)) * 9 / 10;

        int leftX = (screenWidth >> 1) - (width >> 1);

        // Get bottom position
        int middleY = screenHeight - bh - 3 - (zoomSmallIconHeight >> 1);

        // Center the bar vertically on that position
        int topY = middleY - (lh >> 1);

        // Draw frame
        ProgressBar.drawFrame(g, leftX, topY, width, lh);

        // Update progress
        ProgressBar.drawProgress(g, leftX, topY, width, lh, progress, message);
    }
}
