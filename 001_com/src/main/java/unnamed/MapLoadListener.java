/*
 * Callback that installs a TileBundle result as the navigator's route toward its current
 * destination and then signals guidance done; other results and errors are ignored.
 */
package unnamed;

public final class MapLoadListener
implements CallbackListener {
    @Override
    public final void onResult(Object map) {
        if (map instanceof TileBundle) {
            Navigator navigator = Navigator.getInstance();
            navigator.setRoute((TileBundle)map, navigator.getDestination()[0], navigator.getDestination()[1]);
            navigator.onGuidanceDone();
            return;
        }
    }
    @Override
    public final void onError(Throwable exception) {
    }
}
