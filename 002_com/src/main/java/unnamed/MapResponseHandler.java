/*
 * Takes query results and, when one is map data, gives it to the shared renderer at the renderer's
 * current view size and redraws.
 */
package unnamed;

public final class MapResponseHandler implements QueryListener {

	public final void onResult(final Object result) {
		if (result instanceof MapData) {
			final MapRenderer renderer = MapRenderer.getInstance();
			int fragRight = renderer.getViewSize()[0];
			int fragBottom = renderer.getViewSize()[1];
			renderer.setMap((MapData) result, fragRight, fragBottom);
			renderer.refresh();
		}
	}

	public final void onError(Throwable error) {
	}
}
