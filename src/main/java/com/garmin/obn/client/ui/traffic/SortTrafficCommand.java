package com.garmin.obn.client.ui.traffic;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationHeader;
import com.garmin.obn.client.mapui.ViewMapCommand;

import java.util.Vector;

import unnamed.Place;

/**
 * Tail command on the traffic list page that switches the list between distance order (the order
 * the results arrived in) and impact order, then rebuilds the page. Its label always names the
 * mode the next press switches to.
 */
public class SortTrafficCommand extends TrafficCommand
{
    /** Sort mode and label ID for sorting by distance. */
    private static final int LSORT_BY_DISTANCE = 0;

    /** Sort mode and label ID for sorting by impact. */
    private static final int LSORT_BY_IMPACT = 1;

    /** Impact class of incidents with low impact. */
    private static final int LLOW = 0;

    /** Impact class of incidents with medium impact. */
    private static final int LMIDLOW = 1;

    /** Used to keep track of the last sort mode selected. */
    private int sortMode;

    /** The incidents returned and to be sorted on the list screen. */
    private Place[] items;

    /** Incidents of high impact, filled when sorting by impact. */
    private Vector highImpactItems;

    /** Incidents of medium impact, filled when sorting by impact. */
    private Vector mediumImpactItems;

    /** Incidents of low impact, filled when sorting by impact. */
    private Vector lowImpactItems;

    /**
     * Creates a new SortTrafficCommand.
     *
     * @param  location  the location where the traffic info is being got
     * @param  items     this will be the list of locations to be sorted
     */
    protected SortTrafficCommand(Place location, Place[] items)
    {
        super(location);
        // The starting mode is distance, so the label offers impact.
        setLabel(LSORT_BY_IMPACT);
        this.items = items;
        sortMode = LSORT_BY_DISTANCE;
        highImpactItems = new Vector();
        mediumImpactItems = new Vector();
        lowImpactItems = new Vector();
    }

    /**
     * Sets the label of the widget to either show the sort by impact or distance
     * string, depending on the command.
     *
     * @param  command  one of the LSORT_ label IDs
     */
    private void setLabel(int command)
    {
        String label = null;

        switch (command)
        {
            case LSORT_BY_IMPACT:
                label = Resources.translate("TXT_TRAFFIC_SORT_BY_IMPACT");
                break;

            case LSORT_BY_DISTANCE:
                label = Resources.translate("TXT_TRAFFIC_SORT_BY_DISTANCE");
                break;

            default:
                label = "ERROR";
        }

        super.setLabel(label);
    }

    /** {@inheritDoc} */
    public final ContainerPanel createSubscribedCommand()
    {
        if (sortMode == LSORT_BY_IMPACT)
        {
            // Set the sort mode to distance
            sortMode = LSORT_BY_DISTANCE;
            setLabel(LSORT_BY_IMPACT);
        }
        else
        {
            // Set the sort mode to impact
            sortMode = LSORT_BY_IMPACT;
            setLabel(LSORT_BY_DISTANCE);

            // Clear the current sets of place lists, so that they may be repopulated
            lowImpactItems.removeAllElements();
            mediumImpactItems.removeAllElements();
            highImpactItems.removeAllElements();

            Place current = null;
            int impact;

            for (int i = 0; i < items.length; i++)
            {
                current = items[i];

                // Stratify the impact based on the icon index modulo 4
                // 0 = low, 1 = medium, anything else = high
                impact = current.getIcon().getType() % 4;

                if (impact == LLOW)
                {
                    lowImpactItems.addElement(current);
                }
                else if (impact == LMIDLOW)
                {
                    mediumImpactItems.addElement(current);
                }
                else
                {
                    highImpactItems.addElement(current);
                }
            }
        }

        // As far as the final list structure goes, set up and supply a page again
        PageManager.popPage();
        // The current list page has just been popped, so this rebuilt page takes its place instead
        // of adding another level.
        ContainerPanel px = new GridMenuPage(this, true, true, new LocationHeader());

        // Add back all the same features of the previous page.
        px.setTitle("menu.traffic");
        ViewMapCommand map = new ViewMapCommand();
        map.setObject("locInfo", items);
        px.addListener(map);
        // This same instance is added, so sortMode and the buckets carry over to the next press.
        px.addListener(this);

        PageManager.getNavApp().showScreen(px);
        // The page is stacked directly above, so nothing is returned.
        return null;
    }

    // -------------------------------------------------------------------------
    // LabelSource implementation
    // -------------------------------------------------------------------------

    /** {@inheritDoc} */
    public final int getRowCount(ScrollList list)
    {
        // Return the total number of items in the master list
        return items.length;
    }

    /** {@inheritDoc} */
    public final Object getItem(int i)
    {
        switch (sortMode)
        {
            case LSORT_BY_DISTANCE:
                // This is the default sort so return the item in the list by index
                return items[i];

            case LSORT_BY_IMPACT:
                // Impact order is high, then medium, then low. With 2 high and 3 medium items, i =
                // 4 gives medium element 2 and i = 5 gives low element 0.
                if (i < highImpactItems.size())
                {
                    return highImpactItems.elementAt(i);
                }
                else if (i < highImpactItems.size() + mediumImpactItems.size())
                {
                    return mediumImpactItems.elementAt(i - highImpactItems.size());
                }
                else
                {
                    return lowImpactItems.elementAt(i - (highImpactItems.size() + mediumImpactItems.size()));
                }

            default:
                return null;
        }
    }
}
