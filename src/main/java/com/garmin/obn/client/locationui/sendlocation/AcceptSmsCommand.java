/*
 * Accepting the SMS charge warning stores the acceptance first, so the main command's createScreen
 * skips the warning and builds the send-method menu. That menu is stacked, a page is popped, and
 * null is returned.
 */
package com.garmin.obn.client.locationui.sendlocation;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;

final class AcceptSmsCommand extends Page
{
  private final SendLocationMainCommand mainCommand;

  AcceptSmsCommand(SendLocationMainCommand mainCommand, String title, int flags)  {
    super(title,  flags);
    this.mainCommand = mainCommand;
  }

  public final ContainerPanel createScreen()
  {
    SendLocationMainCommand.acceptSmsWarning();
    PageManager.stackPage(this.mainCommand.createScreen());
    PageManager.popPage();

    return null;
  }
}
