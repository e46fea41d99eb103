package com.garmin.obn.client.ui.contacts;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.Page;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.PhoneCallCommand;
import unnamed.Place;

/**
 * The page that lists the phone entries of a contact for calling.
 */
public class CallMenuCommand extends Page {

    /**
     * Creates the screen used for call menu grid page - the entries of the
     * contact are placed in the menu for calling.
     *
     * @return the grid menu page with the call options
     */
    public final ContainerPanel createScreen() {
        // This expects a Place under "locInfo" whose supplemental properties hold the contact
        // under "contact". Neither value is checked for null.
        Place place = (Place) getObject("locInfo");
        Hashtable supplemental = place.getSupplementalProps();
        
        // Get the contact information that was selected last 
        ContactFieldValues contact = (ContactFieldValues) supplemental.get("contact");
        int entries = contact.countEntries();

        Vector callEntries = new Vector(entries);
        StringBuffer label = new StringBuffer();

        // For each of the entries, add them to a command entry that calls 
        // that phone number
        for (int i = 0; i < entries; i++) {
            label.append(contact.getEntryType(i));
            label.append(": ");
            
            String phoneNum = contact.getEntryValue(i);
            label.append(phoneNum);

            callEntries.addElement(PhoneCallCommand.buildParams(phoneNum, 
                                                                label.toString()));
                                                                
            // The buffer is reused across entries, so it must be cleared to keep each label to one
            // entry, such as "type: number".
            label.setLength(0);
        }

        return new GridMenuPage(callEntries, null, null);        
    }    
}
