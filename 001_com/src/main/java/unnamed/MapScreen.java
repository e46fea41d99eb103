package unnamed;

/**
 * Screen host whose screen is a Map3DRenderer.
 *
 */
public final class MapScreen extends BaseScreenHost {

    /**
     * Resets Map3DRenderer's shared state before the base start runs.
     */
    public final void start2() {
        Map3DRenderer.resetAll();
        super.start2();
    }

    protected final Drawable createScreen() {
        return new Map3DRenderer();
    }
}
