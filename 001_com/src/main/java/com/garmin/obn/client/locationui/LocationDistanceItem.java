/*
 * Draws a one-line, non-selectable banner that states how far a target is from the point distances
 * are measured from. When the data is a Hashtable with "dlat", "dlon" and an optional "dist", it
 * takes the distance and compass direction from CurrentLocation and builds the text from
 * translated pieces. When the data is a String, it draws that text as is. The label is cut to one
 * line that fits the screen width.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.MenuColors;
import com.garmin.obn.client.ui.MenuDrawing;
import com.garmin.obn.client.ui.MessageBox;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.sys.AppConfig;

import java.util.Hashtable;

import unnamed.DeviceInfo;
import unnamed.Graphics2;
import unnamed.Resources;
import unnamed.TextMetrics;
import unnamed.TextWrapper;

public final class LocationDistanceItem extends MessageBox {

    /**
     * Space kept above and below the text; e.g. a height of 40 gives 2 + 4 = 6, so the text font
     * is built for 40 - 12 = 28 pixels.
     */
    private int lineSpacing = 2 + (getHeight()/10);

    public final boolean isSelectable() {
        return false;
    }

    public final void paint(Graphics2 graphics, Object data) {
        int y = 0;
        int height = getHeight();
        int labelColor;

        if (102 == 102)
        {
            // Fills the background, draws two separator lines along the bottom edge and sets the
            // text color, all from theme colors.
            graphics.setColor(MenuColors.getThemeColor(39));
            graphics.fillRect(0, y, ScreenManager.getScreenWidth(), height - 2);
            graphics.setColor(MenuColors.getThemeColor(40));
            graphics.drawLine(0, y + height - 2, ScreenManager.getScreenWidth(), y + height - 2);
            graphics.setColor(MenuColors.getThemeColor(41));
            graphics.drawLine(0, y + height - 1, ScreenManager.getScreenWidth(), y + height - 1);
            y = 4;
            labelColor = MenuColors.getThemeColor(42);
        }
        else
        {
            // draw edge
            MenuDrawing.drawStyledBox(graphics, 0, 0, ScreenManager.getScreenWidth(), height, (byte) 1);
            // draw fill
            MenuDrawing.drawStyledBox(graphics, 2, 2, ScreenManager.getScreenWidth()-4, (height-4), (byte) 2);
            y = 4;
            labelColor = MenuColors.getThemeColor(8);
        }
        graphics.setColor(labelColor);
        String label = null;

        String dist = "";
        String dlat, dlon;
        if (data instanceof Hashtable) { //label is a hashtable of nvpairs
            Hashtable table = (Hashtable) data;
            String givenDist = (String) table.get("dist");
            long actualDist = 0;
            dlat = (String) table.get("dlat");
            dlon = (String) table.get("dlon");
            // Distance is computed from the current or override position for the threshold checks;
            // its text is shown only when "dist" is absent or empty.
            TimestampHolder results = CurrentLocation.toCoordinate(dlat, dlon);
            actualDist = results.getValue();
            if (givenDist == null || givenDist.equals("")) {
                dist = results.format();
            } else {
                dist = givenDist;
            }

            StringBuffer sb = new StringBuffer();
            String origin = CurrentLocation.getCurrentLabel();

            // display "current location" always with direction of current location
            String cardinals = AppConfig.getPropertyOrDefault("Use-Cardinal-Directions", "true");
            // Any setting value other than "true", ignoring case, turns compass directions off.
            boolean useCardinal = cardinals.equalsIgnoreCase("true");

            String curLocDir = CurrentLocation.formatDirectionTo(dlat, dlon, false);
            // There are two layouts. For the current-location origin, the text is the TXT_DISTANCE
            // text and the distance, with the direction added only when the computed distance is
            // at least 300. Otherwise the text names the origin. With directions on and the
            // distance at or above the DeviceInfo threshold, it is dist, space, direction, space,
            // TXT_OF text, space, origin; below the threshold it is dist, space, TXT_FROM text,
            // space, origin.
            if (origin.equals(Resources.translate("TXT_CURRENT_LOCATION"))) {
                sb.append(Resources.translate("TXT_DISTANCE"));
                sb.append(dist);
                if (useCardinal && actualDist >= 300) {
                    sb.append(" ");
                    sb.append(curLocDir);
                }
            } else {

                // append the distance to location or destination name
                sb.append(dist);

                if (useCardinal) {
                    sb.append(" "); // space between distance and cardinal dir wanted
                }

                if (actualDist >= ((DeviceInfo.getInstance()).getTimeout())) {
                    if (useCardinal) {
                        sb.append(curLocDir);
                        sb.append(" ");
                        sb.append(Resources.translate("TXT_OF"));
                    } else {
                        sb.append(" ");
                        sb.append(Resources.translate("TXT_FROM"));
                    }

                } else {
                    // Without compass directions both branches give dist, space, TXT_FROM text,
                    // space, origin, because the space is added here instead of above.
                    if (!useCardinal) {
                        sb.append(" ");
                    }
                    sb.append(Resources.translate("TXT_FROM"));
                }
                sb.append(" ").append(origin);
            }

            label = sb.toString();
        } else if (data instanceof String) {
            label = (String)data;
        }

        if (label != null) {
            // The font is sized to the item height minus the spacing on both sides. One line is
            // kept, cut to the screen width less 5 pixels on the left and 4 on the right, and
            // drawn at x 5.
            TextMetrics font = ScreenManager.createBar(height-(lineSpacing<<1), 1);
            y = 4; // since we are only drawing 1 line this is not really necessary
            String[] lines = TextWrapper.truncateLines(label, 1, ScreenManager.getScreenWidth()-5-4, font);

            for (int ii=0; ii < lines.length; ii++) {
                if (lines[ii] != null){
                    graphics.drawText(lines[ii], font, 5, y);
                    y += font.getHeight();
                }
            }
        }
    }
}
