/*
 * Builds the detail screen for one fuel-price Place as a LocationDetailForm holding a Vector of
 * text lines. The lines come from the place's supplemental props: the fuelInfo table, and the
 * numeric "type" code that FuelPricesQueryCommand stores there, which fuelTypeName turns into
 * translated text.
 */
package com.garmin.obn.client.ui.fuelprices;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationCommandNames;
import com.garmin.obn.client.locationui.LocationDetailCommand;
import com.garmin.obn.client.locationui.LocationDetailForm;
import com.garmin.obn.client.sys.SystemProperties;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.Place;

public class FuelPricesDetailCommand extends LocationDetailCommand
{
    public FuelPricesDetailCommand()
    {
        properties.put("locInfo", "Location");
    }

    /**
     * Without supplemental props or a fuelInfo table the form holds only the display name.
     * Otherwise the lines follow in order: name, brand if present, type and price, valid date if
     * present, a newline spacer, address, street name and phone.
     */
    protected final ContainerPanel buildDetailCommand(Place place)
    {
        Vector items = new Vector();
        StringBuffer sb = new StringBuffer();
        items.addElement(place.getDisplayName());
        Hashtable props = place.getSupplementalProps();
        if (props != null)
        {
            Hashtable fuelInfo = (Hashtable)props.get("fuelInfo");
            if (fuelInfo != null)
            {
                String brand = (String)fuelInfo.get("brand");
                if (brand != null)
                {
                    items.addElement(brand);
                }

                // Example: type "4" and price "3.19" give the line "<translated diesel text>:
                // $3.19" with the translated currency character, or "<translated diesel text>:
                // 3.19" for the vendor that shows no currency symbol.
                sb.append(fuelTypeName((String)place.getSupplementalProps().get("type"))).append(": ");

                // This vendor shows no currency symbol in front of the price
                if (!"Westbrook".equals(SystemProperties.getValue("Vendor-Name")))
                {
                    sb.append(Resources.translate("TXT_CURRENCY_CHAR"));
                }
                sb.append((String)fuelInfo.get("price"));

                items.addElement(sb.toString());

                String validDate = (String)fuelInfo.get("validDate");
                if (validDate != null)
                {
                    items.addElement(validDate);
                }

                items.addElement("\n");
                items.addElement(new StringBuffer(place.getAddress()).toString());
                items.addElement(new StringBuffer(place.getStreetName()).toString());
                items.addElement(new StringBuffer(place.getFormattedPhone()).toString());
            }
        }
        return new LocationDetailForm(place, LocationCommandNames.locationDetailMenu, items);
    }

    /**
     * Maps codes 1 to 6 to translated fuel names. Any other number, a null code or a non-numeric
     * string (parseInt throws, caught below) yields an empty string, so the line then starts with
     * ": ".
     */
    private static String fuelTypeName(String code)
    {
        String fuelType = null;
        int fuelCode = -1;

        try
        {
            fuelCode = Integer.parseInt(code);

            switch(fuelCode)
            {
                case 1:
                    fuelType = Resources.translate("TXT_FUEL_REGULAR");
                    break;
                case 2:
                    fuelType = Resources.translate("TXT_FUEL_MID_GRADE");
                    break;
                case 3:
                    fuelType = Resources.translate("TXT_FUEL_PREMIUM");
                    break;
                case 4:
                    fuelType = Resources.translate("TXT_FUEL_DIESEL");
                    break;
                case 5:
                    fuelType = Resources.translate("TXT_FUEL_LIQUEFIED_PETROLEUM_GAS");
                    break;
                case 6:
                    fuelType = Resources.translate("TXT_FUEL_E10");
                    break;
                default:
                    fuelType = "";
                    break;
            }
        }
        catch (Exception e)
        {
            fuelType = "";
        }

        return fuelType;
    }
}
