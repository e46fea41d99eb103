/*
 * Command labelled with the translated stop text. When createScreen runs, it cancels the supplied
 * Loadable if there is one, hides the overlay bar and opens no screen.
 */
package com.garmin.obn.client.ui;

import unnamed.FlagSet;
import unnamed.Loadable;
import unnamed.Resources;

public final class StopButton extends BaseCommand {
  private Loadable onStop;

  public StopButton(Loadable onStop) {
    super(Resources.translate("TXT_STOP"), FlagSet.FLAG_ONE | FlagSet.FLAG_THIRTYTWO);
    this.onStop = null;
    this.onStop = onStop;
    this.setFlagThirtyTwo(true);
  }

  public final ListScreen createScreen() {
    if (this.onStop != null) {
      this.onStop.cancel();
    }

    ScreenManager.hideOverlayBar();
    return null;
  }
}
