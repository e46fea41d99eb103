package com.garmin.obn.client.ui.fuelprices;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.locationui.LocationCommands;
import com.garmin.obn.client.rms.Preferences;
import com.garmin.obn.client.subscription.SubscriptionCommand;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.MenuItemLoader;
import unnamed.Place;

/**
 * Shows the fuel type menu with the last searched type preselected. Loading this class also
 * registers the fuel-price detail command.
 */
public class FuelSelectionCommand extends SubscriptionCommand
{
    static
    {
        LocationCommands.registerCommand(Place.FUEL_PRICE,
            "com.garmin.obn.client.ui.fuelprices.FuelPricesDetailCommand");
    }

    public FuelSelectionCommand()
    {
        super(4,
              MenuItem.FLAG_EMPTY);
    }

    /***
    Builds the fuel type menu with the last chosen type preselected.
    ***/
    protected final ContainerPanel createSubscribedCommand()
    {
        // Setup title
        LabelItem title = null;

        Vector items = MenuItemLoader.buildMenuItems(FuelMenuKeys.menuKey);

        ContainerPanel current = PageManager.getCurrentPage();
        boolean currentSelectable = false;

        // Selectability and the overlay title carry over only from a GridMenuPage.
        if (current instanceof GridMenuPage)
        {
            currentSelectable = ((GridMenuPage)current).getSelectable();

            if (currentSelectable)
            {
                // get overlay title if any
                title = ((GridMenuPage)current).getOverlay();
            }
        }

        Hashtable arguments = null;
        boolean useRoute = (getProperty("useRoute") != null);

        // Initialize hashtable for the commands to get route information
        if (useRoute)
        {
            // FuelPricesQueryCommand checks only that "useRoute" is present, not its value.
            arguments = new Hashtable();
            arguments.put("useRoute", "true");
        }

        GridMenuPage menuPage = new GridMenuPage(items, true, false,
                                                    title, arguments);
        menuPage.setSelectable(currentSelectable);

        // Figure out which item is the last-selected one and set an
        // initial selection there.
        int lastSelection = Preferences.readInt(
                               "LastFuelSelection", 0);        
        // Compared as text against the items' "type" argument. For example, saved 4 matches "4"
        // but not "04".
        String lastSelectionString = String.valueOf(lastSelection);
        int initialSelection = 0;
        // Find the item in the list of items that has this selection
        int numItems = items.size();

        for (int i = 0; i < numItems; i++)
        {
            Hashtable item = (Hashtable)items.elementAt(i);
            Hashtable cmdArgs = (Hashtable)item.get("commandArguments");
            
            if (cmdArgs != null)
            {
                String type = (String)cmdArgs.get("type");

                if (type != null)
                {
                    // if this item has a type that is the same as
                    // we're looking for, set the initial selection here.
                    if (type.equals(lastSelectionString))
                    {
                        initialSelection = i;
                        break;
                    }
                }
            }
        }

        menuPage.setSelectedIndex(initialSelection);
        // The page always ends up selectable, whatever the current page was.
        menuPage.setSelectable(true);

        return menuPage;
    }
}
