package com.garmin.obn.client.locationui;

import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.PageDrawing;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ThemePalette;
import com.garmin.obn.client.device.DeviceManager;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.sys.SystemProperties;

import java.util.Hashtable;

import unnamed.TextWrap;
import unnamed.Place;
import javax.microedition.lcdui.Graphics;

/**
 * <p>Supplies the default overlay component for location pages. It renders
 * Place objects, attribute tables and Strings as a single header line near
 * the top of a screen.</p>
 *
 */

public final class LocationHeader extends LabelItem {
    /**
     * Paint the header. If ref is a String, it is drawn as is. If ref is a
     * Place or a Hashtable with "dlat" and "dlon" entries, a text relative to
     * the current location label is built from its coordinates.
     *
     * @param gfx an MidpGfx instance to provide access to the underlying
     *        GraphicsPanel's rendering surfaces
     * @param ref a Place, Hashtable or String
     */
    public final void paint(MidpGfx gfx, Object ref) {
        String text = null;
        // The caller's clip is saved here and restored before the normal return at the end.
        int cx = gfx.getClipX();
        int cy = gfx.getClipY();
        int cw = gfx.getClipWidth();
        int ch = gfx.getClipHeight();
        int stubX = 0;
        int stubY = 0;
        int logicalWidth = PageDrawing.getScreenUnitWidth();

        // Clip to the header band: full screen width, one screen unit tall, from the top-left
        // corner.
        gfx.setClip(stubX, stubY, PageManager.getScreenWidth(), logicalWidth);

        // Fill the background, draw shadow and highlight lines.
        gfx.setColor(ThemePalette.colorAt(40));
        // The fill leaves the bottom two rows for the shadow and highlight lines. With a unit of
        // 20, rows 0-17 are filled, row 18 is shadow and row 19 is highlight.
        gfx.fillRect(stubX, stubY, PageManager.getScreenWidth(), logicalWidth - 2);

        gfx.setColor(ThemePalette.colorAt(41));
        gfx.drawLine(stubX, (stubY + logicalWidth) - 2, PageManager.getScreenWidth(),
                     (stubY + logicalWidth) - 2);
        gfx.setColor(ThemePalette.colorAt(42));
        gfx.drawLine(stubX, (stubY + logicalWidth) - 1, PageManager.getScreenWidth(),
                     (stubY + logicalWidth) - 1);

        gfx.setColor(ThemePalette.colorAt(43));

        if (ref instanceof String) {
            text = (String) ref;
        } else {
            String lat;
            String lon;

            if (ref instanceof Place) {
                Place place;

                place = (Place) ref;
                lat = place.getLat();
                lon = place.getLon();
            } else if (ref instanceof Hashtable) {
                Hashtable attributes;

                attributes = (Hashtable) ref;
                lat = (String) attributes.get("dlat");
                lon = (String) attributes.get("dlon");
            } else {
                // Any other ref type draws only the empty band.
                gfx.setClip(cx, cy, cw, ch);
                return;
            }

            Distance distance;
            long meters;
            String distanceText;
            boolean cardinalMode;
            String cardinalDirection;
            StringBuffer buf;

            distance = LocationManager.distanceTo(lat, lon);
            meters = distance.getMeters();
            distanceText = distance.format();
            // Cardinal mode is on when the property is missing, and otherwise only when it equals
            // "true" in any letter case.
            cardinalMode =
                    SystemProperties.getValueOrDefault("Use-Cardinal-Directions",
                                                       "true").equalsIgnoreCase("true");
            cardinalDirection = LocationManager.formatLocation(lat, lon, false);
            buf = new StringBuffer();

            String patternName = LocationManager.getLocationLabel();

            // For the current location, the label and distance come first. The direction is
            // added only in cardinal mode and only when meters is at least 300.
            if (patternName.equals(Resources.translate("TXT_CURRENT_LOCATION"))) {
                buf.append(Resources.translate("TXT_DISTANCE"));
                buf.append(distanceText);

                if ((cardinalMode != false) &&(meters >= 0x12cL)) { // 300
                    buf.append(" ");
                    buf.append(cardinalDirection);
                }
            } else {
                buf.append(distanceText);

                if (cardinalMode != false) {
                    buf.append(" ");
                }

                // For other labels, the direction threshold is the device timeout instead of 300.
                if (meters >= DeviceManager.getInstance().getTimeout()) {
                    if (cardinalMode != false) {
                        buf.append(cardinalDirection);
                        buf.append(" ");
                        buf.append(Resources.translate("TXT_OF"));
                    } else {
                        buf.append(" ");
                        buf.append(Resources.translate("TXT_FROM"));
                    }
                } else {
                    if (cardinalMode == false) {
                        buf.append(" ");
                    }
                    buf.append(Resources.translate("TXT_FROM"));
                }

                buf.append(" ");
                buf.append(patternName);
            }

            text = buf.toString();
        }

        if (text != null) {
            GfxFont prevFont;
            GfxFont font;
            int y;
            int maxWidth;
            int width;

            prevFont = gfx.getFont();
            font = PageManager.getFont(PageDrawing.getMenuWidth(), 1);
            // Leaves the menu margin on both sides. A 240-wide screen with an 8 margin gives 224.
            maxWidth = PageManager.getScreenWidth() - (PageDrawing.getMenuMargin() << 1);
            width = font.stringWidth(text);

            if (width > maxWidth) {
                text = TextWrap.truncateWithEllipsis(text, maxWidth, font);
            }

            stubX = PageDrawing.getMenuMargin();
            // Centres the text vertically in the whole band. A unit of 20 and a font height of 12
            // give y = 10 - 6 = 4.
            y = (stubY + (logicalWidth >> 1)) - (font.getHeight() >> 1);
            gfx.setFont(font);
            gfx.drawString(text, stubX, y, Graphics.TOP | Graphics.LEFT);
            // Restores the previous font so later painting is unaffected.
            gfx.setFont(prevFont);
        }

        gfx.setClip(cx, cy, cw, ch);
    }

    public final boolean isFocusable() {
        return false;
    }
}
