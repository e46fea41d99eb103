/*
 * Draws the detail screen for one weather item: either the current conditions or a single forecast
 * day, chosen by the constructor flag, which also sets the heading label. drawContent paints the
 * background, header and bottom strip, sets locationY and wrapWidth, computes where the body
 * starts, and then hands off to drawCurrent or drawDayDetails. Both methods load the item's icon
 * from "/all_weather_icons_<index>.png" and, if that fails, fall back to a text-only layout. Both
 * stack centred lines downward from a running offset and finish with drawLocation. drawLocation
 * depends on the locationY and wrapWidth values that drawContent sets first, so it is only valid
 * after drawContent has run.
 */
package com.garmin.obn.client.ui.weather;

import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.TextLabel;
import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.Layout;
import com.garmin.obn.client.ui.Palette;
import com.garmin.obn.client.sys.DebugLog;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.DeviceInfo;
import unnamed.TextFont;
import unnamed.FontFactory;
import unnamed.GraphicImage;
import unnamed.DrawContext;
import unnamed.ImageLoader;
import unnamed.ItemStyle;
import unnamed.MessageFormatter;
import unnamed.Strings;
import unnamed.TextUtil;

/**
 * Screen displaying the weather details of one item.
 */
final class WeatherItem extends ListScreen
{
    /** Small gap in the item */
    private static final int smallGap = Layout.getSmallGap();
    /** Larger gap in the item */
    private static final int itemGap = Layout.getItemGap();
    /** The location is above this height, or we don't draw it */
    private int locationY = 0;
    /** The margin on all sides. */
    private static final int margin = Layout.getMargin();
    /** Each item is inset within the margin */
    private static final int insetWidth = Layout.getInset() + (smallGap<<1);
    /** The text width */
    private static final int textWidth = Layout.getTextWidth();
    /** If a label goes longer than this, we truncate at this width */
    private static int wrapWidth = ScreenManager.getWidth() - (margin<<1);
    /** Item data */
    private final Hashtable itemData;
    /** True if it's "currently" rather than a daily forecast */
    private final boolean current;

    /**
     * @param title title for the default header
     * @param style unused item style
     * @param tab item data
     * @param cur true for the current conditions
     */
    public WeatherItem(String title, ItemStyle style, Hashtable tab, boolean cur) {
        // The title goes to the default header; passing null means no entries are added beyond the
        // back command below.
        super(title, null);
        // The back command is only added on devices that report they need one.
        if (DeviceInfo.needsBackCommand()) {
            addEntry(BaseScreen.BACK_COMMAND);
        }
        itemData = tab;
        current = cur;
        // The heading is "Currently" for the current conditions, or the localized day name for a
        // forecast day, which is empty if dayOfWeek is not a number from 1 to 7.
        if (cur) {
            label = new TextLabel(Strings.get("TXT_CURRENTLY"));
        } else {
            String day = (String)tab.get("dayOfWeek");
            day = WeatherFormatter.formatDayOfWeek(day, true);
            label = new TextLabel(day);
        }
    }
    
    /**
     *  Draw the screen
     */
    public final void drawContent(DrawContext g) {
        
        Layout.fillBackground(g, ListScreen.getBackgroundColor());
        drawHeader(g, null);
        
        // Body layout starts below the heading label's line height.
        int topLabelHeight = label.getLineHeight();
        boolean roundItem = 102 == 101;
        int itemHeight = ScreenManager.getHeight()
            - topLabelHeight;

        int x, y;
        // adj is the combined gap used to inset the content; for example, smallGap 2 and itemGap 4
        // give 6.
        int adj = smallGap + itemGap;
        if (roundItem) {
            Layout.drawPanel(g,
                0, topLabelHeight,
                ScreenManager.getWidth(), itemHeight,
                Palette.getColor(20), (byte) 1);

            x = 0 + adj;
            y = topLabelHeight + adj;

            locationY = ScreenManager.getHeight() - (adj<<1) - footerHeight;
            Layout.drawPanel(g, x, y, ScreenManager.getWidth() - (adj<<1),
                itemHeight - (adj<<1) - footerHeight, ListScreen.getBackgroundColor(), (byte) 2);

            x += adj;
            y += adj;
        } else {
            // The bottom strip starts footerHeight above the screen bottom, and the location line
            // is drawn on its top edge.
            locationY = ScreenManager.getHeight() - footerHeight;
            g.setColor(Palette.getColor(20));
            g.fillRect(0, ScreenManager.getHeight() - footerHeight, ScreenManager.getWidth(), footerHeight);
            
            // The content starts two gaps in from the left and two gaps below the label; with adj
            // 6, that is x 12 and y label height plus 12.
            x = 0 + (adj << 1);
            y = topLabelHeight + (adj << 1);
        }

        g.setColor(Palette.getColor(2));
        
        // Recomputed on every draw, so wrapWidth follows the current screen width: the width minus
        // a margin on each side.
        wrapWidth = ScreenManager.getWidth() - (margin<<1);
        
        if (current) {
            drawCurrent(g, y, x);
        } else {
            drawDayDetails(g, y);
        }
    }
    
    /**
     * Draw the current weather.
     *
     * @param g graphics context
     * @param startY starting y position
     * @param startX x offset of the icon
     */
    private void drawCurrent(DrawContext g, final int startY, final int startX) {
        // The horizontal centre of the screen, around which every line is centred.
        final int x = ScreenManager.getWidth() >> 1;
        
        // y is an offset from startY that grows as each line is drawn.
        int y = 0;
        
        Hashtable hash = itemData;
        GraphicImage image = null;
        
        int iconWidth = 0;
        int iconHeight = 0;
        
        // Any failure, including a missing or non-numeric iconIndex or a failed load, leaves image
        // null and switches to the text-only layout.
        try {
            final int iconIndex = Integer.parseInt((String)hash.get("iconIndex"));
            final StringBuffer fileName = new StringBuffer();
            fileName.append("/all_weather_icons_");
            fileName.append(iconIndex);
            fileName.append(".png");
            image = ImageLoader.load(fileName.toString());
            iconWidth = image.getWidth();
            iconHeight = image.getHeight();
        } catch (Exception ex) {
            iconWidth = 0;
            iconHeight = 0;
            DebugLog.getInstance().log("Exception displaying icon " +
                "[idx="+hash.get("iconIndex")+"]:"+ex.toString());
        }
        
        TextFont nfont;
        
        final String tempCurStr = (String)hash.get("currTemp");
        final String curTempStr = WeatherFormatter.formatTemperature(tempCurStr);

        // Without an icon, the temperature is drawn alone, centred at startY, in the first font
        // that fits the screen height.
        if (image == null) {
            nfont = pickFont(ScreenManager.getHeight(), 1);
            
            final int tempWidth = nfont.stringWidth(curTempStr);
            final int tx = x - (tempWidth >> 1);
            g.setFont(nfont);
            g.drawString(curTempStr, tx, startY, 0);
                
            y += nfont.getHeight();
        } else {
            
            /* Font height must fit the icon */
            final int nWidth;
            // With an icon, the font is limited to the icon's height so that the temperature does
            // not stand taller than the icon.
            nfont = pickFont(iconHeight, 1);
            // The width of "N" serves as the gap between the temperature and the icon.
            nWidth = nfont.stringWidth("N");
            
            /* Temperature, a gap and the icon are centered together */
            final int width = nfont.stringWidth(curTempStr) + nWidth + iconWidth;
            
            // The temperature, gap and icon are centred as one block; for example, x 120 and a
            // block width of 100 give tx 70.
            final int tx = x - (width >> 1);

            // Vertically centres the text on the icon; a 48-pixel icon and a 20-pixel font give an
            // offset of 14.
            final int vertAdj = (iconHeight >> 1) - (nfont.getHeight() >> 1);
            
            g.setFont(nfont);
            g.drawString(curTempStr, tx, startY + vertAdj, 0);
                
            // The icon follows the temperature and the gap, and is shifted further right by
            // startX.
            g.drawImage(image, startX + tx + nfont.stringWidth(curTempStr) + nWidth, startY, 0);
            y += iconHeight;
        }

        final int bodyHeight = ScreenManager.getHeight() - startY - y;
        // Later lines are no taller than the temperature font and no taller than a sixth of the
        // remaining height; for example, 180 pixels left and a 40-pixel font give 30.
        int trialHeight = Math.min(nfont.getHeight(), bodyHeight/6);
        
        /* Weather description */
        String desc = (String)hash.get("description");
        if (desc != null && desc.length() > 0) {

            /* Center align the weather description */
            TextFont trialFont = FontFactory.getFittingFont(
                ScreenManager.getWidth(), trialHeight, 1, desc);
            // trialHeight takes the real height of the fitted font, so the lines below use the
            // description's size.
            trialHeight = trialFont.getHeight();
            g.setFont(trialFont);

            // Half a line of padding goes above and below the description.
            final int halfHeight = trialFont.getHeight() >> 1;
            y += halfHeight;
            g.drawString(
                desc,
                x-(trialFont.stringWidth(desc)>>1), startY +y, 0);
            y += trialFont.getHeight() + halfHeight;
        }
        
        TextFont largestFont = FontFactory.getFontForHeight(trialHeight, 0);
        g.setFont(largestFont);
        final int trialIncrement = largestFont.getHeight();

        int curY = ScreenManager.getHeight();
        // Each further line is drawn only if one more line still fits above the screen height; the
        // first two checks compare y alone, and the humidity check also adds startY.
        if (y + trialIncrement < curY) {
            String comfort = (String)hash.get("comfort");
            if (comfort != null && comfort.length() > 0) {
                StringBuffer buf = new StringBuffer();
                String feelsLike = Strings.get("TXT_FEELS_LIKE_PREFIX");
                buf.append(feelsLike).append(' ');
                buf.append(WeatherFormatter.formatTemperature(comfort));
                final int strW = largestFont.stringWidth(buf.toString());
                g.drawString(buf.toString(), x-(strW>>1), startY+y, 0);
                y += trialIncrement;
            }
            
            if (y + trialIncrement < curY) {
                StringBuffer buf = new StringBuffer();
                
                String windLabel = Strings.get("TXT_WIND_PREFIX");
                buf.append(windLabel).append(' ');
                String windStr = (String)hash.get("windSpeed");
                // A missing, empty or "0" speed shows as calm; any other value goes through
                // formatWind, which can itself return calm for speeds of 5 or less.
                if (windStr != null && windStr.length() > 0 && !windStr.equals("0")) {
                    
                    buf.append(WeatherFormatter.formatWind(windStr));
                    
                    // The wind direction is appended only when a speed was shown.
                    String windDir = (String)hash.get("windDir");
                    if (windDir != null && windDir.length() > 0) {
                        buf.append(' ').append(windDir);
                    }
                } else {
                    windLabel = Strings.get("TXT_WIND_CALM");
                    buf.append(windLabel);
                }
                windStr = buf.toString();
                g.drawString(windStr,
                    (ScreenManager.getWidth() >> 1) - (g.getFont().stringWidth(windStr)>>1),
                    startY+y,
                    20);
                y += trialIncrement;
                
                if (startY + y + trialIncrement < curY) {
                    String humidity = (String)hash.get("relHum");
                    if (humidity != null && humidity.length() > 0) {
                        buf = new StringBuffer();
                        String humLabel = Strings.get("TXT_HUMIDITY_PREFIX");
                        // Humidity is shown as given, with a percent sign added.
                        buf.append(humLabel).append(' ').append(humidity).append('%');
                        humidity = buf.toString();
                        g.drawString(humidity,
                            (ScreenManager.getWidth() >> 1) - (g.getFont().stringWidth(humidity)>>1),
                            startY+y,
                            20);
                        y += trialIncrement;
                    }
                }
            }
        }

        drawLocation(g, startY);
        drawFooter(g);
    }

    private void drawLocation(DrawContext g, int startY) {
        // Nothing is drawn when the item has no non-empty "location" entry.
        String location = (String)itemData.get("location");
        if (location != null && location.length() > 0) {
            TextFont font = FontFactory.getFont(64, 2, 8);
            g.setFont(font);
            
            // only drawn when it fits above the location line
            if (startY + font.getHeight() < locationY) {
                location = '('+location+')';
                // The parenthesised text is cut to a single line no wider than wrapWidth.
                String locations[] = TextUtil.truncate(
                    location, 1, wrapWidth, font);
                location = locations[0];
                // Anchored at the right margin on the locationY line.
                g.drawString(location, ScreenManager.getWidth() - margin, locationY, 40);
            }
        }
    }
    
    /**
     * For the forecast days, draw the min/max and forecast.
     *
     * @param g graphics context
     * @param startY starting y position
     */
    private void drawDayDetails(DrawContext g, int startY) {
        
        // The horizontal centre of the screen, around which the text is centred.
        int x = ScreenManager.getWidth() >> 1;

        Hashtable hash = itemData;
        GraphicImage image = null;

        int iconWidth = 0;
        int iconHeight = 0;
        
        // As in drawCurrent, any failure leaves image null and uses the layout without an icon.
        try {
            final int iconIndex = Integer.parseInt((String)hash.get("iconIndex"));
            StringBuffer fileName = new StringBuffer();
            fileName.append("/all_weather_icons_");
            fileName.append(iconIndex);
            fileName.append(".png");
            image = ImageLoader.load(fileName.toString());
            iconWidth = image.getWidth();
            iconHeight = image.getHeight();
        } catch (Exception ex) {
            iconWidth = 0;
            iconHeight = 0;
            DebugLog.getInstance().log("Exception displaying icon " +
                "[idx="+hash.get("iconIndex")+"]:"+ex.toString());
        }
        
        final String NEW_LINE = "\n";
        StringBuffer displayStr = new StringBuffer();
        String labelStr = Strings.get("TXT_HIGH_PREFIX");
        displayStr.append(labelStr);
        displayStr.append(' ');
        // A non-numeric temperature is formatted as an empty string, leaving only the label.
        String tempStr = (String)hash.get("highTemp");
        tempStr = WeatherFormatter.formatTemperature(tempStr);
        displayStr.append(tempStr);
        String highTempStr = displayStr.toString();
        
        displayStr = new StringBuffer();
        labelStr = Strings.get("TXT_LOW_PREFIX");
        displayStr.append(labelStr);
        displayStr.append(' ');
        tempStr = (String)hash.get("lowTemp");
        tempStr = WeatherFormatter.formatTemperature(tempStr);
        displayStr.append(tempStr);
        String lowTempStr = displayStr.toString();

        // One font is used for both the high and low lines, chosen for the text width minus the
        // inset on both sides.
        TextFont font = ScreenManager.getFont(
                textWidth - (insetWidth<<1), 1);
        g.setFont(font);
        
        int valY = 0;
        int minMaxH = font.getHeight();
        int highStrWidth = font.stringWidth(highTempStr);
        int lowStrWidth = font.stringWidth(lowTempStr);
        // Without an icon, the high and low lines are stacked and each is centred on its own.
        if (image == null) {
            g.drawString(highTempStr, x - (highStrWidth>>1), startY+valY, 0);
            valY += minMaxH;
            g.drawString(lowTempStr, x - (lowStrWidth>>1), startY+valY, 0);
            valY += minMaxH;
        } else {
            String degrees = "N";
            int degWidth = font.stringWidth(degrees);
            // The two lines share a left edge; the column is as wide as the wider line, followed
            // by an "N"-wide gap and then the icon.
            int minMaxWidth = Math.max(highStrWidth, lowStrWidth);
            int width = minMaxWidth + iconWidth + degWidth;
            // The row is as tall as the icon or two lines, whichever is taller. With a 48-pixel
            // icon and 20-pixel lines, centerY is 24, the high line goes at startY+4, the low line
            // at startY+24, and the icon top at startY.
            int highestY = Math.max(iconHeight, minMaxH<<1);
            int centerY = highestY/2;
            int tx = x - width/2;
            g.drawString(highTempStr, tx, startY+centerY - minMaxH, 0);
            g.drawString(lowTempStr, tx, startY+centerY, 0);
            g.drawImage(image, tx + minMaxWidth + degWidth, startY+centerY - iconHeight/2, 0);
            valY = highestY;
        }
        // Leaves half a line of space before the body text.
        valY += minMaxH / 2;

        g.setFont(ScreenManager.getFont(
                textWidth - (insetWidth<<1),
                0));

        // The body text is the summary, a newline, then the precipitation chance, each added only
        // when present.
        final StringBuffer trialBuf = new StringBuffer();
        
        /* Weather description */
        String data = (String)hash.get("summary");
        if(data != null && data.length() > 0) {
            trialBuf.append(data);
            trialBuf.append(NEW_LINE);
        }

        /* Precipitation */
        String precipProb = (String)hash.get("precipProb");
        if(precipProb != null && precipProb.length() > 0) {
            try {
                int percent = Integer.parseInt(precipProb);
                // Rounds to the nearest ten, with halves rounded up: 34 becomes 30 and 35 becomes
                // 40.
                percent = ((percent+5)/10) * 10;
                precipProb = String.valueOf(percent);
                String precipStr = Strings.get("TXT_PRECIP_CHANCE");
                String formatPrecip = MessageFormatter.format(precipStr, new String[] {precipProb });
                trialBuf.append(formatPrecip);
            } catch (NumberFormatException e) {
            }
        }
        
        // Font sizes are tried in this order; the loop below keeps the first that fits.
        int trialFontSizes[] = { 16, 0, 8 };
        int index = 0;
        
        // The height left below the temperatures.
        int totalHeight = ScreenManager.getHeight() - startY - valY;
        TextFont trialFont;
        Vector multiLines = null;
        // try smaller fonts until the text fits; the smallest is kept otherwise
        do {
            trialFont = FontFactory.getFont(64, 0, trialFontSizes[index]);
            
            final String trialString = trialBuf.toString();
            
            multiLines = TextUtil.wrap(
                    trialString, trialFont, ScreenManager.getWidth());
            
            index++;
        }
        // A font fits when its lines plus one spare line fit the space. For example, 5 lines of a
        // 20-pixel font need 120, so with 100 pixels the next size is tried. The last size is used
        // even if it does not fit.
        while(index < trialFontSizes.length
                && totalHeight < trialFont.getHeight() * (multiLines.size() + 1));
        
        int sizeNeeded = 0;
        
        g.setFont(trialFont);

        // Each wrapped line advances by one line height of the chosen font.
        sizeNeeded = trialFont.getHeight();
        
        
        String dataStr = null;
        final int nl = multiLines.size();

        /**
         * Write each segment as a new line, using center justification.
         */
        for(int index1 = 0; index1 < nl; index1++) {
            dataStr = (String)multiLines.elementAt(index1);
            
            g.drawString(dataStr, x-(trialFont.stringWidth(dataStr)>>1), startY+valY, 0);
            valY += sizeNeeded;
        }
        // The location line comes last, so it uses the locationY value set in drawContent.
        drawLocation(g, startY);
    }


    /**
     * Choose a font no larger than the desired height, trying the larger standard fonts first.
     * If none are small enough, then the smallest size is used.
     * 
     * @param maxHeight max allowable height
     * @param style unused
     * 
     * @return new font instance
     */
    private static TextFont pickFont(int maxHeight, int style) {
        
        // The style always comes from FontFactory.getStyle(1), whatever style argument is passed
        // in.
        int fontStyle = FontFactory.getStyle(1);
        
        final int[] strategy = {24, 16, 0, 8};
        
        // Returns the first font in the list whose height is within maxHeight.
        for (int i = 0; i < strategy.length; i++ ) {
            TextFont foo = FontFactory.getFont(
                    64,
                    fontStyle,
                    strategy[i]);
            if(foo.getHeight() <= maxHeight) {
                return foo;
            }
        }
        
        // When no font fits, the last entry in the list is returned anyway, so the result is never
        // null.
        return FontFactory.getFont(
                64,
                fontStyle,
                8);
    }

}
