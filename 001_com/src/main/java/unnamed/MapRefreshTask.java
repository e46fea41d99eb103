/*
 * Applies a page's stored zoom level while its keys are blocked. A level that already matches the
 * map only requests a redraw. A differing level forces a redraw and passes the level to the
 * navigator.
 */
package unnamed;

final class MapRefreshTask implements Runnable {

    private final MpmPage owner;

    MapRefreshTask(MpmPage page) {
        this.owner = page;
    }

    public final void run() {
        try {
            MpmPage.setKeysBlocked(this.owner, true);
            // & 0xFF reads the map zoom level as an unsigned byte.
            if ((MpmPage.getNavState(this.owner).getMapZoomLevel() & 0xFF)
                    == MpmPage.getZoomLevel(this.owner)) {
                MpmPage.cancelZoomTimer(this.owner);
                MpmPage.setZoomPending(this.owner, MpmPage.getToggleMode(this.owner));
                MpmPage.requestRedraw(this.owner);
            } else {
                MpmPage.cancelZoomTimer(this.owner);
                MpmPage.setZoomPending(this.owner, MpmPage.getToggleMode(this.owner));
                MpmPage.forceRedraw(this.owner);
                MpmPage.getNavigator().applyZoomLevel(MpmPage.getZoomLevel(this.owner));
            }
        } finally {
            // Runs in finally, so keys are unblocked and the stored level is reset even when a
            // step throws.
            MpmPage.setZoomLevel(this.owner, 2143289344);
            MpmPage.setKeysBlocked(this.owner, false);
        }
    }
}
