/*
 * Rebuilds world, route and arrow geometry for the page on a pooled thread. requestBuild, holding
 * this object's lock, decides which stages need a rebuild, copies the caller's state, raises
 * pending flags and schedules the task. run moves the pending flags into build flags, snapshots
 * the state and the page's shared renderer into a pooled Drawable, builds world, route and arrows
 * in that order and hands the result to the page. Each run that found work schedules itself again,
 * and the chain ends with a run that finds no pending flag.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;

public final class WorldBuildThread extends PooledTask {
	/**
	 * Pending flags are requests not yet started; build flags are what the current run is
	 * building.
	 */
	private boolean pendingWorld;
	private boolean pendingRoute;
	private boolean pendingArrows;
	private boolean buildRoute;
	private boolean buildWorld;
	private boolean buildArrows;
	/**
	 * Latest requested state, written by requestBuild; run copies it into a fresh state so that
	 * later requests leave a running build alone.
	 */
	private MapState state;
	private Drawable worldBuilder;
	private final Mpm3DPage page;

	public WorldBuildThread(Mpm3DPage page) {
		super(1, false);
		this.page = page;
		this.pendingWorld = false;
		this.pendingRoute = false;
		this.pendingArrows = false;
		this.buildRoute = false;
		this.buildWorld = false;
		this.buildArrows = false;
		this.worldBuilder = null;
	}

	public final void run() {
		Object theState = null;
		MapStateManager stateManager = MapStateManager.getInstance();

		// With no pending request the task returns without rescheduling, which ends the chain.
		if (!this.pendingArrows && !this.pendingRoute && !this.pendingWorld) {
			// nothing to do
		} else {
			try {
				MapState theNewState;
				synchronized (this) {
					// Pending flags become build flags and are cleared in one locked step, so a
					// request that arrives during the build is kept for the next run.
					this.buildWorld = this.buildRoute = this.buildArrows = false;
					this.buildWorld = this.pendingWorld;
					this.pendingWorld = false;
					this.buildRoute = this.pendingRoute;
					this.pendingRoute = false;
					this.buildArrows = this.pendingArrows;
					this.pendingArrows = false;
					theNewState = stateManager.getState();
					this.state.copyTo(theNewState);
					if (this.worldBuilder == null)
						this.worldBuilder = ObjectPool.acquire();
					// The copy is taken under the renderer's lock, the same lock held when the
					// page's renderer is replaced below.
					synchronized (this.page.sharedRenderer) {
						this.worldBuilder.copyFrom(this.page.sharedRenderer, false);
					}

					if (this.buildWorld) {
						int[] rect = theNewState.getMap().getBounds();
						if (MapConfig.getLevel(theNewState.getMapZoomLevel() & 0xFF).name.equals("Basemap")) {
							// Si on est au niveau world, on ne reCentre pas :
							this.worldBuilder.setProjector(new RouteProjector(theNewState.getMap(), Drawable.viewX,
									Drawable.viewY, Drawable.viewWidth, Drawable.viewHeight,
									theNewState.getMapZoomLevel() & 0xFF));
						} else {
							// Sums are taken in long so that two large values don't overflow int
							// before halving; 2,000,000,000 plus 2,000,000,000 would wrap in int.
							int middlelat = (int) (((long) rect[0] + rect[2]) / 2L);
							int middlelon = (int) (((long) rect[1] + rect[3]) / 2L);

							this.worldBuilder.setProjector(new RouteProjector(theNewState.getMap(), Drawable.viewX,
									Drawable.viewY, Drawable.viewWidth, Drawable.viewHeight, middlelat, middlelon,
									theNewState.getMapZoomLevel() & 0xFF, 0, false, 10));
						}

						// Display mode 7 turns on rendering of the loaded map; requestBuild uses
						// the same test to detect a mode change.
						this.worldBuilder.setRenderLoadedMap(theNewState.getDisplayMode() == 7);
					}
				}

				System.currentTimeMillis();
				Logger.getInstance().info("M3GMpm: building world ( free)");
				// Stays true when no world build was requested; a false result from any stage
				// skips the later stages and the hand-off.
				boolean buildPlace = true;

				if (this.buildWorld) {
					long start = System.currentTimeMillis();
					buildPlace = this.worldBuilder.buildWorld(theNewState);
					long elapsed = System.currentTimeMillis() - start;
					Logger.getInstance().info("M3GMpm: world build done (" + elapsed + ")");
				}

				if (buildPlace && this.buildRoute) {
					long start = System.currentTimeMillis();
					buildPlace &= this.worldBuilder.buildRoute(theNewState);
					long elapsed = System.currentTimeMillis() - start;
					Logger.getInstance().info("M3GMpm: route build done (" + elapsed + ")");
				}

				if (buildPlace && this.buildArrows) {
					long start = System.currentTimeMillis();
					this.worldBuilder.buildArrows(theNewState);
					long elapsed = System.currentTimeMillis() - start;
					Logger.getInstance().info("M3GMpm: arrow build done (" + elapsed + ")");
				}

				// Both locks are held while the page takes the builder, so requestBuild can't
				// change flags or read the page renderer during the swap.
				synchronized (this.page.sharedRenderer) {
					synchronized (this) {
						if (buildPlace && (this.buildRoute || this.buildArrows || this.buildWorld))
							this.page.updateRenderer(this.worldBuilder);
					}
				}

				System.currentTimeMillis();
			} catch (Throwable e) {
				Logger.getInstance().info("World exception: " + e.getMessage());
				Logger.getInstance().info("World exception: " + e.getClass().getName());
				Mpm3DPage.logDebug("World builder exception: " + e.getClass().getName());
				Mpm3DPage.logDebug("World builder exception: " + e.getMessage() + " " + e);
				e.printStackTrace();

				try {
					// Pending flags were cleared before the failure, so the next scheduled run
					// builds only what was requested in the meantime; the one-second pause spaces
					// out repeated failures.
					Thread.sleep(1000L);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}

			ThreadPool.getInstance().execute(this);
		}
	}

	public final void requestBuild(MapState newState, boolean world, boolean route, boolean arrows) {
		Logger.getInstance().info("requestBuild(" + world + "," + route + "," + arrows + ")");
		boolean rebuild = false;
		synchronized (this) {
			if (world) {
				// A world rebuild is needed when nothing has been built yet, the map object
				// differs by reference or the loaded-map mode changed. If a world build is already
				// running or pending, nothing is added; otherwise the map of the page renderer's
				// scene is compared.
				if (this.worldBuilder == null || this.state == null) {
					Logger.getInstance().info("theState = " + this.state);
					rebuild = true;
				} else if (newState.getMap() != this.state.getMap()) {
					Logger.getInstance().info("map is different");
					rebuild = true;
				} else if (this.worldBuilder.isRenderLoadedMap() != (newState.getDisplayMode() == 7)) {
					Logger.getInstance().info("renderedLoadedMap is different");
					rebuild = true;
				} else if (this.buildWorld || this.pendingWorld) {
					Logger.getInstance().info("no reason to build world");
				} else {
					synchronized (this.page.sharedRenderer) {
						if (this.page.sharedRenderer.getScene() != null
								&& this.page.sharedRenderer.getScene().map != newState.getMap()) {
							Logger.getInstance().info("global rendered map is different");
							rebuild = true;
						}
					}
				}

				if (rebuild) {
					if (this.state == null)
						this.state = MapStateManager.getInstance().getState();

					// The caller's state is copied rather than kept, so the caller may change
					// newState after this returns.
					newState.copyTo(this.state);
					this.buildWorld = this.buildRoute = this.buildArrows = false;
					// A world rebuild also queues route and arrows, and because rebuild is now
					// true the route and arrow checks below are skipped.
					this.pendingWorld = this.pendingRoute = this.pendingArrows = true;
					ThreadPool.getInstance().execute(this);
				}
			}

			if (!rebuild && route) {
				if (this.worldBuilder == null || this.state == null) {
					rebuild = true;
				} else if (this.state.getRouteVersion() != newState.getRouteVersion()) {
					rebuild = true;
				}

				if (this.state != null)
					Logger.getInstance().info(this.state.getRouteVersion() + " == " + newState.getRouteVersion());
				if (rebuild) {
					if (this.state == null)
						this.state = MapStateManager.getInstance().getState();

					newState.copyTo(this.state);
					this.buildRoute = this.buildArrows = false;
					this.pendingRoute = this.pendingArrows = true;
					ThreadPool.getInstance().execute(this);
				}
			}

			if (!rebuild && arrows) {
				if (this.worldBuilder == null || this.state == null) {
					rebuild = true;
				} else if (this.state.getArrowVersion() != newState.getArrowVersion()) {
					rebuild = true;
				}

				if (rebuild) {
					if (this.state == null)
						this.state = MapStateManager.getInstance().getState();

					newState.copyTo(this.state);
					this.buildArrows = false;
					this.pendingArrows = true;
					ThreadPool.getInstance().execute(this);
				}
			}

		}
	}
}
