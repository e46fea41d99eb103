package com.garmin.obn.client.locationui.sendlocation;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.ValueListener;

import unnamed.Place;
import unnamed.ServerRequestTask;

/**
 * Sends one fixed, non-null place to phone numbers chosen from contacts.
 */
final class ContactSendListener implements ValueListener
{
  private Place location;

  ContactSendListener(Place paramLocation)
  {

    if (paramLocation == null)
      throw new IllegalArgumentException("Location argument can not be null");

    this.location = paramLocation;
  }

  public final void onValueChanged(Object paramObject, int paramInt)
  {

    ContainerPanel  localObject2;
    // A null screen means nothing needs showing, for example when the single number was already
    // sent.
    if ((localObject2 = SendLocationModule.createCommand(paramObject, this)) != null)
      PageManager.pushPage(localObject2);
  }

  public final void sendAddress(String paramString)
  {
    // The handler gets the progress page after the request is built, and the popup is shown last.
    LocationUrlResponseHandler localLocationUrlResponseHandler = new LocationUrlResponseHandler(this.location, paramString);
    ServerRequestTask localServerRequestTask = LocationRequestBuilder.buildRequest(this.location, localLocationUrlResponseHandler);

    ProgressPage localProgressPage = new ProgressPage(localServerRequestTask);
    localLocationUrlResponseHandler.setRequest(localProgressPage);

    PageManager.showPopup(localProgressPage);
  }
}
