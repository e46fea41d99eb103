/*
 * Builds the one-line list labels for fuel-price search results. It reads each Place's fuelInfo
 * table using the price and brand keys and the currency character that FuelPricesQueryCommand
 * exposes, while the item equal to moreItem is labelled with its display name instead.
 */
package com.garmin.obn.client.ui.fuelprices;

import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.locationui.IndexedCommand;
import com.garmin.obn.client.locationui.LocationListForm;
import com.garmin.obn.client.sys.SystemProperties;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.Place;

final class FuelPriceListModel extends LocationListForm
{
    public FuelPriceListModel(Vector items, String category, IndexedCommand moreCommand)
    {
        super(items, category, moreCommand);
    }

    public final String getLabel(int i, IntTriple iconCodes)
    {
        StringBuffer labelBuf = new StringBuffer();
        try
        {
            // Any exception in here, such as a missing fuelInfo table or a non-Place item, is
            // swallowed, and the label built so far, possibly empty, is returned.
            Place place = (Place)items.elementAt(i);

            if (place == moreItem)
            {
                iconCodes.setX(2);
                labelBuf.append(place.getDisplayName());
            }
            else
            {
                Hashtable supplementalProps = place.getSupplementalProps();
                if (supplementalProps != null)
                {
                    Hashtable fuelInfo = (Hashtable)supplementalProps.get("fuelInfo");
                    String priceStr = (String)fuelInfo.get(FuelPricesQueryCommand.getPriceKey());

                    String brand = (String)fuelInfo.get(FuelPricesQueryCommand.getBrandKey());
                    // An empty or absent brand falls back to the place's display name.
                    if ((brand == null) || (brand.length() <= 0))
                    {
                        brand = place.getDisplayName();
                    }

                    // This vendor shows no currency symbol in front of the price
                    if (!"Westbrook".equals(SystemProperties.getValue("Vendor-Name")))
                    {
                        labelBuf.append(FuelPricesQueryCommand.getCurrencyChar());
                    }

                    // Example: currency character "$", price "3.19" and no brand give "$3.19 "
                    // followed by the place's display name.
                    labelBuf.append(priceStr).append(' ').append(brand);
                }
            }
        }
        catch (Exception e)
        {
        }

        return(labelBuf.toString());
    }
}
