package unnamed;

// Base class for overlays built from the polyline data of the current map
public abstract class TileOverlay extends PooledObject implements TileListener {
	protected static int timeoutMillis = 5000;
	

	/**
	 * The flag is set before doReset runs.
	 */
	public static void resetAll() {
		resetRequested = true;

        doReset();
	}

	@Override
    protected void clear() {
		// Releasing to the pool drops the store, so later map events return early.
		polylineStore = null;
	}

	/**
	 * Map has changed
	 *
	 * @param event The map change event
	 */
	protected final void onMapChanged(MapEvent event) {
		int type = event.getType();
		
		// The zoom level is masked to 0–255 to index the enable table. Disabled levels return
		// before mapType is recorded.
		if (!zoomLevelEnabled[event.getMapZoomLevel() & 0xff])
			return;
		
		mapType = type;
		
		if (polylineStore == null)
			return;
		
		// A zero timestamp makes drawOverlay do nothing until it is set again.
		timestamp = 0L;
		
		PolylineData data16 = new PolylineData();
		data16.setZoomLevel((short) 16);
		PolylineData data15 = new PolylineData();
		data15.setZoomLevel((short) 15);
		
		// Levels 16 and 15 are cleared only on a true load. The new data is added whenever level
		// 15 got y coordinates.
		if (loadZoomData(data16,data15)) {
			polylineStore.clearLevel(16);
			polylineStore.clearLevel(15);
		}
		
		if (data15.getYCoords() != null) {
			polylineStore.add(data16);
			polylineStore.add(data15);
		}

	}

	/**
	 * Prepare map tiles
	 *
	 * @param event The map change event
	 * @return true if prepared successfully
	 */
	protected final boolean prepareTiles(MapEvent event) {
		MapData mdata = event.getMapData();
		mapData = mdata;
		
		if (polylineStore == null)
			return true;
		
		timestamp = 0L;
		// Levels 13 and 14 are cleared before the null check. A null map, or a failed load, leaves
		// them empty.
		polylineStore.clearLevel(13);
		polylineStore.clearLevel(14);
		
		if (mdata == null)
			return true;
		
		PolylineData data13 = new PolylineData();
		PolylineData data14 = new PolylineData();
		
		if (loadMapData(data13, data14, event)) {
			polylineStore.add(data13);
			polylineStore.add(data14);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Draw overlay to graphics
	 *
	 * @param graphics Graphics context
	 * @param event The map event
	 * @param width Width of the view
	 * @param height Height of the view
	 */
	protected final void drawOverlay(Graphics graphics, MapEvent event, int width, int height) {
		if (timestamp == 0L)
			return;
		
		if (renderer != null) {
			ViewRect rect = new ViewRect(0, height, width, height);
			rect.normalize();
			
			renderer.draw(graphics, timestamp, this, rect, event);
		}

	}
}
