package unnamed;

import com.garmin.obn.client.mapdata.MapCache;
import com.garmin.obn.client.sys.ManagedModule;

public final class MdbModule implements ManagedModule {

    public final void init() {
    }

    public final void pause() {
    }

    public final void resume() {
    }

    /**
     * Only stopping does anything: it empties the shared vector-map cache.
     */
    public final void stop() {
        MapCache.getInstance().clearEntries();
    }

}
