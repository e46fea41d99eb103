/*
 * Shows a single traffic incident as a list of pre-measured rows. wrapLocation stores the incident
 * and returns a list screen that uses this object as its model, plus a map command. buildRows
 * reads that stored incident, so it needs wrapLocation to run first. It wraps a bold header, the
 * description and the severity text into rows, adds up their heights in contentHeight, and
 * getContentHeight reports that total.
 */
package com.garmin.obn.client.ui.traffic;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.Display;
import com.garmin.obn.client.ui.ListModel2;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.TextLabel2;
import com.garmin.obn.client.locationui.LocationDetailCommand;
import com.garmin.obn.client.mapui.ViewMapCommand;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.Capabilities;
import unnamed.FavoriteData;
import unnamed.Font;
import unnamed.Strings;
import unnamed.TextUtil;
import unnamed.TrafficIcons;

/**
 * Screen that shows detailed traffic incident information.
 */
public class TrafficDetailScreenCommand extends LocationDetailCommand implements ListModel2
{
    /** The traffic item */
    private FavoriteData trafficItem;

    /** The content height */
    private int contentHeight;

    /**
     * Keeps the incident for buildRows and returns a screen that draws its rows from this model.
     */
    protected final Screen wrapLocation (FavoriteData selectedLocation)
    {
        trafficItem = selectedLocation;

        ViewMapCommand viewMap = new ViewMapCommand();
        // Unlike the incident list, which passes the whole array, only this one incident is handed
        // to the map.
        viewMap.setProperty("locInfo", selectedLocation);

        ListScreen listScreen = new ListScreen(this, viewMap);

        // The back command is added only on devices that have soft keys.
        if (Capabilities.hasSoftKeys())
        {
            listScreen.addCommand(BaseScreen.BACK_COMMAND);
        }
        return listScreen;
    }

    public final int getContentHeight ()
    {
        return contentHeight;
    }

    public final Vector buildRows (int width)
    {
        // Reset on every build so that repeated layouts do not accumulate height.
        contentHeight = 0;

        // Fonts are chosen for the display width minus padding on both sides, while the wrapping
        // below uses the width argument.
        int fontWidth = Display.getWidth() - (Display.getPadding() << 1);
        Font font = ScreenManager.getFont(fontWidth, 0);
        Font boldFont = ScreenManager.getFont(fontWidth, 1);
        Vector result = new Vector();

        // Header row
        StringBuffer location = new StringBuffer(trafficItem.getPlace().getName());
        location.append(Strings.getString("TXT_DETAIL_AT"));
        location.append(trafficItem.getStreet());
        // Each wrapped header line adds one bold font height to the total.
        Vector strings = TextUtil.wrap(location.toString(), boldFont, width);
        int n = strings.size();
        int i;
        for (i = 0; i < n; i++)
        {
            result.addElement(new TextLabel2((String) strings.elementAt(i), boldFont, 4));
            contentHeight += boldFont.getHeight();
        }

        // Stays -1, meaning no icon, when iconIndex is missing or not a number.
        int iconIndex = -1;
        int severity = 0;
        Hashtable props = trafficItem.getProperties();

        String iIndex = (String) props.get("iconIndex");
        if (iIndex != null)
        {
            try
            {
                iconIndex = Integer.parseInt(iIndex);
            }
            catch (NumberFormatException ex)
            {
            }
        }

        // Width left for the text beside the icon.
        int firstRowWidth = width - 40 - Display.getPadding();

        // Add description rows.
        String s = (String) props.get("description");
        Vector descriptions = TextUtil.wrap(s, font, firstRowWidth);
        n = descriptions.size();
        for (i = 0; i < n; i++)
        {
            // True on every line except the last; e.g. three lines give true, true, false, and a
            // single line gives false.
            boolean andMore = (n > 1) && (i < n - 1);

            String str = (String) descriptions.elementAt(i);

            if (i == 0)
            {
                // Only the first line carries the icon; later lines pass -1 so that no icon is
                // drawn.
                TrafficDetailRow row = new TrafficDetailRow(iconIndex, str, false, andMore, font);
                result.addElement(row);
                if (!andMore)
                {
                    contentHeight += row.getMeasuredSize();
                }
                else
                {
                    contentHeight += row.getMeasuredSize();
                }
            }
            else
            {
                TrafficDetailRow row = new TrafficDetailRow(-1, str, false, andMore, font);
                result.addElement(row);
                contentHeight += row.getMeasuredSize();
            }
        }

        // Add severity rows.
        String sev = (String) props.get("severity");
        // A missing or non-numeric severity makes parseInt throw NumberFormatException, and
        // severity becomes 0.
        try
        {
            severity = Integer.parseInt(sev);
        }
        catch (NumberFormatException ex)
        {
            severity = 0;
        }

        sev = TrafficIcons.getSeverityText(severity);
        Vector severities = TextUtil.wrap(sev, font, firstRowWidth);
        n = severities.size();
        for (i = 0; i < n; i++)
        {
            boolean andMore = (n > 1) && (i < n - 1);

            String str = (String) severities.elementAt(i);

            if (i == 0)
            {
                // The severity value doubles as the icon index, drawn with the severe icon style.
                TrafficDetailRow row = new TrafficDetailRow(severity, str, true, andMore, font);
                result.addElement(row);
                contentHeight += row.getMeasuredSize();
            }
            else
            {
                TrafficDetailRow row = new TrafficDetailRow(-1, str, true, andMore, font);
                result.addElement(row);
                contentHeight += row.getMeasuredSize();
            }
        }

        return result;
    }
}
