/*
 * Presents one contact's phone entries as list rows. The row count is the contact's entry count,
 * each label is the entry type and each name is the entry value. Descriptions are empty, and items
 * and views are null. Choosing a row sends that entry's value through the listener and opens no
 * page.
 */
package com.garmin.obn.client.locationui.sendlocation;

import com.garmin.obn.client.menu.CachedScrollList;
import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.LabelSource;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.ui.contacts.ContactFieldValues;

final class ContactsListAdapter implements LabelSource
{
  private ContactFieldValues contact;
  private ContactSendListener listener;

  public ContactsListAdapter(ContactFieldValues contact, ContactSendListener listener)  {
    this.contact = contact;
    this.listener = listener;
  }

  public final String getDescription(int i)   {
     return "";
  }

  public final String getName(int i)
  {
    return this.contact.getEntryValue(i);
  }

  public final Object getItem(int i)
  {
    return null;
  }

  public final String getLabel(int i, IntTriple rank)
  {
    return this.contact.getEntryType(i);
  }

  public final Object createView(ScrollList list, int rowHeight, int color, int style)
  {
	  return null;
  }



  public final int getRowCount(ScrollList list)
  {
    return this.contact.countEntries();
  }

  public final Page getCommand(Component subject)
  {
    // The subject must be a CachedScrollList. Any other component type causes a
    // ClassCastException.
    int index=((CachedScrollList)subject).getSelectedIndex();

    String number=this.contact.getEntryValue(index);
    this.listener.sendAddress(number);
    // Returning null leaves navigation to the progress popup that sendAddress shows.
    return null;
  }
}
