package com.garmin.obn.client.locationui.sendlocation;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.MenuEntries;
import com.garmin.obn.client.menu.MenuScreenCommand;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.rms.Preferences;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.MenuItemLoader;
import unnamed.Place;

/**
 * Entry point for sending a place. The SMS charge warning is shown first, and the send-method menu
 * only after it is accepted.
 */
public class SendLocationMainCommand extends MenuScreenCommand
{

  public final ContainerPanel createScreen()
  {
	    ContainerPanel localObject3=null;
		int i1;
	    Object localObject1;

	    // The SMS charge warning is shown until the user has accepted it once
	    if (Preferences.readString("smsChargeWarning")==null) i1 = 1;
	    else i1 = 0;

	    if(i1==0)  {
		   // Once the warning is accepted, "locInfo" must be a Place. Each menu item is given that
		   // place under the same key.
		   localObject1 = this.getObject("locInfo");
        if (!(localObject1 instanceof Place))
          throw new IllegalStateException("Location object must be attached as an argument");

        Hashtable localHashtable = new Hashtable();
        localHashtable.put("locInfo", (Place)localObject1);
        Vector localVector = MenuItemLoader.buildMenuItems("menu.send_location_choose_method");


        this.setObject("menuListener", new MenuEntries(localVector, localHashtable));

        localObject3 = super.createScreen();
      }
      else {
          // Accept stores the acceptance and rebuilds this screen. Cancel goes back to the
          // location detail menu.
          SendLocationMainCommand localCommand=this;
          String the_string1=null;
          String the_string2=null;
          the_string1=null;
          the_string2=null;
          the_string1=Resources.translate("TXT_CANCEL");
          the_string2=Resources.translate("TXT_ACCEPT");
          DismissCommand localDismissCommand = new DismissCommand(the_string1, MenuItem.FLAG_BACK);
          AcceptSmsCommand localAcceptSmsCommand=new AcceptSmsCommand(localCommand,the_string2,MenuItem.FLAG_LEFT);

          localObject3= new PagedListPanel(Resources.translate("TXT_SMS_CHARGE_WARNING"), localAcceptSmsCommand);
          ((PagedListPanel)localObject3).addListener(localDismissCommand);
      }
      return localObject3;
  } 

  /**
   * Any stored value counts as accepted; the text itself is never compared.
   */
  static void acceptSmsWarning() {
       Preferences.writeString("smsChargeWarning","accepted");
  }
}
