/*
 * Receives the outcome of a location send. onError dismisses the popup and passes the error to the
 * active navigation app. onSuccess finishes and dismisses the progress page when one is set, then
 * shows the result text with an OK button.
 */
package com.garmin.obn.client.locationui.sendlocation;

import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.syspage.MenuItem;

import unnamed.ResultCallback;

public final class SendLocationCallback implements ResultCallback
{
  /**
   * Package-private and set elsewhere. While it is null, onSuccess neither finishes a task nor
   * dismisses a popup.
   */
  ProgressPage progressPage; 

  public final void onError(Throwable e)
  {
    PageManager.dismissPopup();
    Platform.getActiveNavApp().handleError(e);
  }

  
  public final void onSuccess(Object result )
  {
    if (this.progressPage != null) {
      this.progressPage.finishTask();
      PageManager.dismissPopup();
    }
    try {
      // A result that is not a String throws ClassCastException, which the catch sends on to
      // onError.
      String text=(String)result;

      DismissCommand okCommand = new DismissCommand(Resources.translate("TXT_OK"), MenuItem.FLAG_LEFT);

      PageManager.setCurrentPage(new PagedListPanel(text, okCommand));
    } catch (Exception e) {
      onError(e);
    }
  }
}
