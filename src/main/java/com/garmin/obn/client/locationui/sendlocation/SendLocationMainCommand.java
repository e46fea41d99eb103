/*
 * Entry screen for sending a location. Until the "smsChargeWarning" preference exists it shows the
 * charge warning with Accept and Cancel. After that it requires a Place under "locInfo", loads the
 * send-method menu items, and lets the base MenuScreenCommand build the menu. acceptSmsWarning
 * stores the preference that ends the warning.
 */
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

public class SendLocationMainCommand extends MenuScreenCommand
{

  public final ContainerPanel createScreen()
  {
	    ContainerPanel screen=null;
		int showWarning;
	    Object locInfo;

	    // The SMS charge warning is shown until the user has accepted it once
	    if (Preferences.readString("smsChargeWarning")==null) showWarning = 1;
	    else showWarning = 0;

	    if(showWarning==0)  {
		   locInfo = this.getObject("locInfo");
        if (!(locInfo instanceof Place))
          throw new IllegalStateException("Location object must be attached as an argument");

        Hashtable arguments = new Hashtable();
        // The place is passed on under "locInfo", the same key that EnterPhoneCommand and
        // GetPhoneCommand read.
        arguments.put("locInfo", locInfo);
        Vector menuItems = MenuItemLoader.buildMenuItems("menu.send_location_choose_method");


        // Set before super.createScreen is called, so the base class has it when it runs.
        this.setObject("menuListener", new MenuEntries(menuItems, arguments));

        screen = super.createScreen();
      }
      else {
          String cancelText=Resources.translate("TXT_CANCEL");
          String acceptText=Resources.translate("TXT_ACCEPT");
          // Built with FLAG_BACK, so cancelling pops only to the location detail menu.
          DismissCommand cancelCommand = new DismissCommand(cancelText, MenuItem.FLAG_BACK);
          // The accept command keeps a reference to this command so it can rebuild this screen
          // once the warning is stored.
          AcceptSmsCommand acceptCommand=new AcceptSmsCommand(this,acceptText,MenuItem.FLAG_LEFT);

          screen= new PagedListPanel(Resources.translate("TXT_SMS_CHARGE_WARNING"), acceptCommand);
          screen.addListener(cancelCommand);
      }
      return screen;
  } 

  static void acceptSmsWarning() {
       // Any stored value ends the warning, because createScreen checks only for null.
       Preferences.writeString("smsChargeWarning","accepted");
  }
}
