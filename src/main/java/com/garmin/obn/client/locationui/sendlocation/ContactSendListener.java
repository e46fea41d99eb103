/*
 * Carries the place being sent from contact choice to the server request. onValueChanged asks the
 * active SendLocationModule for a screen for the chosen value. sendAddress builds a query request
 * for the place, bound to a response handler for the given number, and shows it in a progress
 * popup.
 */
package com.garmin.obn.client.locationui.sendlocation;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.ValueListener;

import unnamed.Place;
import unnamed.ServerRequestTask;

final class ContactSendListener implements ValueListener
{
  private Place location;

  ContactSendListener(Place location)
  {

    // Rejecting null here means sendAddress always has a place to build the request from.
    if (location == null)
      throw new IllegalArgumentException("Location argument can not be null");

    this.location = location;
  }

  public final void onValueChanged(Object updated, int index)
  {

    ContainerPanel  screen;
    // A null screen pushes nothing. The MIDP module returns null after sending directly to a
    // contact's only number.
    if ((screen = SendLocationModule.createCommand(updated, this)) != null)
      PageManager.pushPage(screen);
  }

  public final void sendAddress(String number)
  {
    LocationUrlResponseHandler handler = new LocationUrlResponseHandler(this.location, number);
    ServerRequestTask request = LocationRequestBuilder.buildRequest(this.location, handler);

    ProgressPage progressPage = new ProgressPage(request);
    // The handler gets the same progress page that is shown as the popup.
    handler.setRequest(progressPage);

    PageManager.showPopup(progressPage);
  }
}
