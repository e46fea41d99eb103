/*
 * Leaves the send-location flow. It pops back to the location detail menu and, unless built with
 * the back flag, pops one page more. It returns null.
 */
package com.garmin.obn.client.locationui.sendlocation;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.locationui.LocationCommandNames;
import com.garmin.obn.client.syspage.MenuItem;

final class DismissCommand extends Page
{
  private boolean isBack;

  DismissCommand(String title, int flags) {
	super(title,flags);
	// Only flags exactly equal to FLAG_BACK count as back. The cancel button uses FLAG_BACK, while
	// OK and accept use FLAG_LEFT.
	this.isBack=(flags==MenuItem.FLAG_BACK);
  }

  public final ContainerPanel createScreen()
  {
	PageManager.popToPage(LocationCommandNames.locationDetailMenu);
    if (!isBack) {
      PageManager.popPage();
    }

    return null;
  }
}
