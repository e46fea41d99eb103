package com.garmin.obn.client.locationui.sendlocation;

import com.garmin.obn.client.menu.CachedScrollList;
import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.LabelSource;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.ui.contacts.ContactFieldValues;

/**
 * Lists one contact's phone numbers: the label is the entry type and the name is the number.
 */
final class ContactsListAdapter implements LabelSource
{
  private ContactFieldValues contact;
  private ContactSendListener listener;

  public ContactsListAdapter(ContactFieldValues localObject, ContactSendListener localContactSendListener)  {
    this.contact = localObject;
    this.listener = localContactSendListener;
  }

  public final String getDescription(int paramInt)   {
     return "";
  }

  public final String getName(int paramInt)
  {
    return this.contact.getEntryValue(paramInt);
  }

  public final Object getItem(int paramInt)
  {
    return null;
  }

  public final String getLabel(int paramInt, IntTriple paramIntTriple)
  {
    return this.contact.getEntryType(paramInt);
  }

  public final Object createView(ScrollList paramScrollList, int paramInt1, int paramInt2, int paramInt3)
  {
	  return null;
  }



  public final int getRowCount(ScrollList paramScrollList)
  {
    return this.contact.countEntries();
  }

  public final Page getCommand(Component paramMenu)
  {
    // The component must be a CachedScrollList. The selected row's number is sent, and returning
    // null keeps the current screen.
    int i1=((CachedScrollList)paramMenu).getSelectedIndex();

    String str1=this.contact.getEntryValue(i1);
    this.listener.sendAddress(str1);
    return null;
  }
}
