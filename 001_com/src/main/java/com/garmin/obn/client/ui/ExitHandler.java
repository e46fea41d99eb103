/*
 * Screen listener that unregisters itself once a screen titled with the warning page id is left;
 * entering screens is ignored.
 */
package com.garmin.obn.client.ui;

final class ExitHandler implements ScreenListener {
  private ExitHandler() {
  }

  public final void onExit(ListScreen screen) {
    if (CdpKeys.pageIdWarning.equals(screen.getTitle())) {
      ScreenManager.removeListener(this);
    }

  }

  public final void onEnter(ListScreen screen) {
  }

  ExitHandler(AccessMarker marker) {
    this();
  }
}
