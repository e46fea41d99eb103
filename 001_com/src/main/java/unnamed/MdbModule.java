package unnamed;

import com.garmin.obn.client.sys.Module;

public final class MdbModule implements Module {

    public final void start2() {
    }

    public final void pause() {
    }

    public final void resume() {
    }

    /**
     * Only stopping does anything: it empties the shared tile cache.
     */
    public final void stop() {
        TileCache.getInstance().clear();
    }

}
