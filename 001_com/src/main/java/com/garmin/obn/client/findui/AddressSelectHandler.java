/*
 * Turns a region picked from the list into the region, state, country and address format of an
 * AddressQueryCommand, then returns to the address form. The handler only changes the command
 * through AddressQueryCommand's static accessors. The results screen's current command gets the
 * picked row index, and the screen's title becomes the row text. If the row keeps the command's
 * address format, one bar is popped. Otherwise the form is rebuilt: values typed so far carry over
 * as defaults, and the command is navigated to again.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.EditField;
import com.garmin.obn.client.ui.HashtableListModel;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.Widget;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.MenuDataBuilder;

final class AddressSelectHandler extends HashtableListModel {

    /**
     * The address query this handler updates; it is shared with the screens of the form that
     * opened the list.
     */
    private final AddressQueryCommand command;

    public AddressSelectHandler(AddressQueryCommand command, Vector sourceVector) {
        super(sourceVector, null);
        this.command = command;
    }

    /**
     * Always returns null, because all navigation is done here through ScreenManager rather than
     * by the returned command.
     */
    public final BaseCommand resolve(Widget widget) {
        ScrollList list = (ScrollList)widget;
        int index = list.getSelectedIndex();
        Hashtable data = (Hashtable) getItem(index);
        // Each row is expected to hold its own arguments table under MenuDataBuilder.argumentsKey;
        // the region, state, country and format code all come from it.
        Hashtable commandArgs = (Hashtable) data.get(MenuDataBuilder.argumentsKey);
        String regionCode = RegionUtil.getRegionCode(commandArgs);
        // A row with none of country, state or regionCode keeps the previous region and leaves the
        // saved last choice untouched.
        if (regionCode != null) {
            RegionUtil.saveLastState(regionCode);
            AddressQueryCommand.setRegionCode(command, regionCode);
        }
        AddressQueryCommand.setStateCode(command, (String)commandArgs.get("state"));
        AddressQueryCommand.setCountryCode(command, (String)commandArgs.get("country"));
        AddressQueryCommand.getResultsScreen(command).setTitle(getItemText(null, index, null));
        BaseCommand childCommand =
            (BaseCommand)AddressQueryCommand.getResultsScreen(command).getCurrentCommand();
        // Lets the list reopen with this row selected next time.
        childCommand.setProperty("selectedIndex", String.valueOf(index));

        int addrFormatCode = RegionUtil.getAddrFormatCode(commandArgs);
        // With the same format the form still fits, so popping the list bar is enough to go back
        // to it.
        if (addrFormatCode == AddressQueryCommand.getFormatCode(command)) {
            ScreenManager.popBar();
        } else {
            // Each value is read before the fields are cleared below, so read-only fields keep
            // what they show and other fields fall back to the command's stored default.
            String withHouseNumber = (AddressQueryCommand.getHouseNumberField(command) != null
                    && AddressQueryCommand.getHouseNumberField(command).isReadOnly()) ?
                    AddressQueryCommand.getHouseNumberField(command).toString() : AddressQueryCommand.getDefaultHouseNumber(command);
            String withStreet = (AddressQueryCommand.getStreetField(command) != null
                    && AddressQueryCommand.getStreetField(command).isReadOnly()) ?
                    AddressQueryCommand.getStreetField(command).toString() : AddressQueryCommand.getDefaultStreet(command);
            String withCity = (AddressQueryCommand.getCityField(command) != null
                    && AddressQueryCommand.getCityField(command).isReadOnly()) ?
                    AddressQueryCommand.getCityField(command).toString() : AddressQueryCommand.getDefaultCity(command);
            String withState = (AddressQueryCommand.getStateField(command) != null
                    && AddressQueryCommand.getStateField(command).isReadOnly()) ?
                    AddressQueryCommand.getStateField(command).toString() : AddressQueryCommand.getDefaultState(command);
            String withCountry = (AddressQueryCommand.getCountryField(command) != null
                    && AddressQueryCommand.getCountryField(command).isReadOnly()) ?
                    AddressQueryCommand.getCountryField(command).toString() : AddressQueryCommand.getDefaultCountry(command);
            // Two pops remove both the list and the old form, whose field layout belongs to the
            // old format.
            ScreenManager.popBar();
            ScreenManager.popBar();

            // Setting the format and clearing the fields before navigate makes the command build
            // fresh fields for the new format, seeded from the defaults kept above.
            AddressQueryCommand.setFormatCode(command, addrFormatCode);
            AddressQueryCommand.setHouseNumberField(command, (EditField) null);
            AddressQueryCommand.setStreetField(command, (EditField) null);
            AddressQueryCommand.setCityField(command, (EditField) null);
            AddressQueryCommand.setStateField(command, (EditField) null);
            AddressQueryCommand.setCountryField(command, (EditField) null);
            AddressQueryCommand.setDefaultHouseNumber(command, withHouseNumber);
            AddressQueryCommand.setDefaultStreet(command, withStreet);
            AddressQueryCommand.setDefaultCity(command, withCity);
            AddressQueryCommand.setDefaultState(command, withState);
            AddressQueryCommand.setDefaultCountry(command, withCountry);
            AddressQueryCommand.setPendingIndex(command, 0);
            ScreenManager.getNavigator().navigate(command);
        }

        return null;
    }
}
