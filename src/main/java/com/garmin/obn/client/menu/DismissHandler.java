/*
 * Listener that removes itself from PageManager when a panel titled CdpSettings.pageIdWarning is
 * left; entering a panel does nothing.
 */
package com.garmin.obn.client.menu;

final class DismissHandler implements ContainerListener {
  private DismissHandler() {
  }

  public final void onScreenLeave(ContainerPanel panel) {
    if(CdpSettings.pageIdWarning.equals(panel.getTitle()))
      PageManager.removeListener(this);

  }

  public final void onScreenEnter(ContainerPanel panel) {
  }

  DismissHandler(Stub stub) {
    this();
  }
}
