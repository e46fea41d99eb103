/*
 * Picks the phone number to send to from a chosen contact. A non-contact value gets an "Invalid
 * Contact" panel, and a contact with no entries gets a no-numbers panel. A single entry is sent at
 * once and null returned. Several entries give a grid menu backed by ContactsListAdapter.
 */
package com.garmin.obn.client.locationui.sendlocation;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.ui.contacts.ContactFieldValues;

public final class MIDPSendLocationModule extends SendLocationModule {

  public final ContainerPanel createContactScreen(Object value, ContactSendListener listener)  {
     ContainerPanel  screen= null;
     int count ;

     ContactFieldValues contact = null;
     if(value instanceof ContactFieldValues)   {
        contact = (ContactFieldValues)value;
     }

     if((contact != null) && ((count = contact.countEntries())<=0))  {
        screen= new PagedListPanel("There are no phone numbers for this contact.",Page.BACK_COMMAND);
     }
     else if(contact != null)  {
        // With exactly one number nothing needs choosing, so the returned null screen leaves
        // ContactSendListener with nothing to push.
        if ((count = contact.countEntries())==1) listener.sendAddress(contact.getEntryValue(0));
        else screen= new GridMenuPage(new ContactsListAdapter(contact, listener), true, true, null);
     }

     else   {
        screen= new PagedListPanel("Invalid Contact",Page.BACK_COMMAND);
     }
     return screen;
  }
}
