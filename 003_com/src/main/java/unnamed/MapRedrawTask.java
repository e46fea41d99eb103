/*
 * Runnable that applies a pending zoom to the map page while page input is blocked. Both branches
 * dispose the zoom timer and set overlay visibility from the options toggle. If the navigation
 * state already holds the pending zoom, the page only redraws. Otherwise the frame advances and
 * the pending zoom is passed to the navigator.
 */
package unnamed;

final class MapRedrawTask implements Runnable {
   private final MapNavigationPage owner;

   MapRedrawTask(MapNavigationPage owner) {
      this.owner = owner;
   }

   public final void run() {
      try {
         MapNavigationPage.setInputBlocked(this.owner, true);
         // Only the low eight bits of the current zoom level are compared, as an unsigned value
         // from 0 to 255.
         if((MapNavigationPage.getNavState(this.owner).getMapZoomLevel() & 255) == MapNavigationPage.getPendingZoom(this.owner)) {
            MapNavigationPage.disposeZoomTimer(this.owner);
            MapNavigationPage.setOverlayVisible(this.owner, MapNavigationPage.isOptionsToggled(this.owner));
            MapNavigationPage.requestRedraw(this.owner);
         } else {
            MapNavigationPage.disposeZoomTimer(this.owner);
            MapNavigationPage.setOverlayVisible(this.owner, MapNavigationPage.isOptionsToggled(this.owner));
            MapNavigationPage.advanceFrame(this.owner);
            Navigator navigator = MapNavigationPage.getNavigator();
            navigator.setZoomLevel(MapNavigationPage.getPendingZoom(this.owner));
         }
      } finally {
         // The finally block runs on both branches and on exceptions, so the pending zoom is
         // always overwritten and input is unblocked.
         MapNavigationPage.setPendingZoom(this.owner, 2143289344);
         MapNavigationPage.setInputBlocked(this.owner, false);
      }

   }
}
