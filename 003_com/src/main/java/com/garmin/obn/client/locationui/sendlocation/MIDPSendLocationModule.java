package com.garmin.obn.client.locationui.sendlocation;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.ui.contacts.ContactFieldValues;

public final class MIDPSendLocationModule extends SendLocationModule {

  /**
   * A contact with no phone numbers gets a message and one with a single number is sent at once,
   * returning null. Several numbers give a pick list, and anything that is not ContactFieldValues
   * gets "Invalid Contact".
   */
  public final ContainerPanel createContactScreen(Object paramObject, ContactSendListener paramContactSendListener)  {
     ContainerPanel  localObject3= null;
     int i2 ;

     ContactFieldValues localObject2 = null;
     if(paramObject instanceof ContactFieldValues)   {
        localObject2 = (ContactFieldValues)paramObject;
     }

     if((localObject2 != null) && ((i2 = localObject2.countEntries())<=0))  {
        String the_string=null;
        the_string=null;
        the_string="There are no phone numbers for this contact.";
        localObject3= new PagedListPanel(the_string,Page.BACK_COMMAND);
     }
     else if(localObject2 != null)  {
        if ((i2 = localObject2.countEntries())==1) paramContactSendListener.sendAddress(localObject2.getEntryValue(0));
        else localObject3= new GridMenuPage(new ContactsListAdapter(localObject2, paramContactSendListener), true, true, null);
     }

     else   {
        String the_string=null;
        the_string=null;
        the_string="Invalid Contact";
        localObject3= new PagedListPanel(the_string,Page.BACK_COMMAND);
     }
     return localObject3;
  }
}
