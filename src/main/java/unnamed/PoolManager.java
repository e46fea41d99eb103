/*
 * Holds one eagerly created shared instance whose constructor fills fixed-size pools; acquire and
 * release recycle MapViewState objects through the ten-slot texts array, locking on that array so
 * concurrent callers never take the same slot.
 */
package unnamed;

public final class PoolManager {

    private static PoolManager instance = new PoolManager();
    private MapViewState [] texts = new MapViewState[10];
    private GarminDefaults [] threads = new GarminDefaults[10];
    private DefaultGraphicsBase [] commands = new DefaultGraphicsBase[45];
    private ResourceLoader [] paths = new ResourceLoader[10];

    private PoolManager() {
        int i;
        for (i = 0; i < 10; i++)
            texts[i] = new MapViewState(String.valueOf(i));

        for (i = 0; i < 45; i++)
            commands[i] = new DefaultGraphicsBase();

        for (i = 0; i < 10; i++)
            paths[i] = new ResourceLoader();

        for (i = 0; i < 10; i++)
            threads[i] = new GarminDefaults();
    }

    public final MapViewState acquire() {
        synchronized (this.texts) {
            for (int i = 0; i < 10; ++i) {
                // A non-null slot is a free pooled state; it is reset before reuse and the slot
                // cleared, marking it taken.
                if (this.texts[i] != null) {
                    MapViewState state;
                    (state = this.texts[i]).resetState();
                    this.texts[i] = null;
                    return state;
                }
            }

            // With all ten slots empty, a fresh unpooled state is returned.
            return new MapViewState();
        }

    }

    public final void release(MapViewState state) {
        // Null is ignored so it never fills a slot.
        if (state == null) {
            return;
        }

        synchronized (this.texts) {
            // Only the first empty slot is filled; when all ten are occupied the state is simply
            // dropped.
            for (int i = 0; i < 10; ++i) {
                if (this.texts[i] == null) {
                    this.texts[i] = state;
                    break;
                }
            }
        }
    }
    public static PoolManager getInstance() {
        return instance;
    }
}
