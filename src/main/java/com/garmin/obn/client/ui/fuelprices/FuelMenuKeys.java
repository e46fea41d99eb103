package com.garmin.obn.client.ui.fuelprices;

/***
Menu resource key for the fuel type selection menu.
***/
public final class FuelMenuKeys
{
    /**
     * FuelSelectionCommand passes this to MenuItemLoader to build the fuel type menu.
     */
    public static String menuKey    = "menu.fuel_types";
}
