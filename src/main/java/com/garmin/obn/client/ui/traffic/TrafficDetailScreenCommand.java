package com.garmin.obn.client.ui.traffic;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PageDrawing;
import com.garmin.obn.client.menu.PagedListModel;
import com.garmin.obn.client.menu.TextLine;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationDetailCommand;
import com.garmin.obn.client.mapui.ViewMapCommand;
import com.garmin.obn.client.syspage.SystemPageFeatures;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.Place;
import unnamed.TextWrap;
import unnamed.TrafficIcons;

/**
 * Detail screen for one traffic incident: a wrapped header, the description with its icon, and a
 * severity line.
 */
public class TrafficDetailScreenCommand extends LocationDetailCommand implements PagedListModel
{
    /** Keeps track of the y-size needed for the detail screen.
     *  It does not count the title area. */
    private int textHeight;

    /** The incident to build detailed information for. */
    private Place incident;

    /**
     * Creates a detail screen for the given traffic incident.
     * 
     * @param place  the place that will be shown
     * @return ContainerPanel
     */
    protected final ContainerPanel buildDetailCommand(Place place)
    {
        // getItems reads this field, so it has to be set before the list asks for items.
        incident = place;

        ViewMapCommand map;
        map = new ViewMapCommand();
        map.setObject("locInfo", place);
        PagedListPanel list = new PagedListPanel(this, map);
        if (SystemPageFeatures.hasCommandSupport())
        {
            list.addListener(Page.BACK_COMMAND);
        }
        return list;
    }

    // -------------------------------------------------------------------------
    // PagedListModel Implementation
    // -------------------------------------------------------------------------

    /** {@inheritDoc} */
    public final int getCount()
    {
        // Returns the pixel height added up by the last getItems call, not a count of items. It is
        // 0 before the first call.
        return textHeight;
    }

    /** {@inheritDoc} */
    public final Vector getItems(int width)
    {
        textHeight = 0;
        int fontHeight = PageDrawing.getScreenUnitWidth() - 2 * PageDrawing.getInnerBorderWidth();
        GfxFont componentFont = PageManager.getFont(fontHeight, 0);
        GfxFont bannerFont = PageManager.getFont(fontHeight, 1);
        Vector items = new Vector();

        Vector textPieces = null;

        // First collect the location name
        StringBuffer header = new StringBuffer(incident.getAddressInfo().getDisplayText());

        // format the "at" for the header
        header.append(Resources.translate("TXT_DETAIL_AT"));

        // add the title (road name)
        header.append(incident.getName());
        textPieces = TextWrap.wrapText(header.toString(), bannerFont, width);

        int pieceCount = textPieces.size();

        for (int i = 0; i < pieceCount; i++)
        {
            items.addElement(new TextLine((String)textPieces.elementAt(i), bannerFont,
                    4));
            this.textHeight += bannerFont.getHeight();
        }

        // Now collect the incident description
        Hashtable props = incident.getSupplementalProps();

        // Get the icon index from the provided properties
        int iconIndex = -1;
        int maxIconSize = TrafficIcons.getIconSize();

        String str = null;
        str = (String)props.get("iconIndex");
        if (str != null)
        {
            try
            {
                iconIndex = Integer.parseInt(str);
            }
            catch (NumberFormatException e)
            {
                iconIndex = -1;
            }
        }

        // Set the width of the main description area
        int individualBufferWidth = width - maxIconSize - PageDrawing.getInnerBorderWidth();

        // In order to align prettily, write the description up to an offset from the left
        str = (String)props.get("description");
        boolean first = false;
        Vector lines = TextWrap.wrapText(str, componentFont, individualBufferWidth);

        pieceCount = lines.size();

        for (int i = 0; i < pieceCount; i++)
        {
            // This is true for every line but the last when there is more than one. Three lines
            // give true, true, false.
            first = ((pieceCount > 1) && (i < pieceCount - 1));

            str = (String)lines.elementAt(i);

            if (i == 0)
            {
                // Only the first line carries the icon. Later lines pass -1, but the item still
                // indents them by the icon width.
                TrafficListItem row = new TrafficListItem(iconIndex, str, false, first, componentFont);
                items.addElement(row);
                // getWidth returns the row height.
                textHeight += row.getHeight();
            }
            else
            {
                TrafficListItem row = new TrafficListItem(-1, str, false, first, componentFont);
                items.addElement(row);
                textHeight += row.getHeight();
            }
        }

        // Now complete the display by adding severity information
        str = (String)props.get("severity");
        // Integer.parseInt(null) also throws NumberFormatException, so a missing severity becomes
        // 0 as well.
        int sevIndex = 0;

        try
        {
            sevIndex = Integer.parseInt(str);
        }
        catch (NumberFormatException nfe)
        {
            // assume this is zero and move on
        }

        str = TrafficIcons.getSeverityKey(sevIndex);
        TrafficListItem item;

        // indicate severity
        textPieces = TextWrap.wrapText(str, componentFont, individualBufferWidth);
        pieceCount = textPieces.size();

        for (int i = 0; i < pieceCount; i++)
        {
            first = (pieceCount > 1) && (i < pieceCount - 1);

            str = (String)textPieces.elementAt(i);

            if (i == 0)
            {
                item = new TrafficListItem(sevIndex, str, true, first, componentFont);
                items.addElement(item);
                // getWidth returns the row height.
                textHeight += item.getHeight();
            }
            else
            {
                item = new TrafficListItem(-1, str, true, first, componentFont);
                items.addElement(item);
                textHeight += item.getHeight();
            }
        }

        return items;
    }
}
