/*
 * Rebuilds the 3D scene away from the calling thread. requestBuild compares a new MapViewState
 * with the last one and, when the map, route or route leg changed, stores a copy, sets dirty flags
 * for the world, route and arrow layers and queues this task. run moves those flags into build
 * flags and builds into a separate MapRenderer copied from the host scene. It swaps that renderer
 * in with setScene only if every step it ran succeeded. Flags are changed under this object's
 * lock, and host.scene is locked whenever the scene is copied, swapped or read.
 */
package com.garmin.obn.client.mpm.threed;

import com.garmin.obn.client.mapdata.DetailLevels;

import com.garmin.obn.client.sys.Logger;
import unnamed.MapViewState;
import unnamed.PoolManager;
import unnamed.PoolTask;
import unnamed.ThreadPool;
import unnamed.TileTransform;

public final class WorldBuildTask extends PoolTask
{
	private final Mpm3DView host;

	// TODO These are unsafe in threaded environment
	private boolean worldDirty;
	private boolean routeDirty;
	private boolean arrowDirty;
	
	/**
	 * Snapshot of the dirty flags taken by run. They mark which layers the current build covers,
	 * and a failed run puts them back.
	 */
	private boolean worldBuild;
	private boolean routeBuild;
	private boolean arrowBuild;
	
	/**
	 * Copy of the state from the last request that queued a build. run copies it again, so a later
	 * request can overwrite it while a build is running.
	 */
	private MapViewState lastState;
	
	/**
	 * Scratch renderer built in the background. It is acquired once, kept between runs and
	 * refreshed from host.scene at the start of each build.
	 */
	private MapRenderer builtWorld;
	
	public WorldBuildTask(Mpm3DView host)
	{
		super(1, false);
		this.host = host;
		
		worldDirty = false;
		routeDirty = false;
		arrowDirty = false;
		
		worldBuild = false;
		routeBuild = false;
		arrowBuild = false;
		
		builtWorld = null;
	}

	/**
	 * @see unnamed.PoolTask#run()
	 */
	public final void run()
	{
		MapViewState workingState = null;
		
		PoolManager pool = PoolManager.getInstance();
		
		// Read without the lock. A flag set after this test is not lost, because requestBuild
		// queues the task again whenever it sets one.
		if (arrowDirty || routeDirty || worldDirty)
		{
			try
			{
				synchronized (this)
				{
					worldBuild = false;
					routeBuild = false;
					arrowBuild = false;
					
					worldBuild |= worldDirty;
					worldDirty = false;
					
					routeBuild |= routeDirty;
					routeDirty = false;
					
					arrowBuild |= arrowDirty;
					arrowDirty = false;
					
					// lastState is non-null here, because requestBuild acquires it before it sets
					// any dirty flag.
					workingState = pool.acquire();
					
					lastState.copyTo(workingState);
					
					if (builtWorld == null)
					{
						builtWorld = ObjectPool.acquire();
					}
					
					synchronized(host.scene)
					{
						builtWorld.copyFrom(host.scene, false);
					}
					
					/*
					 * If we rebuild the world this time, set up the origin;
					 * otherwise, if only redoing arrow or routes, it is
					 * already set up
					 */
					if (worldBuild)
					{
						// Determine Map center
							int[] mapBounds = workingState.getMap().getBounds();
		
							/*
							 * Determine new 3D origin
							 */
							if (DetailLevels.getLevel(
									workingState.getMapZoomLevel() & 0xff).label
									.equals("Basemap"))
							{
								builtWorld.setTransform(new TileTransform(workingState.getMap(),
										MapRenderer.viewWidth, MapRenderer.viewHeight, MapRenderer.centerX,
										MapRenderer.centerY, workingState.getMapZoomLevel() & 0xff));
							}
							else
							{
								// Sums in long to avoid int overflow. For example, 2,000,000,000
								// and 2,100,000,000 would wrap as ints, but here they give a
								// center of 2,050,000,000.
								int mapCenterX = (int) ((mapBounds[0] + (long) mapBounds[2]) / 2);
								int mapCenterY = (int) ((mapBounds[1] + (long) mapBounds[3]) / 2);
								
								builtWorld.setTransform(new TileTransform(workingState.getMap(),
										MapRenderer.viewWidth, MapRenderer.viewHeight, MapRenderer.centerX,
										MapRenderer.centerY, mapCenterX, mapCenterY, workingState
												.getMapZoomLevel() & 0xff, 0, false, 10));
							}
						
						// requestBuild applies the same progress test to decide whether the
						// loaded state changed.
						builtWorld.setMapLoaded(workingState.getMapLoadProgress() == 7);
					}
				}
				
				/*
				 * Build world transform if necessary
				 */
				long time0 = System.currentTimeMillis();
				Logger.getInstance().info("M3GMpm: building world ( free)");
				
				// Build world first, continue if successful
				boolean buildResult = true;
				if (worldBuild)
				{
					time0 = System.currentTimeMillis();
					buildResult = builtWorld.buildWorld(workingState);
					time0 = System.currentTimeMillis() - time0;
					Logger.getInstance().info("M3GMpm: world build done (" +time0+ ")");
				}
				
				/*
				 * Now build routes
				 */
				if (buildResult && routeBuild)
				{
					// Skipped when the world build returned false. The arrow step likewise needs
					// the route step to succeed, though the result of buildArrow itself is
					// ignored.
					time0 = System.currentTimeMillis();
					buildResult &= builtWorld.buildRoute(workingState);
					time0 = System.currentTimeMillis() - time0;
					Logger.getInstance().info("M3GMpm: route build done (" +time0+ ")");
				}
				
				/*
				 * Finally arrow
				 */
				if (buildResult && arrowBuild)
				{
					time0 = System.currentTimeMillis();
					builtWorld.buildArrow(workingState);
					time0 = System.currentTimeMillis() - time0;
					Logger.getInstance().info("M3GMpm: arrow build done (" +time0+ ")");
				}
				
				// Hot swap -- all integrity must be met
				synchronized(host.scene)
				{
					synchronized (this)
					{
						// The build flags are read again under the lock. If requestBuild cleared
						// all three during the build, the stale result is not swapped in.
						if (buildResult && (routeBuild || arrowBuild || worldBuild))
						{
							host.setScene(builtWorld);
						}
					}
				}
				
				time0 = System.currentTimeMillis();
			}
			catch (Throwable e)
			{
				Logger.getInstance().info("World exception: "+e.getMessage());
				Logger.getInstance().info("World exception: "+e.getClass().getName());
				
				Mpm3DView.logMessage("World builder exception: "+e.getClass().getName());
				Mpm3DView.logMessage("World builder exception: "+e.getMessage()+" "+e);
				
				e.printStackTrace();
				
				synchronized (this)
				{
					// Puts back the layers this run tried, so the next run retries them. Using |=
					// keeps any flags that requests set in the meantime.
					worldDirty |= worldBuild;
					routeDirty |= routeBuild;
					arrowDirty |= arrowBuild;
				}
				
				try
				{
					// Waits one second before the task is queued again, so a failure that keeps
					// repeating does not loop at full speed.
					Thread.sleep(1000);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
			}

			// Queues itself again. That run returns at once unless new or restored dirty flags are
			// set.
			ThreadPool.getInstance().execute(this);
		}
	}
	
	public final void requestBuild(MapViewState theState, boolean mapDirty, boolean routeDirty, boolean routeLegDirty)
	{
		Logger.getInstance().info("requestBuild("+mapDirty+","+routeDirty+","+routeLegDirty+")");
		synchronized(this)
		{
			// fullRebuild acts as a flag. Once one stage queues work, the later stages are
			// skipped, since a map rebuild already marks route and arrow dirty and a route rebuild
			// marks the arrow.
			int fullRebuild = 0;
			
			if (mapDirty)
			{
				if (builtWorld == null || lastState == null)
				{
					Logger.getInstance().info("theState = "+lastState);
					fullRebuild =1;
				}
				else if (theState.getMap() != lastState.getMap())
				{
					Logger.getInstance().info("map is different");
					fullRebuild = 1;
				}
				else if (builtWorld.isMapLoaded() != (theState.getMapLoadProgress() == 7))
				{
					Logger.getInstance().info("renderedLoadedMap is different");
					fullRebuild = 1;
				}
				else if (worldBuild || worldDirty)
				{
					// A world build is already pending or running, so no further one is queued and
					// lastState is left unchanged.
					Logger.getInstance().info("no reason to build world");
				}
				else
				{					
					synchronized(host.scene)
					{
						// Catches a live scene whose transform was built from another map even
						// when lastState matches the new map.
						if (host.scene.getTransform() != null && host.scene.getTransform().source != theState.getMap())
						{
							fullRebuild = 1;
							Logger.getInstance().info("global rendered map is different");
						}
					}
				}
			
				if (fullRebuild != 0)
				{
					if (lastState == null)
					{
						lastState = PoolManager.getInstance().acquire();
					}
					
					theState.copyTo(lastState);
	
					// Clearing the build flags stops a build already in progress from swapping in
					// its result, which would be for the old state.
					worldBuild = false;
					routeBuild = false;
					arrowBuild = false;
					
					worldDirty = true;
					this.routeDirty = true;
					arrowDirty = true;
					
					ThreadPool.getInstance().execute(this);
				}
			}
			
			// The parameter routeDirty shadows the field, which is why the field is written as
			// this.routeDirty below.
			if (fullRebuild == 0 && routeDirty)
			{
				if (builtWorld == null || lastState == null)
				{
					fullRebuild = 1;
				}
				else if (lastState.getRoute() != theState.getRoute())
				{
					fullRebuild = 1;
				}
				
				if (lastState != null)
				{
					Logger.getInstance().info(lastState.getRoute()+" == "+theState.getRoute());
				}
				
				if (fullRebuild != 0)
				{
					if (lastState == null)
					{
						lastState = PoolManager.getInstance().acquire();
					}
					
					theState.copyTo(lastState);
					
					// The world build flag is left alone, so a world build in progress can still
					// swap in. The route and arrow are rebuilt on the next run.
					routeBuild = false;
					arrowBuild = false;
	
					this.routeDirty = true;
					arrowDirty = true;
					
					ThreadPool.getInstance().execute(this);
				}
			}
			
			if (fullRebuild == 0 && routeLegDirty)
			{
				// A change of route leg only needs the arrow rebuilt, so only the arrow flags are
				// touched.
				if (builtWorld == null || lastState == null)
				{
					fullRebuild = 1;
				}
				else if (lastState.getRouteLeg() != theState.getRouteLeg())
				{
					fullRebuild = 1;
				}
				
				if (fullRebuild != 0)
				{
					if (lastState == null)
					{
						lastState = PoolManager.getInstance().acquire();
					}
					
					theState.copyTo(lastState);
					
					arrowBuild = false;
					
					arrowDirty = true;
					
					ThreadPool.getInstance().execute(this);
				}
			}
		}
	}
}
