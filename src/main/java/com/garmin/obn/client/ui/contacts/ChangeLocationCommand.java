package com.garmin.obn.client.ui.contacts;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;

import java.util.Hashtable;

import unnamed.Place;

/**
 * Page that does the work of changing the location of a saved contact to another address.
 */
public class ChangeLocationCommand extends Page {

    /**
     * Creates the screen for change location using the address lookup.
     *
     * @return the screen for change location
     */
    public final ContainerPanel createScreen() {
        // Extract the supplemental information: the contact data and the
        // address index to change.
        Place place = (Place) getObject("locInfo");
        Hashtable supplemental = place.getSupplementalProps();

        // "addrIndex" must hold an Integer. The cast and the unboxing fail if it is missing or has
        // another type.
        Integer layerIndexInt = ((Integer) supplemental.get("addrIndex"));
        int layerIndex = layerIndexInt.intValue();

        ContactFieldValues contact = (ContactFieldValues) supplemental.get("contact");
        
        // Create address lookup and pass in specialized constructor
        return AddressLookupCommand.createForContact(contact,
                                                     layerIndex).createScreen();
    }
}
