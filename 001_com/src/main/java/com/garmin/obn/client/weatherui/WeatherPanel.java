/*
 * Paints one weather panel in one of two modes fixed at construction: current conditions read from
 * the "current" sub-table of the supplied Hashtable, or a single day's forecast read straight from
 * that table. paint works out the page layout from the message box height and the screen size and
 * sets bottomLimit. In detailed mode it then draws the icon, the temperature, the description and
 * up to four data lines before calling paintItems; otherwise it hands off to drawForecast. The
 * layout constants are read from MenuDrawing once, when the class loads, while contentWidth2 and
 * bottomLimit are refreshed on every paint before any drawing uses them.
 */
package com.garmin.obn.client.weatherui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.MenuColors;
import com.garmin.obn.client.ui.MenuDrawing;
import com.garmin.obn.client.ui.MessageBox;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.ui.SpriteFrame;
import com.garmin.obn.client.sys.Logger;

import java.util.Hashtable;

import unnamed.FlagSet;
import unnamed.FontUtil;
import unnamed.Graphics2;
import unnamed.IconFactory;
import unnamed.PlaceRecord;
import unnamed.Resources;
import unnamed.SpriteWrapper;
import unnamed.SysPageSettings;
import unnamed.TextMetrics;
import unnamed.TextWrapper;

/**
 * Draws the UI items for viewing the weather forecasts and the current weather conditions. 
 */
final public class WeatherPanel extends ScrollableList 
{
    /**
     * Chooses the layout in paint: true draws the current conditions plus the list items, false
     * draws the forecast only.
     */
    private final boolean detailed;
    /**
     * String-keyed table. In detailed mode its "current" entry must be another Hashtable;
     * otherwise keys such as "dayOfWeek", "highTemp" and "summary" are read from it directly.
     */
    private final Hashtable data;
    /**
     * Lowest y that the data lines may reach; it is written at the start of each paint and read by
     * the line-fitting checks that follow.
     */
    private       int      bottomLimit = 0;
    
    /** Icon sheet loaded for the UI's use */
    private static final SpriteWrapper iconSheet = IconFactory.createIcon(WeatherIcons.sheet);
    private static final int padding                = MenuDrawing.getItemBlockSize();
    private static final int gap                    = MenuDrawing.getScreenHeight();
    private static final int lineHeight           = MenuDrawing.getMarginWidth();
    /**
     * Twice the margin width plus one line height; the font sizes below are requested as gap minus
     * twice this value.
     */
    private static final int spacing              = lineHeight * 2 + MenuDrawing.getLineHeight();
    private static final int rowSpacing            = MenuDrawing.getBorderWidth();
    /**
     * Static and non-final because paint recomputes it from the current screen width before use;
     * it is the width left after one padding on each side.
     */
    private static int contentWidth2     = ScreenManager.getScreenWidth()  - padding * 2;

    /**
     * The place label becomes the inherited listener's message box, whose height later fixes where
     * the panel content starts; a null selectedPlace fails here.
     */
    public WeatherPanel(String panelTitle, FlagSet flags, PlaceRecord selectedPlace, Hashtable forecastData, boolean detailed) 
    {
        super(panelTitle, flags);
        
        // The back command is attached only on platforms that report command support.
        if (SysPageSettings.isCommandSupport()) 
        {
            addObserver(BaseCommand.backCommand);
        }
        
        data = forecastData;
        this.detailed = detailed;
        listener = new MessageBox(selectedPlace.getLabel());
    }
    
    /**
     * Paints the panel based on the table of strings passed into the constructor.
     */
    public final void paint(Graphics2 gfx) 
    {
        int y = 0, col2 = 0;
        MenuDrawing.fillBackgroundColor(gfx, getTopBarHeight());

        paintTitle(gfx, null);

        // Content begins below the message box, and boxHeight is the rest of the screen.
        int boxY      = listener.getHeight();
        int framed    = 102 == 101 ? 1 : 0;
        int boxHeight = ScreenManager.getScreenHeight() - boxY;
        int boxMargin = lineHeight + rowSpacing;
        
        if (framed != 0) 
        {
            MenuDrawing.drawStyledBoxWidth(gfx, 0, boxY, ScreenManager.getScreenWidth(), boxHeight, MenuColors.getThemeColor(20), (byte) 1);
            // With a frame, the limit also loses one margin above and one margin below the inner
            // box.
            bottomLimit = ScreenManager.getScreenHeight() - (boxMargin << 1) - reservedHeight;
            MenuDrawing.drawStyledBoxWidth(gfx, boxMargin, boxY + boxMargin, ScreenManager.getScreenWidth() - (boxMargin << 1), boxHeight - (boxMargin << 1) - reservedHeight, getTopBarHeight(), (byte) 2);
        } 
        else 
        {
            // Without a frame, the data lines may run down to the strip of reservedHeight pixels
            // at the bottom, which is filled with theme color 20.
            bottomLimit = ScreenManager.getScreenHeight() - reservedHeight;
            gfx.setColor(MenuColors.getThemeColor(20));
            gfx.fillRect(0, ScreenManager.getScreenHeight() - reservedHeight, ScreenManager.getScreenWidth(), reservedHeight);
        }
 
        // Both the left column and the first row sit two margins in. With a margin width of 2 and
        // a border width of 1, boxMargin is 3 and col1 is 6.
        int col1 = boxMargin << 1;
        int rowY = boxY  + (boxMargin << 1);
        gfx.setColor(MenuColors.getThemeColor(2));
        contentWidth2 = ScreenManager.getScreenWidth()  - padding * 2;

        if (detailed) 
        {
            // Draw icon for the current weather
            Hashtable forecast = (Hashtable)data.get("current");
            int iconX, iconY;
            try 
            {
                // A missing or non-numeric index throws here, and the catch then falls back on the
                // whole sheet's size to place the temperature.
                final int index = Integer.parseInt((String)forecast.get("iconIndex"));
                final SpriteFrame iconFrame = new SpriteFrame(iconSheet, index);
                // The frame is painted half its width left of contentWidth2 and half its height
                // below rowY. iconY then moves to the frame's bottom and iconX to contentWidth2
                // minus the full width, for example 200 − 40 = 160 for a 40-pixel frame, marking
                // where the temperature area ends.
                iconX = contentWidth2 - (iconFrame.getFrameWidth() >> 1);
                iconY   = rowY + (iconFrame.getFrameHeight() >> 1);
                iconFrame.paint(gfx, iconX, iconY);
                iconY = rowY + iconFrame.getFrameHeight();
                iconX -= (iconFrame.getFrameWidth() >> 1);
            } 
            catch (Exception ex) 
            {
                Logger.getInstance().info("Exception displaying icon [idx=" + forecast.get("iconIndex") + "]:" + ex.toString());
                iconX = contentWidth2 - iconSheet.getWidth();
                iconY = rowY + iconSheet.getHeight();
            }

            // Draw the current temp
            unnamed.TextMetrics iconFont = ScreenManager.createBar(iconY - rowY, 1);
            gfx.setFont(iconFont);
            final StringBuffer val = new StringBuffer();
            val.append(WeatherFormat.formatTemperature((String)forecast.get("currTemp")));
            // The temperature is centered horizontally between col1 and the icon's left bound
            // (col1 6 and iconX 160 give 83) and vertically in the icon's band, using a font
            // derived from the icon height.
            int   col3 = col1 + ((iconX - col1) >> 1);
            int  row1 = rowY + ((iconY - rowY) >> 1) + (gfx.getFont().getHeight() >> 1);
            gfx.drawString(val.toString(), col3, row1, 33);

            // The text that follows starts below the icon band.
            rowY = iconY;

            // Draw the current description
            iconFont = ScreenManager.createBar(gap - (spacing << 1), 1);
            gfx.setFont(iconFont);

            String text;

            if ((text = (String)forecast.get("description")) != null && text.length() > 0) 
            {
                // drawTextLines wraps the description to contentWidth2 and returns the y after its
                // last line, so rowY advances by the wrapped height.
                rowY = MenuDrawing.drawTextLines(gfx, text, gfx.getFont(), contentWidth2, col1, rowY);
            }

            // Draw the other data lines

            // Find where to place the next line; check if not too close to the bottom
            unnamed.TextMetrics dataFont = ScreenManager.createBar(gap - (spacing << 1), 0);
            gfx.setFont(dataFont);
            int dataSpacing = dataFont.getHeight();
            // drawY estimates where four data lines would end.
            final int drawY = rowY + (dataSpacing << 2);

            // If the remainder bottomLimit − drawY is positive but smaller than half of gap, rowY
            // moves down by that remainder minus one; otherwise it moves by half of gap. For
            // example, with bottomLimit 300, drawY 290 and gap 40, the remainder 10 is under 20,
            // so rowY grows by 9; with drawY 320 the remainder is negative, so rowY grows by 20.
            if (bottomLimit - drawY < gap >> 1 && bottomLimit - drawY > 0) 
            {
                rowY += (bottomLimit - drawY) > 0 ? (bottomLimit - drawY) - 1 : 0 ;
            } 
            else 
            {
                rowY += gap >> 1 ;
            }

            // "Feels Like"
            if (rowY + dataSpacing < bottomLimit) 
            {
                if ((text = (String)forecast.get("comfort")) != null && text.length() > 0) 
                {
                    val.setLength(0);
                    val.append(Resources.translate("TXT_FEELS_LIKE_PREFIX")).append(' ').append(WeatherFormat.formatTemperature(text));

                    if (rowY + dataSpacing < bottomLimit) 
                    {
                        gfx.drawString(val.toString(), col1, rowY, 20);
                    }
                }

                rowY += dataSpacing;
            }

            // Wind
            if (rowY + dataSpacing < bottomLimit) 
            {
                val.setLength(0);
                val.append(Resources.translate("TXT_WIND_PREFIX")).append(' ');

                // A missing, empty or "0" wind speed is reported as calm, and the direction is
                // appended only alongside a nonzero speed.
                if ((text = (String)forecast.get("windSpeed")) != null && text.length() > 0 &&
                    !text.equals("0")) 
                {
                    val.append(WeatherFormat.formatWindSpeed(text));

                    if ((text = (String)forecast.get("windDir")) != null && text.length() > 0) 
                    {
                        val.append(' ').append(text);
                    }
                } 
                else 
                {
                    val.append(Resources.translate("TXT_WIND_CALM"));
                }


                if (rowY + dataSpacing < bottomLimit) 
                {
                    gfx.drawString(val.toString(), col1, rowY, 20);
                }

                rowY += dataSpacing;
            }

            // Relative humidity
            if (rowY + dataSpacing < bottomLimit) 
            {
                if ((text = (String)forecast.get("relHum")) != null && text.length() > 0) 
                {
                    val.setLength(0);
                    val.append(Resources.translate("TXT_HUMIDITY_PREFIX")).append(' ').append(text).append('%');

                    gfx.drawString(val.toString(), col1, rowY, 20);

                    rowY += dataSpacing;
                }
            }

            // Observation location, aligned right
            if ((text = (String)forecast.get("location")) != null && text.length() > 0) 
            {
                // The location line uses FontUtil.getFont(64, 2, 8) unless the current font's
                // leading already equals 8. dataSpacing keeps the earlier font's height for the
                // fit check.
                if (dataFont.getLeading() != 8) 
                {
                    // Get data font if not already gotten
                    dataFont = FontUtil.getFont(64, 2, 8);
                    gfx.setFont(dataFont);
                }

                if (rowY + dataSpacing < bottomLimit) 
                {
                    val.setLength(0);
                    val.append('(').append(text).append(')');

                    // The bracketed location is cut to one line of contentWidth2 and drawn against
                    // the right padding at bottomLimit itself, so its position does not depend on
                    // rowY.
                    String[] lines = TextWrapper.truncateLines(val.toString(), 1, contentWidth2, dataFont);
                    int      col4   = ScreenManager.getScreenWidth() - padding;
                    int      row2    = bottomLimit;

                    // The label is limited to a single line, so only the first string is drawn
                    gfx.drawString(lines[0], col4, row2, 40);
                }
            }

            // List items are painted only in detailed mode, after all the weather text.
            paintItems(gfx);
        } 
        else 
        {
            // Draw forecast data
            drawForecast(gfx, col1, boxY + (boxMargin << 1));
        }
    }
    
    
    /** Draws a single weather forecast. */
    private void drawForecast(Graphics2 gfx, int col, int row) 
    {
        String text       = null;
        StringBuffer val = null;

        // The layout runs top to bottom, each step advancing row: the day name, a 10-pixel gap,
        // two temperature lines, then the summary below whichever ends lower, the temperatures or
        // the icon.
        unnamed.TextMetrics fontGraphic = FontUtil.getFont(64, FontUtil.resolveStyle(1), 0);
        gfx.setFont(fontGraphic);

        // Draw day of the week
        text = WeatherFormat.formatDayOfWeek((String)data.get("dayOfWeek"), true);
        row += padding;
        gfx.drawString(text, contentWidth2 >> 1, row, 17);
        row += fontGraphic.getHeight() + 2;

        // The icon is placed level with the temperature block
        int iconRow = row;

        // The icon's top stays at iconRow, while the temperature lines start 10 pixels lower,
        // beside it.
        row += 10;

        // Draw temperature
        fontGraphic = ScreenManager.createBar(gap - (spacing << 1), 1);
        gfx.setFont(fontGraphic);

        // Separated into 2 lines
        val = new StringBuffer();
        val.append(Resources.translate("TXT_HIGH_PREFIX")).append(' ').append(WeatherFormat.formatTemperature((String)data.get("highTemp")));
        gfx.drawString(val.toString(), col, row, 20);

        val.delete(0, val.length());
        val.append(Resources.translate("TXT_LOW_PREFIX")).append(' ').append(WeatherFormat.formatTemperature((String)data.get("lowTemp")));
        row += fontGraphic.getHeight();
        gfx.drawString(val.toString(), col, row, 20);
        row += fontGraphic.getHeight();

        // Draw icon
        try 
        {
            final int index = Integer.parseInt((String)data.get("iconIndex"));
            final SpriteFrame iconFrame = new SpriteFrame(iconSheet, index);
            iconFrame.paint(gfx, contentWidth2 - (iconFrame.getFrameWidth() >> 1) - 4 - padding, iconRow + (iconFrame.getFrameHeight() >> 1));
            int iconBottom = iconRow + iconFrame.getFrameHeight();
            // With iconRow 50, a 48-pixel frame ends at 98. If the two 16-pixel temperature lines
            // ended at 92, row becomes 98, so the summary clears the icon. When the index fails to
            // parse, no icon is drawn and row keeps the temperature bottom.
            row = iconBottom > row ? iconBottom : row;
        } 
        catch (Exception ex) 
        {
            Logger.getInstance().info("Exception displaying icon [idx=" + data.get("iconIndex") + "]:" + ex.toString());
        }

        row += 2;

        // Draw summary
        fontGraphic = ScreenManager.createBar(gap - (spacing << 1), 0);
        gfx.setFont(fontGraphic);

        // A missing summary becomes a null entry, which the loop skips, drawing nothing.
        String[] lines = new String[] { (String)data.get("summary") };

        for (int i = 0, len = lines.length; i < len; ++i) 
        {
            if ((text = (String)lines[i]) != null) 
            {
                // drawTextLines wraps the summary to contentWidth2 and returns the next y.
                row = MenuDrawing.drawTextLines(gfx, text, fontGraphic, contentWidth2, col, row);
            }
        }
    }

}
