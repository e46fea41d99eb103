/*
 * Runs turn-by-turn guidance as a singleton state machine fed by position fixes. paint() queues
 * each fix from the PVT service into a SpeedTracker, and run() drains that queue on a one-second
 * DelayTimer, moving between integer states: 0 has no route, 1/2 hold a route not yet joined, 3
 * follows the route, 4 has arrived, 5 is recalculating, 6 waits for a fix and 7 follows a failed
 * recalculation. Route and sound requests go out through AsyncNavUpdater or submit() and come back
 * through onSuccess/onError, guarded by `lock` and `audioLock`. resume() must run once before
 * fixes are processed, because it creates the timer and task queue. Progress reaches RouteListener
 * instances through the integer event codes decoded in notifyListeners.
 */
package com.garmin.obn.client.nav;

import com.garmin.obn.client.device.StatusException;
import com.garmin.obn.client.i18n.LocaleManager;
import com.garmin.obn.client.pvt.LastKnownPosition;
import com.garmin.obn.client.pvt.PvtListener;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.snd.Sample;
import com.garmin.obn.client.snd.SampleCache;
import com.garmin.obn.client.snd.SampleGroup;
import com.garmin.obn.client.snd.SampleManager;
import com.garmin.obn.client.snd.SoundSettings;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.ManagedModule;
import com.garmin.obn.client.sys.PropertyChange;
import com.garmin.obn.client.sys.PropertyListener;
import com.garmin.obn.client.sys.SystemProperties;

import java.util.Vector;

import unnamed.DelayTimer;
import unnamed.Fixed16Math;
import unnamed.GeoUtil;
import unnamed.Loadable;
import com.garmin.obn.client.sys.Logger;
import unnamed.ResultCallback;
import unnamed.SettingKeys;
import unnamed.SunriseCalculator;
import unnamed.ServerRequests;
import unnamed.TileData;

/**
 * The implemented interfaces route async query results, PVT fixes and state changes, setting
 * changes, module lifecycle calls and timer ticks into this one object.
 */
public final class Nav implements ResultCallback, PvtListener, PropertyListener, ManagedModule, Runnable {
	/**
	 * Set by the constructor, so the most recently constructed Nav is the one getInstance()
	 * returns.
	 */
	private static Nav instance = null;
	
	/**
	 * If the sound cache has more than 1/2 its normal number of elements
	 * in it we will need to check to see if it is okay to update audio.
	 * If the cache fill is less than 1/2 its normal amount then we can
	 * just update audio
	 */
	private static int halfSoundBuffer;

	/**
	 * Created on the first resume() with a 1000 ms period and calls run(); paint() asks it to run
	 * at once.
	 */
	private DelayTimer timer;
	
	/**
	 * Built in onSuccess only when "Nav-Safety-Cam" is set and camera alerts are above 0,
	 * otherwise null; setRouteUpdate reads it under the same two conditions.
	 */
	private WaypointTracker safetyCams;
	
	/**
	 * Assigned on the first resume() and used for raw speed when profile bit 0x2 is clear.
	 */
	protected static PvtService pvtManager;

	/**
	 * Refreshed from the profile's off-route heading angle on every resume(); -1 until then.
	 */
	static int pvtMode = -1;
	
	/**
	 * Refreshed from the profile's recalculation distance table on every resume().
	 */
	static int[] pvtValues;
	
	/**
	 * Profile projection time; getElapsedTime() multiplies the current speed by it.
	 */
	private static int speedScale;

	/**
	 * Profile off-route distance, scaled in setRouteUpdate by the road-class multiplier to give
	 * the off-route radius.
	 */
	private static int distanceUnit;
	
	/**
	 * True when the vehicle setting is 1; it silences maneuver prompts, skips audio prefetch and
	 * sends off-route fixes to state 1 instead of a recalculation.
	 */
	private boolean pedestrianMode = false;
	
	/** Flag for one-time initialization */
	private static boolean initialized = false;
	
	/** Off-route threshold multipliers by road class (16.16 fixed point) */
	private static int[] rerouteThresholds = {
		1 << 16,
		1 << 16,
		1 << 16,
		Fixed16Math.divide(125 << 16, 100 << 16),
		Fixed16Math.divide(150 << 16, 100 << 16),
		Fixed16Math.divide(175 << 16, 100 << 16),
		Fixed16Math.divide(225 << 16, 100 << 16),
		Fixed16Math.divide(255 << 16, 100 << 16),
		Fixed16Math.divide(300 << 16, 100 << 16),
		Fixed16Math.divide(300 << 16, 100 << 16)
	};

	/** Route record as received */
	private TileData route;
	
	/** X- and Y-coordinates of destination point */
	private int destX, destY;

	/** Flag indicating that currentRoute is out of synch with current destX, destY settings */
	private boolean restartPending;

	/** Current position */
	private int curX, curY, curBearing;
	
	/**
	 * Position before the latest valid fix; the distance from here to the current fix decides
	 * whether the bearing is trusted when matching or requesting a route.
	 */
	private int prevX, prevY;
	
	/** Last reported segment index */
	private int lastStep;

	/** State variable */
	private int state;

	/** Last reported time-of-day status */
	private int promptLevel = 2;

	/** Reporting status */
	private int navStatus;
	
	/** Count (and filter) off-route conditions */
	private int offRouteCount;

	/** Distance from the route start beyond which the route is recalculated */
	private int recalcDistance;

	/** Reference position for the off-route check */
	private int lastX, lastY;

	/** Profile flags from NavProfile */
	private int profileFlags;

	/** Route profile passed to route queries */
	private int routeProfile;

	/** Tracker for speed info (updated only by paint() method) */
	private SpeedTracker gpsTrack;
	
	/** Registered RouteListener instances */
	private Vector listeners;
	
	/**
	 * Passed unchanged to every RouteQuery, including recalculations and better-route checks.
	 */
	private String sourceName;
	
	/**
	 * Passed with sourceName to every RouteQuery.
	 */
	private String destName;
	
	/**
	 * onSuccess holds a new route back until about 3 s after this time; paths that back-date it by
	 * 3000 ms skip that wait.
	 */
	private long lastUpdateTime;
	
	/**
	 * Toward-name of the current leg, spoken by saySample at the next maneuver change (retCode 2)
	 * and then replaced by the new leg's value.
	 */
	private String promptSample;
	
	/**
	 * Next-road name of the current leg, given to saySample as the canned fallback for
	 * promptSample.
	 */
	private String promptNext;
	
	/**
	 * Loaded once by the first resume(); if any file sample fails to load, all file samples are
	 * set to null together.
	 */
	private static Sample recalcSample, turnSample, fallbackSample,
		leftSample, rightSample, recalcCannedSample, tripleBeepSample;

	/**
	 * True while a SoundQuery is outstanding, which stops fillAudioCache from starting a second
	 * one; onSuccess, onError and recalculateRoute clear it.
	 */
	private boolean audioFilling;
	
	/** Whether the maneuver prompts have been played */
	private boolean farPromptPlayed, nearPromptPlayed;

	/**
	 * Empty array used only as a monitor for audioTask and audioFilling, separate from `lock`.
	 */
	private byte[] audioLock = {};
	
	/**
	 * Guards route, destination, position and state changes made from timer, callback and caller
	 * threads.
	 */
	private Object lock;
	
	/**
	 * Value of the vehicle setting, where 1 means pedestrian; it can be null when the setting is
	 * absent, so every read checks for null first.
	 */
	private Integer voiceMode = new Integer(0);
	
	/**
	 * Cached start of the sun interval in ms; -1 makes getTimeOfDayStatus recompute it from the
	 * current position.
	 */
	private long nextDayStart = -1;
	
	/**
	 * Cached end of the sun interval; reset to -1 together with nextDayStart.
	 */
	private long nextDayEnd = -1;
	
	/** Number of consecutive invalid fixes, capped at 45 */
	private static int invalidFixCount;

	/** Async task implementations */
	private Loadable pendingCalc, audioTask;
	
	/** Route building/probe queue */
	private AsyncNavUpdater taskQueue;
	
	/**
	 * Matcher for the active route; null means no route, and getNavInfo and getSegmentCount test
	 * it.
	 */
	private RouteMatcher currentRoute;
	
	/**
	 * Filled by RouteMatcher.updatePosition (snapped point, leg, distances, segment index) and
	 * read by the prompts and by listeners.
	 */
	private RouteState navInfo;
	
	/** Countdown until the next better-route query */
	private static int betterRouteCountdown = 420;
	
	/**
	 * Receives results of the periodic better-route RouteQuery instead of this object, so those
	 * results never replace the active route.
	 */
	private RouteResultHandler betterRouteCheck;
	
	/**
	 * One-shot gate: setRouteUpdate clears it after submitting a traffic probe, so no further
	 * probe is sent until it is set true again.
	 */
	public static boolean trafficProbeEnabled = true;

	/** Countdown until the next traffic probe */
	private static int trafficProbeCountdown = 420;

	/**
	 * Constructor
	 */
	public Nav() {
		super();
		
		// Published before anything else so getInstance() works for objects built later in the
		// constructor.
		Nav.instance = this;
		
		this.lock = new Object();
		
		this.gpsTrack = new SpeedTracker();
		
		this.listeners = new Vector();

		this.lastStep = 0;
		
		this.audioFilling = false;
		
		this.restartPending = false;
		
		NavProfile profile = NavProfile.getInstance();
		
		this.profileFlags = profile.getWorthlessFlags();
		
		this.routeProfile = profile.getGuidancePointVersion();
		
		// Read once here; resume() and onPropertyChanged turn it into pedestrianMode.
		this.voiceMode = SystemProperties.getIntegerValue(PreferenceKeys.vehicleKey);
		
		// Starts waiting for a fix; run() leaves state 6 on the first valid sample.
		setState(6, "Nav ctor");
		
		this.navInfo = new RouteState();
		
		this.promptSample = null;
		
		this.promptNext = null;
	}
	
	/**
	 * Throws IllegalStateException until a Nav has been constructed, rather than returning null.
	 */
	public static Nav getInstance() {
		if(instance == null) {
			throw new IllegalStateException("nav yet init'd!");
		} else {
			return instance;
		}
	}
	
	/**
	 * Specify the destination point for navigation to.
	 * @param x X-coordinate of destination
	 * @param y Y-coordinate of destination
	 * @param sourceName Description of source
	 * @param destName Description of destination
	 */
	public final void setDestination(int x, int y, String sourceName, String destName) {
		// Destination, anchor position and route are replaced together under the lock, so run()
		// never sees a new destination with the old route.
		synchronized(lock) {
			this.destX = x;
			this.destY = y;
			// The off-route check measures distance from lastX/lastY, so it is anchored to where
			// the new trip starts.
			this.lastX = this.curX;
			this.lastY = this.curY;
			
			// A fresh timestamp makes onSuccess wait up to 3 s before installing the first route.
			this.lastUpdateTime = System.currentTimeMillis();
			
			// cache dest names for use during reroutes
			this.sourceName = sourceName;
			this.destName = destName;
			
			// Drops the old matcher but keeps the destination just set.
			clearCurrentRoute();
			// While waiting for a fix (6) or in state 8 no request is sent; restartPending makes
			// run()'s state-6 branch start the calculation on the first valid fix.
			if (state != 6 && state != 8) {
				recalculateRoute(0);
			} else {
				// defer reroute start until restart signal received
				restartPending = true;
			}
		}
	}
	
	/**
	 * Returns null whenever no route is active, even though navInfo itself is never cleared.
	 */
	public final RouteState getNavInfo() {
		if(currentRoute == null) {
			return null;
		} else {
			return navInfo;
		}
	}
	
	public final int getSegmentCount() {
		if(currentRoute == null) {
			return 0;
		} else {
			return currentRoute.getManeuverCount();
		}
	}

	/**
	 * Sets the route to follow, or clears it when route is null.
	 * @param route Route record
	 * @param destX X-coordinate of destination
	 * @param destY Y-coordinate of destination
	 */
	public final void setRoute(final TileData route, int destX, int destY) {
		// A non-null route installs a new RouteMatcher and enters state 1; null clears route,
		// destination, prompts and reroute distance and enters state 0.
		this.route = route;
		if(route != null) {
			synchronized(lock) {
				this.currentRoute = new RouteMatcher(route, destX, destY);

				this.destX = destX;
				this.destY = destY;

				Logger.getInstance().info("Nav: Switching to NOT_STARTED state 0");
				this.setState(1, "setRoute");

				this.restartPending = false;
				this.navStatus = 0;

				// Radius around the route start for state 1/2: current distance to the start plus
				// 152. Example: 400 from the start gives 552, and run() recalculates once a fix is
				// farther than that from the start.
				this.recalcDistance = (int)GeoUtil.approxDistance(
						this.curX, this.curY, 
						this.currentRoute.getStartX(), this.currentRoute.getStartY()) + 152;
				// With zero reroute sounds configured only the fallback sound plays; otherwise the
				// first maneuver's road name is spoken, and its toward and next-road names are
				// staged for the first maneuver change.
				if (NavProfile.getInstance().getNumSoundsOnReroute() == 0) {
					try {
						if (fallbackSample != null && SampleManager.isAvailable()) {
							fallbackSample.play();
						}
					} catch(Exception ex) {
					}
				} else if (currentRoute.getManeuverCount() > 0) {
					Maneuver leg = currentRoute.getManeuver(0);
					saySample(leg.getRoadName(), leg.getDestination());
					
					promptSample = leg.getTowardName();
					promptNext = leg.getNextRoad();
				}

				// The cache is emptied and audioFilling forced false so fillAudioCache starts a
				// fresh prefetch for the new route even if an older fill was outstanding.
				SampleCache.getInstance().clear();
				audioFilling = false;
				fillAudioCache(false);
			}
		} else {
			synchronized(lock) {
				currentRoute = null;
				this.route = null;

				// setRoute(null) clears the destination, so clearCurrentRoute saves and restores
				// it.
				this.destX = 0;
				// Destination is zeroed here; callers that must keep it go through
				// clearCurrentRoute.
				this.destY = 0;

				this.setState(0, "setRoute; route==null");

				recalcDistance=0;

				this.restartPending = false;

				this.navStatus = 0;
				
				promptSample = null;
				promptNext = null;

			}
		}
	}

	public final void addListener(RouteListener listener) {
		this.listeners.addElement(listener);
	}
	
	public final void removeListener(RouteListener listener) {
		this.listeners.removeElement(listener);
	}

	public final int getSegmentIndex() {
		return navInfo.segmentIndex;
	}

	public final int getState() {
		return state;
	}

	public final TileData getRoute() {
		return this.route;
	}

	/**
	 * @return <code>true</code> if navigation has been started/initialized,
	 * 		else <code>false</code>
	 */
	public final boolean isNavigating() {
		// Not navigating in state 0, or while waiting (6 or 8) with no restart queued; every other
		// state counts as navigating.
		if (this.state == 0 || 
				((this.state == 6 || this.state == 8) && this.restartPending==false)) {
			return false;
		}
		return true;
	}

	/*
	 * Releases the cached prompt samples.
	 */
	public final void init() {
		// turnSample and tripleBeepSample are left untouched here.
		Nav.recalcCannedSample = null;
		Nav.recalcSample = null;
		Nav.leftSample = null;
		Nav.rightSample = null;
		Nav.fallbackSample = null;
	}
	
	public final void pause() {
	}
	
	public final void resume() {
		// Profile-derived values are refreshed on every resume; samples, listeners, task queue and
		// timer are set up only while initialized is false.
		NavProfile profile = NavProfile.getInstance();
		// Example: a cache limit of 10 gives 5; setRouteUpdate prefetches whenever the cache holds
		// 5 or fewer samples.
		Nav.halfSoundBuffer = SampleCache.getLimit() / 2;
		this.pedestrianMode = false;
		if(voiceMode != null && voiceMode.intValue() == 1) {
			this.pedestrianMode = true;
		}
		Nav.pvtValues = profile.getRecalcDistanceTable();
		Nav.pvtMode = profile.getOffRouteHeadingAngle();
		Nav.speedScale = profile.getProjectionTime();
		Nav.distanceUnit = profile.getOffRouteDistance();

		if (!Nav.initialized) {
			try {
				final String prefix = "/" + SystemProperties.getValue("Sound-File-Prefix");
				
				final int fmt = SoundSettings.getFormat();
				
				Logger.getInstance().info("Loading Recalc Sound");
				try {
					// Has its own try so a missing canned sample does not stop the file samples
					// from loading.
					Nav.recalcCannedSample = SampleManager.createSample(null, -1, "VPM_RECALCULATING");
				} catch(Exception ex) {
					Logger.getInstance().info("Failed to load canned recalculating sample");
				}
				Nav.recalcSample = SampleManager.loadSample(prefix + "e.snd", fmt);
				// then turn sample
				Nav.turnSample = SampleManager.loadSample(prefix + "t.snd", fmt);
				Nav.leftSample = SampleManager.loadSample(prefix + "l.snd", fmt);
				Nav.rightSample = SampleManager.loadSample(prefix + "r.snd", fmt);
				// new route sound
				Nav.fallbackSample = SampleManager.loadSample(prefix + "f.snd", fmt);
				Nav.tripleBeepSample = SampleManager.loadSample("/triple_beep.amr", 2);
				
			} catch(Exception ex) {
				Logger.getInstance().info("Failed to load the fallback samples (turn/new route/recalculate): " + ex.toString());
				Nav.turnSample = null;
				Nav.rightSample = null;
				Nav.leftSample = null;
				Nav.recalcSample = null;
				Nav.fallbackSample = null;
				Nav.tripleBeepSample = null;
			}
			// Each of these settings reaches onPropertyChanged, which may clear and recalculate
			// the route.
			SystemProperties.addListener(PreferenceKeys.avoidancesKey, this);
			SystemProperties.addListener(SettingKeys.mapSet, this);
			SystemProperties.addListener(PreferenceKeys.routePreferenceKey, this);
			SystemProperties.addListener(SettingKeys.distanceUnits, this);
			SystemProperties.addListener(PreferenceKeys.vehicleKey, this);
			
			LocaleManager.setLocaleSetting(this);
			
			// same for safety cameras
			SystemProperties.addListener(PreferenceKeys.cameraAlertsKey, this);
			
			// The PVT service is fetched and subscribed only after the samples and task queue
			// setup begins, and paint() below uses it.
			Nav.pvtManager = PvtService.getInstance();

			Nav.pvtManager.addListener(this);
			
			// Must exist before the first recalculateRoute(), which submits to it.
			this.taskQueue = new AsyncNavUpdater(this);
			
			// start in waiting mode
			setState(6, "run()-begin");
			
			// deliver initial events
			paint(pvtManager);
			
			// Created once; later resume() calls only reschedule it.
			timer = new DelayTimer(this, 1000L);
			
		}
		timer.schedule();
		Nav.initialized = true;
	}
	
	public final void stop() {
		// Stops new fixes from arriving; samples already queued remain in gpsTrack.
		Nav.pvtManager.removeListener(this);
		timer.reschedule();
	}
	
	public final void run() {
		// Each sample is {x, y, bearing, speed, flags}; the loop drains every queued sample on
		// each timer tick.
		int[] curPosition = null;
		for(;(curPosition = gpsTrack.getSample()) != null;) {
			
			synchronized (lock) {

				try {

					int x = curPosition[0];
					int y = curPosition[1];
					int bearing = curPosition[2];
					int speed = curPosition[3];
					int flags = curPosition[4];
					boolean invalidFix = true;
					// The flags high bit marks an invalid fix; only a valid fix moves prevX/prevY
					// and the bearing.
					if ((flags & 0x80000000) == 0) {
						this.prevX = this.curX;
						this.prevY = this.curY;
						this.curBearing = bearing;
						invalidFix = false;
					}

					// Kept to detect a large jump in Y after the state step, which invalidates the
					// cached sun times.
					int oldY = this.curY;

					switch (this.state) {
					case 0:
						if (!invalidFix) {
							setPosition(x, y, bearing);
						}
						break;
					case 1:
					case 2: {
						if (!invalidFix) {
							int startX = this.currentRoute.getStartX();
							int startY = this.currentRoute.getStartY();
							// In state 1/2, distanceToNext is the distance to the route start, not
							// to a maneuver.
							navInfo.distanceToNext = (int)GeoUtil.approxDistance(x, y, startX, startY);

							int res = currentRoute.updatePosition(x, y, bearing, speed, navInfo);

							// Results 0 and 2 mean the fix matched the route: position snaps to
							// the route and state 3 begins; any other result keeps waiting and
							// recalculates if the fix has left the recalcDistance radius.
							if (0 != res && 2 != res) {
								this.curX = x;
								this.curY = y;
								this.curBearing = bearing;
								lastX = this.curX;
								lastY = this.curY;
								if (GeoUtil.approxDistance(x, y, startX, startY) > recalcDistance) {
									// Back-dated 3 s so the recalculated route is installed
									// without onSuccess's wait.
									lastUpdateTime = System.currentTimeMillis() - 3000L;
									// off-route.  Try to get audio resources.
									recalculateRoute(3);
								} else {
									lastUpdateTime = System.currentTimeMillis() - 3000L;
								}
							} else {
								this.curX = navInfo.snappedX;
								this.curY = navInfo.snappedY;
								this.setState(3, "stateNotStarted()");
								this.navStatus = 2;
							}
						}
					}
						break;
					case 3:
						setRouteUpdate(x, y, bearing, speed, flags, invalidFix);
						break;
					case 4:
						// After arrival an invalid fix only refreshes both distances with the
						// straight line from the last position to the destination; a valid fix
						// falls through to the state-5 handling.
						if (invalidFix) {
							navInfo.distanceToDest = (int)GeoUtil.approxDistance(this.curX, this.curY, this.destX, this.destY);
							navInfo.distanceToNext = navInfo.distanceToDest;
							break;
						}
						// fall through
					case 5:
						if (!invalidFix) {
							if (this.currentRoute != null) {
								int retCode = currentRoute.updatePosition(x, y, bearing, speed, navInfo);

								// A match (0, 2 or 3) while recalculating or arrived means the old
								// route still fits, so it is resumed and the pending recalculation
								// cancelled.
								if(0 != retCode && 2 != retCode && 3 != retCode) {
									this.curX = x;
									this.curY = y;
									this.curBearing = bearing;
									this.lastX = this.curX;
									this.lastY = this.curY;
								} else {
									// reestablish spatial sync
									resumeOriginalRoute();
								}
							} else {
								setPosition(x, y, bearing);
							}
						}
						break;
					case 6:
						if (!invalidFix) {
							this.curX = x;
							this.curY = y;
							this.curBearing = bearing;
							this.lastX = x;
							this.lastY = y;
							this.lastUpdateTime = System.currentTimeMillis();
							setState(0, "stateWaitingForGps()");

							// A queued restart requests a route, with sound and mode bit 2 when a
							// route already existed (mode 3) and silently otherwise (mode 0);
							// without one the state returns to 3 if a route is held, else 0.
							if (restartPending) {
								int flag = 0;
								if(this.currentRoute != null) {
									flag = 3;
								}
								this.recalculateRoute(flag);
								this.restartPending = false;
							} else if (this.currentRoute != null) {
								setState(3, "stateWaitingForGps");
							} else {
								setState(0, "stateWaitingForGps");
							}
						}
						break;
					case 7: {
						// Starts at 1 so an invalid fix or a missing route counts as off-route.
						int rval = 1;
						if(!invalidFix && currentRoute != null) {
							rval = this.currentRoute.updatePosition(
									x, y,
									bearing, speed,
									this.navInfo);
						}

						if(0 != rval && 2 != rval && 3 != rval) {
							// The first unmatched sample re-anchors the off-route check and fires
							// event 5; the 21st consecutive one (pre-increment 20, post 21)
							// retries with mode 2 and restarts the count.
							if (offRouteCount++ == 0) {
								lastX = this.curX;
								lastY = this.curY;
								lastUpdateTime = System.currentTimeMillis();
								this.notifyListeners(5);
							} else if (offRouteCount > 20) {
								this.recalculateRoute(2);
								offRouteCount = 0;
							}
							this.curX = x;
							this.curY = y;
							this.curBearing = bearing;
						} else {
							this.offRouteCount = 0;

							this.resumeOriginalRoute();
						}
					}
						break;
					case 8:
						break;
					default:
						this.lastUpdateTime = System.currentTimeMillis();
						this.curBearing = 0;
						if (!invalidFix) {
							this.curX = x;
							this.curY = y;
							this.lastX = this.curX;
							this.lastY = this.curY;
						}
						break;
					}

					// A Y change beyond this threshold between samples forces getTimeOfDayStatus
					// to recompute the sun times.
					if(Math.abs(oldY - y) > 178956970) {
						nextDayStart = -1;
						nextDayEnd = -1;
					}
					int promptSchedule = getTimeOfDayStatus();
					// Status 2 (no position) is never reported; any other change fires event 9 to
					// listeners.
					if(promptSchedule != promptLevel && promptSchedule != 2){
						promptLevel = promptSchedule;
						notifyListeners(9);
					}

				} catch(OutOfMemoryError ex) {
					// Emptying the sample cache frees the largest objects this class holds before
					// the next sample.
					SampleCache.getInstance().clear();
					Logger.getInstance().info("In Nav.run() - " + ex.toString());
				} catch(Throwable ex) {
					ex.printStackTrace();
					Logger.getInstance().info("In Nav.run() - " + ex.toString());
				} finally {
					// Listeners get a position event after every valid sample, even when its
					// processing threw.
					if(((curPosition[4]) & 0x80000000) == 0) {
						this.notifyListeners(0);
					}
				}
			}
		}
	}
	
	/**
	 * Stops navigation and drops the current route.
	 */
	public final void stopNavigation() {
		synchronized (lock) {

			// The state is captured first because setRoute(null) always moves to state 0.
			int original = this.state;
			setRoute(null, 0, 0);
			if (original != 6) {
				this.setState(0, "stopNavigation()");
			} else {
				// drop back to no route, but retain current location
				this.restartPending = false;
				// A Nav waiting for a fix keeps waiting, but with no restart queued.
				this.setState(6, "stopNavigation()");
			}
		}
	}

	private void arriveAtDestination() {
		// Uses the last maneuver; the arrival prompt is spoken only on the first call, before the
		// state becomes 4.
		Maneuver destLeg = currentRoute.getManeuver(currentRoute.getManeuverCount()-1);
		if(this.state != 4 &&
				destLeg != null) {
			saySample(destLeg.getRoadName(), destLeg.getDestination());
		}
		navStatus = 3;
		this.setState(4, "arriveAtDestination()");
		this.notifyListeners(1);
	}
	
	/**
	 * Plays the named sample, falling back to the canned one.
	 * @param name Name of the cached sample
	 * @param cannedName Name of the canned fallback sample
	 * @return <code>false</code> if nothing could be played
	 */
	private static boolean saySample(String name, String cannedName) {
		// Returns true when name is null (nothing to say), and false when no sample could be found
		// or played. A cached sample is removed from the cache as it plays, and the canned name is
		// built only on a cache miss.
		boolean rval = false;
		if(name != null) {
			Sample sample = SampleCache.getInstance().remove(name);
			if(sample == null && cannedName != null) {
				try {
					sample = SampleManager.createSample(null, -1, cannedName);
				} catch(Exception ex) {
					sample = null;
				}
			}
			

			try {
				if(sample != null) {
					sample.play();
					rval = true;
				}
			} catch(Exception ex) {
				Logger.getInstance().info("In saySample:" + ex.toString());
			}
		} else {
			rval = true;
		}
		return rval;
	}

	public final int getSpeedLimit() {
		return this.navInfo.speedLimit;
	}

	public final int getDistanceToNext() {
		// Negative distances from the matcher are reported as 0.
		int rval = this.navInfo.distanceToNext;
		if(rval < 0) {
			rval = 0;
		}
		return rval;
	}

	/** Notify self of new position information
	 * @param service PVT service delivering the position
	 */
	public final void paint(PvtService service) {
		// Fixes are queued only while the PVT service reports state 0; exactly 0,0 is treated as
		// no fix.
		if(service.getState() == 0) {
			if(service.getLatitude() == 0 && service.getLongitude() == 0) {
				return;
			}
			// Paint-side samples always carry flags 0, so they count as valid fixes in run().
			gpsTrack.addSample(
					service.getLatitude(), service.getLongitude(), 
					service.getHeading(), service.getSpeed(), 0);

			// leave pedestrian mode once moving
			if(voiceMode != null && voiceMode.intValue() == 1) {
				// Profile bit 0x2 picks the tracker's smoothed speed instead of the raw PVT speed,
				// the same choice made in getElapsedTime and isGpsSignalLost.
				long speed = 0;
				if((this.profileFlags & 0x00000002) == 0) {
					speed = service.getSpeed();
				} else {
					speed = gpsTrack.getSpeed();
				}
	
				// Above speed 5 the vehicle setting is written back as 0, leaving pedestrian mode.
				final boolean isStopped = speed <= 5 ? true : false;
				if(!isStopped) {
					String noPedSetting = String.valueOf(0);
					SystemProperties.setValue(
							PreferenceKeys.vehicleKey,
							noPedSetting);
				}
			}
			// Processes the sample now rather than waiting up to a second for the next tick.
			if(this.timer != null)
				timer.runNow();
		}
	}
	
	private void setPosition(int lat, int lon, int bearing) {
		this.prevX = this.curX;
		this.prevY = this.curY;
		this.curX = lat;
		this.curY = lon;
		this.curBearing = bearing;
		this.lastX = this.curX;
		this.lastY = this.curY;
		// Back-dated 3 s so a route arriving soon after is installed without onSuccess's wait.
		this.lastUpdateTime = System.currentTimeMillis() - 3000L;
	}
	
	/**
	 * The state-3 step: match the fix, handle maneuver changes and off-route radius, speak
	 * prompts, prefetch audio, then run the better-route, traffic-probe and camera checks.
	 */
	private void setRouteUpdate(final int curX, final int curY, int bearing, int speed, int flags, boolean invalidFix) {
		if(invalidFix) {
			// Counts consecutive invalid fixes up to 45; a valid fix resets it to 0.
			invalidFixCount = invalidFixCount < 45 ? invalidFixCount + 1 : 45;
		} else {
			invalidFixCount = 0;
		}
		
		// With profile bit 1, the bearing is withheld (-1) from matching unless the position moved
		// more than 10 since the previous fix.
		int matchBearing = this.curBearing;
		if((profileFlags & 1) != 0) {
			matchBearing = -1;
			long dist = GeoUtil.approxDistance(prevX, prevY, curX, curY);

			if (dist > 10L) {
				matchBearing = this.curBearing;
			}
		}
		int retCode = currentRoute.updatePosition(
				curX, curY, matchBearing, speed, navInfo);

		// Result 2 marks a new maneuver: prompt flags reset, the previous leg's staged names are
		// spoken, and the new leg's names are staged for the next change.
		if(2 == retCode) {
			Maneuver leg = navInfo.leg;
			
			farPromptPlayed = false;
			nearPromptPlayed = false;

			navStatus = 1;
			// Status 1 normally, 2 when the matcher gives no next road name.
			if(this.navInfo.nextRoadName == null) {
				navStatus = 2;
			}

			// refill the cache if the upcoming names are missing
			SampleCache cache = SampleCache.getInstance();
			// Prefetch is started only when the new leg's road name, or else its exit sign text,
			// is not already cached.
			if(leg.getRoadName() != null &&
					!cache.contains(leg.getRoadName())) {
				fillAudioCache(false);
			} else if(leg.getExitSignText() != null &&
					!cache.contains(leg.getExitSignText())) {
				fillAudioCache(false);
			} 
			
			saySample(promptSample, promptNext);
			promptSample = leg.getTowardName();
			promptNext = leg.getNextRoad();
			
			notifyListeners(10);
		}

		if(0 != retCode &&
				2 != retCode) {

			// Only result 1 is checked against the off-route radius; lastX/lastY are not moved
			// here, so the distance grows from the last matched position.
			if(1 == retCode) {
				this.curBearing = bearing;
				this.curX = curX;
				this.curY = curY;
				int off = 65536;
				if(navInfo.roadClass >= 0 && navInfo.roadClass < rerouteThresholds.length) {
					off = rerouteThresholds[navInfo.roadClass];
				}
				
				// Radius = road-class multiplier times distanceUnit. Example: class 4 has 1.5
				// (98304 in 16.16), so distanceUnit 100 gives 150; class 0 or an out-of-range
				// class gives 100.
				final int oor = Fixed16Math.multiply(off, distanceUnit << 16) >> 16;
				// check the distance between last call and now
				if(GeoUtil.approxDistance(curX, curY, lastX, lastY) > oor) {
					// 152 = ~500 feet
					final long distToDest = GeoUtil.approxDistance(curX, curY, destX, destY);
					// Off-route close to the destination counts as arrival instead of a
					// recalculation.
					if(distToDest < 152L) {
						this.arriveAtDestination();
					} else if(this.pedestrianMode) {
						setState(1, "Pedestrian Mode Reroute");
					} else {
						Logger.getInstance().info("Recalculating");
						this.curX = curX;
						this.curY = curY;
						this.curBearing = bearing;
						this.setState(5, "stateEnRoute");
						this.recalculateRoute(3);
					}
				}
			}
		} else {
			this.lastX = curX;
			this.lastY = curY;
			this.prevX = this.curX;
			this.prevY = this.curY;
			this.curX = curX;
			this.curY = curY;

			// Event 1 fires once per segment index change.
			if(this.lastStep != this.navInfo.segmentIndex) {
				this.lastStep = this.navInfo.segmentIndex;
				this.notifyListeners(1);
			}

			lastStep = this.navInfo.segmentIndex;

			// From segment index 2 on, outside pedestrian mode, the shown position is the snapped
			// route point and bearing rather than the raw fix.
			if(lastStep > 1 && !pedestrianMode) {
				this.curX = this.navInfo.snappedX;
				this.curY = this.navInfo.snappedY;
				this.curBearing = this.navInfo.snappedBearing;
			}

			// On the last segment, when the straight line to the destination is longer than 8045
			// while the matcher says less than 8045 remains, the route is dropped and recalculated
			// with mode 2.
			if (this.navInfo.segmentIndex == currentRoute.getLastSegmentIndex()
					&& GeoUtil.approxDistance(this.curX, this.curY, destX, destY) > 8045L
					&& this.navInfo.distanceToNext < 8045) {
				clearCurrentRoute();
				this.recalculateRoute(2);
			}
			
			// With profile bit 0x2 the speed for dead reckoning is a fixed value per road class
			// instead of the measured speed.
			if((profileFlags & 0x00000002) !=0) {
				switch(this.navInfo.roadClass) {
				case 2:
					speed = 11;
					break;
				case 3:
					speed = 15;
					break;
				case 5:
					speed = 26;
					break;
				case 6:
					speed = 31;
					break;
				case 7:
					speed = 35;
					break;
				default:
					speed = 20;
				}
			}
			// extrapolated distance covered during consecutive invalid fixes
			int distanceTraversed = invalidFixCount * speed;
			if(currentRoute != null) try {
				Maneuver leg = navInfo.leg;
				String roadName = leg.getRoadName();
				String destName = leg.getDestination();
				
				int near = navInfo.distanceToNext - distanceTraversed;
				// The far prompt fires once per maneuver when the remaining distance drops below
				// the leg's getManeuver() value and audio is available.
				if(!farPromptPlayed && near < leg.getManeuver()) {
					if(SampleManager.isAvailable()) {
						navStatus = 3;
						this.notifyListeners(3);
						if(!this.pedestrianMode) {
							// A generic sound plays only if the named prompt could not be spoken
							// and the leg does not suppress turn sounds.
							if(
								false == saySample(roadName, destName) &&
								this.navInfo.suppressTurnSound == false) {
	
								int turnDir = leg.getLength();
								try {
									if(!this.navInfo.suppressTurnSound) {
										// Low five bits equal to 3 choose a side sound, bit 0x20
										// picking left: 0x23 plays left, 0x03 plays right; any
										// other value plays the generic turn sound.
										if((turnDir & 0x1f) == 3) {
											if((turnDir & 0x20) != 0) {
												Nav.leftSample.play();
											} else {
												Nav.rightSample.play();
											}
										} else {
											Nav.turnSample.play();
										}
									}
								} catch(Exception ex) {
								}
							}
							
							// Both flags are set, so the near prompt is skipped once the far one
							// has played.
							farPromptPlayed = true;
							nearPromptPlayed = true;
	
							// A prompt for the last maneuver is also the arrival.
							if(this.navInfo.maneuverIndex == this.currentRoute.getManeuverCount()-1) {
								this.arriveAtDestination();
							}
						} else {
							farPromptPlayed = true;
							nearPromptPlayed = true;
						}
					}
				}
				
				
				String prompt = leg.getExitSignText();
				String tmp = leg.getExitSignText();
				
				// The near prompt uses the leg's getExitNumber() value as its distance threshold
				// and speaks the exit sign text, which doubles as its own canned name.
				if(!nearPromptPlayed && near < leg.getExitNumber()) {
					if(SampleManager.isAvailable()) {
						this.navStatus = 2;
						notifyListeners(2);
						if(!pedestrianMode) {
							saySample(prompt,tmp);
							nearPromptPlayed = true;
						}
					}
				}
				Vector lookAhead = currentRoute.getUpcomingNames();
				// Prefetch runs when the cache is at or below half its limit, or when the first
				// upcoming name is missing; inside the near threshold, savePrompt keeps the
				// current leg's names out of the request.
				if(lookAhead.size() > 0) {
					String next = (String)lookAhead.firstElement();
					if(!audioFilling) {
						if(
								SampleCache.getInstance().size() <= 
									Nav.halfSoundBuffer) {
							fillAudioCache(near < leg.getExitNumber());
						} else if(!SampleCache.getInstance().contains(next)) {
							fillAudioCache(near < leg.getExitNumber());
						}
					}
				}
			} catch(Exception ex) {
				Logger.getInstance().info("In updateNav - " + ex.toString());
			}

		}
		
		// The countdown falls once per state-3 step while the setting and subscription allow it;
		// at 0 a query is sent to betterRouteCheck and the count restarts at 420.
		if(SystemProperties.getBooleanOrDefault("Nav-Better-Route", false) 
				&& SubscriptionManager.getInstance().isAllowed(2)) {
			betterRouteCountdown--;
			betterRouteCheck = new RouteResultHandler();
			if(betterRouteCountdown <= 0) {
				RouteQuery task = new RouteQuery(
						betterRouteCheck,
						this.curX, this.curY,
						destX, destY,
						bearing,
						sourceName, destName,
						routeProfile,
						getElapsedTime(),
						(flags & 2) != 0,
						navInfo.speedLimit);
				this.taskQueue.submit(task);

				betterRouteCountdown = 420;
			}
		}

		// Short-circuiting means the countdown falls only while the setting is on; once it is at
		// or below 0 a single probe is sent and trafficProbeEnabled is cleared.
		if(SystemProperties.getBooleanOrDefault("Nav-Traffic-Probe", false) && (--trafficProbeCountdown) <= 0
				&& Nav.trafficProbeEnabled) {
			Loadable probe = ServerRequests.searchByCoordinates(
					new UpdateCheckHandler(),
					speed+"",
					bearing+"",
					this.curX+"",
					this.curY+"");
			probe.submit();
			Nav.trafficProbeEnabled = false;
		}
		
		/*
		 * Safety Camera/Red Light Camera Check
		 */
		if(SystemProperties.getValue("Nav-Safety-Cam") != null && 
				SystemProperties.getIntegerOrDefault(PreferenceKeys.cameraAlertsKey, 0).intValue() > 0) {
			
			safetyCams.updatePosition(this.curX, this.curY);
			
			// A reached camera (event 13) or a nearby one (event 12) ends the step early, so only
			// one camera event is raised per fix.
			if(safetyCams.matchReached(this.curX, this.curY) != 0) {
				if(SystemProperties.getIntegerOrDefault(PreferenceKeys.cameraAlertsKey, 0).intValue() == 2) try {
					tripleBeepSample.play();
				} catch (Exception e) {
					// ignore
				}
				notifyListeners(13);
				return;
			}
			if(safetyCams.matchNearby(this.curX, this.curY) != 0) {
				if(SystemProperties.getIntegerOrDefault(PreferenceKeys.cameraAlertsKey, 0).intValue() == 2) try {
					tripleBeepSample.play();
				} catch (Exception e) {
					// ignore
				}
				notifyListeners(12);
				return;
			}
			safetyCams.isOffRoute(bearing, this.curX, this.curY);
		}
	}
	
	public final void onTrafficProbe() {
		// Forwards a traffic probe response to listeners as onReroute (event 11).
		this.notifyListeners(11);
	}
	
	/**
	 * Lets a caller delay or hasten the next traffic probe; setRouteUpdate decrements it.
	 */
	public static void setTrafficProbeCountdown(int time) {
		trafficProbeCountdown = time;
	}
	
	/**
	 * Codes: 0 position, 1 segment, 2 progress, 3 error, 4 complete, 5 to 8 onDistance(1 to 4), 9
	 * time of day, 10 cancel, 11 reroute; other codes do nothing. A listener that throws is logged
	 * and the rest are still called.
	 */
	private void notifyListeners(int type) {
		
		RouteListener curListener;
		for(int i=0; i<listeners.size(); i++) {
			
			curListener = (RouteListener)this.listeners.elementAt(i);

			try {
				switch(type) {
				case 0: 
					curListener.onPosition(curX, curY, curBearing);
					break;
				case 1:
					curListener.onSegmentChanged(this.navInfo.segmentIndex);
					break;
				case 2:
					curListener.onProgress(this.navInfo.promptId);
					break;
				case 3:
					curListener.onError(this.navInfo.promptId);
					break;
				case 4:
					curListener.onComplete();
					break;
				case 5:
					curListener.onDistance(1);
					break;
				case 6:
					curListener.onDistance(2);
					break;
				case 7:
					curListener.onDistance(3);
					break;
				case 8:
					curListener.onDistance(4);
					break;
				case 9:
					curListener.onTime(this.promptLevel);
					break;
				case 10:
					curListener.onCancel();
					break;
				case 11:
					curListener.onReroute();
					break;
				default:break;
				}
			} catch(Exception ex) {
				Logger.getInstance().info("In Nav.notifyListeners");
				Logger.getInstance().info(curListener.toString());
				Logger.getInstance().info(type+"");
				Logger.getInstance().info(ex.toString());
			}
		}
		
	}

	/**
	 * Speed times speedScale. Example: speed 20 with a projection time of 30 gives 600.
	 */
	private int getElapsedTime() {
		int elapsed = 0;
		int speed = 0;
		if((profileFlags & 0x00000002) == 0) {
			speed = pvtManager.getSpeed();
		} else {
			speed = (int)gpsTrack.getSpeed();
		}
		elapsed = speed * speedScale;
		return elapsed;
	}
	
	public final String getNextRoadName() {
		return this.navInfo.nextRoadName;
	}
	
	/**
	 * Drops the current route but keeps the destination.
	 */
	private void clearCurrentRoute() {
		synchronized(this.lock) {
			// setRoute(null) zeroes the destination and forces state 0, so the destination is
			// restored and states 6 and 8 are put back.
			int oldState = state;
			
			int oldX = this.destX, oldY = this.destY; 
			
			setRoute(null, 0, 0);

			this.destX = oldX;
			this.destY = oldY;
			
			if(oldState == 6 ||
					oldState == 8) {
				setState(oldState, "clearCurrentRoute()");
			}
		}
	}
	
	/**
	 * Mode bit 1 plays the recalculation sound (the canned one when bandwidth flag 4 is set); bit
	 * 2 goes to RouteQuery as its boolean. Modes 0 to 3 are all used by callers.
	 */
	private void recalculateRoute(int mode) {
		synchronized(lock) {
			int destX = this.destX; 
			int destY = this.destY; 
			
			if((mode & 1) != 0 && recalcSample != null && 
					SampleManager.isAvailable()) {
				try {
					if((SystemProperties.getIntegerOrDefault(SettingKeys.bandwidthUsage, 0).intValue() & 
							4) != 0) {
						recalcCannedSample.play();
					} else {
						recalcSample.play();
					}
				} catch(Exception ex) {
				}
			}
			
			// get bearing to pass to server for route direction
			int bearing=-1;
			// The bearing is sent only when moving: PVT speed above 5, or with profile bit 0x2
			// more than 3 moved since the previous fix; otherwise -1.
			if((profileFlags & 0x00000002) == 0) {
				if(pvtManager.getSpeed() > 5) {
					bearing = this.curBearing;
				}
			} else {
				long dist = GeoUtil.approxDistance(prevX, prevY,
						curX, curY);
				if(dist > 3L) {
					bearing = this.curBearing;
				}
			}

			// The outstanding sound query is reset and its flag cleared, so the new route can
			// start its own prefetch.
			synchronized(audioLock) {
				if(audioTask != null) {
					audioTask.reset();
				}

				audioFilling = false;
			}
			SampleCache.getInstance().clear();

			int elapsedTime = getElapsedTime();

			// Any earlier route request is reset so only the newest result is expected.
			if(pendingCalc != null) {
				pendingCalc.reset();
			}
			pendingCalc = new RouteQuery(
					this,
					curX, curY,
					destX, destY,
					bearing,
					sourceName, destName,
					routeProfile,
					elapsedTime,
					(mode & 2) != 0,
					-1);
			this.destX = destX;
			this.destY = destY;
			this.taskQueue.submit((RouteLabeled) pendingCalc);
			// State 5 makes onSuccess accept the result and lets run() resume the old route if the
			// fix matches it again.
			this.setState(5, "recalculateRoute()");

			this.notifyListeners(4);
		}
	}

	private void fillAudioCache(boolean savePrompt) {
		// Needs a non-null currentRoute even when no fill is started.
		Vector newAudio = new Vector();
		Vector holdAudio = currentRoute.getActiveNames();
		Vector loadAudio = currentRoute.getUpcomingNames();
		SampleCache cache = SampleCache.getInstance();
		// ensure single-threaded sample caching
		if(!audioFilling) {
	
			if(pedestrianMode) {
				audioFilling = false;
				return;
			}
			// Names from getActiveNames are removed from the cache before new names are chosen.
			for(int i=0; i<holdAudio.size(); i++) {
				cache.remove((String)holdAudio.elementAt(i));
			}
	
			// ensure memory duty and full-load safety
			for(int i=0; i<loadAudio.size() && (cache.size() + newAudio.size()) <= SampleCache.getLimit() &&
				newAudio.size() <= 4; i++) {
				String opt = (String)loadAudio.elementAt(i);
				// savePrompt needs navInfo.leg to be set, since its three names are compared here.
				if(savePrompt && (opt.equals(
						this.navInfo.leg.getTowardName()) || opt.equals(this.navInfo.leg.getExitSignText()) ||
						opt.equals(this.navInfo.leg.getRoadName())
						)) {
					continue;
				}
				if(!cache.contains(opt)) {
					newAudio.addElement(opt);
				}
			}
			
			try {
				if(newAudio.size() > 0) {
					String[] sampReq = new String[newAudio.size()];
					newAudio.copyInto(sampReq);
					
					synchronized(this.audioLock) {
						// The SoundQuery reports back to onSuccess with a SampleGroup, or to
						// onError.
						audioTask = SoundQuery.create(this, sampReq);
						audioFilling = true;
						audioTask.submit();
					}
				}
			} catch(Exception ex) {
				Logger.getInstance().info("in fillAudioCache:" + ex.toString());
			} 
		}
	}

	/**
	 * Called from run() while `lock` is already held; it cancels the pending recalculation, snaps
	 * to the matched point and announces the kept route to listeners again.
	 */
	private void resumeOriginalRoute() {
		// clear existing recalc, if applicable
		if(pendingCalc != null) {
			pendingCalc.reset();
		}
		
		this.curX = this.navInfo.snappedX;
		this.curY = this.navInfo.snappedY;
		
		this.lastX = this.curX;
		this.lastY = this.curY;

		RouteListener curListener;
		int length = listeners.size();
		for(int i=0; i<length; i++) {
			curListener = (RouteListener)this.listeners.elementAt(i);
			curListener.onRouteReceived(route);
		}
		this.setState(3, "resumeOriginalRoute()");
	}
	
	public final void onSuccess(Object result) {
		// Results come back as samples and names paired by index and are stored in the cache; the
		// fill flags are then cleared so the next prefetch can start.
		if(result instanceof SampleGroup) {
			SampleGroup group = (SampleGroup)result;

			Sample[] clips = group.getSamples();
			String[] names = group.getNames();

			for(int i=0; i<clips.length; i++) {
				SampleCache.getInstance().put(names[i], clips[i]);
			}
			synchronized(this.audioLock) {
				this.audioFilling = false;
				this.audioTask = null;
			}
		} else if(result instanceof TileData) {
			final String delayState = SystemProperties.getValueOrDefault("Enable-Nav-Delay", "true");
			Logger.getInstance().info("Nav Delay:  " + delayState);

			// Any value other than "true" for Enable-Nav-Delay installs the route at once.
			if(delayState.equals("true")) {
				try {
					// The route result is held back until 3 s after the last position update: with
					// delay 1200 ms the thread sleeps 1800 ms. Paths that back-date
					// lastUpdateTime by 3000 ms make delay at least 3000, so no sleep happens.
					// The sleep is taken before the lock is held.
					final long delay = System.currentTimeMillis() - lastUpdateTime;
					if(delay > 1000L &&
							delay < 3000L) {
						Thread.sleep(3000L - delay);
					}
				} catch(Exception ex) {
					// throw away interrupts for now
				}
			}
			
			synchronized(this.lock) {
				// Only states 5 and 6 accept a route; a result arriving after another transition
				// is dropped.
				if(state == 5 || state == 6) {
					try {
						// setRoute moves to state 1, and state 2 is set below once cameras and
						// listeners are updated.
						setRoute((TileData)result, destX, destY);

						if(SystemProperties.getValue("Nav-Safety-Cam") != null && 
								SystemProperties.getIntegerOrDefault(PreferenceKeys.cameraAlertsKey, 0).intValue() > 0) {
							safetyCams = new WaypointTracker((TileData)result);
							navInfo.cameraPoints = this.safetyCams.getPoints();
						} else {
							safetyCams = null;
							navInfo.cameraPoints = null;
						}
						
						setState(2, "asyncResponse()");
						for(int i=0; i<listeners.size(); i++) {
							RouteListener curListener = (RouteListener)this.listeners.elementAt(i);
							curListener.onRouteReceived((TileData)result);
						}
					} catch(Exception ex) {
						Logger.getInstance().info("Nav.asyncResponse: " + ex.toString());
						Logger.getInstance().info("Nav: Switching to RECALC_ERROR state 12");
						// A failure while installing leaves state 7 with no matcher, so run()'s
						// state-7 branch retries after 21 unmatched samples.
						setState(7, "asyncResponse");
						currentRoute = null;
					}
				}
			}
		}

	}

	public final void onError(Throwable ex) {

		// Only a failure while recalculating moves to state 7; status 1 also fires event 4 and
		// status 4 fires event 7.
		if(this.state == 5) {
			Logger.getInstance().info("Error loading route - retrying");
			Logger.getInstance().info("Nav: Switching to RECALC_ERROR state 13");
			synchronized(lock) {
				if(ex instanceof StatusException) {
					switch(((StatusException)ex).getStatusCode()) {
					case 1:
						this.notifyListeners(4);
						this.setState(7, "asyncException:" + ((StatusException)ex).getStatusCode());
						break;
					case 4:
						this.notifyListeners(7);
						this.setState(7, "asyncException:" + ((StatusException)ex).getStatusCode());
						break;
					default:
						this.setState(7, "asyncException:" + ((StatusException)ex).getStatusCode());
						break;
					}
				} else {
					this.setState(7, "asyncException");
				}
			}	
		}
		// Any error, including a route error, clears audioFilling so a failed sound query does not
		// block later prefetches.
		if(this.audioFilling) {
			audioFilling = false;
			return;
		}
	}

	public final void onStateChanged(int state) {
		Logger.getInstance().info("PVT state changed to: " + state);
		synchronized(lock) {
			// Any PVT state change invalidates the cached sun times.
			this.nextDayStart = -1;
			this.nextDayEnd = -1;
			// On a non-zero PVT state the Nav waits for a fix (6): states with an active request
			// or route queue a restart, 3 and 6 keep their route, and others drop the route.
			if(state != 0) {
				switch(this.state) {
				case 1:
				case 2:
				case 5:
				case 7:
					restartPending = true;
					break;
				case 3:
				case 6:
					break;
				default:
					// clear current route
					setRoute(null, 0, 0);
					break;
				}
				this.setState(6, "onStateChange");
			}
		}
	}
	
	/*
	 * Returns 0 between the two computed sun times, 1 outside them
	 * and 2 while no position is known.
	 */
	public final int getTimeOfDayStatus() {
		
		synchronized(lock) {
			// curX of 0 is read as no known position.
			if(curX == 0) {
				return 2;
			}
			
			long time = System.currentTimeMillis();
			// While waiting for a fix the sun times are computed fresh from the last stored
			// position, or the Default-Lat/Default-Lon settings, or built-in values; nothing is
			// cached.
			if(state == 6) {
				int lat, lon;
				
				try {
					lat = LastKnownPosition.readLastLatitude();
					lon = LastKnownPosition.readLastLongitude();
				} catch(Exception ex) {
					Integer defaultLat = SystemProperties.getIntegerValue("Default-Lat");
					Integer defaultLon = SystemProperties.getIntegerValue("Default-Lon");
					
					if(defaultLat == null || defaultLon == null) {
						defaultLat = new Integer(463575664);
						defaultLon = new Integer(-1130998488);
					}
					
					lon = defaultLon.intValue();
					lat = defaultLat.intValue();
				}
				long[] times = SunriseCalculator.computeSunTimes(lat, lon, time);
				
				long dayStart = times[0];
				long dayEnd = times[1];
				return time >= dayStart && time < dayEnd ?
						0 :	1;
			}
			
			if(nextDayStart == -1) {
				long[] times = SunriseCalculator.computeSunTimes(curX, curY, time);
				
				nextDayStart = times[0];
				nextDayEnd = times[1];
			}
			
			// When both cached times have passed, both move ahead one day. Example: times cached
			// for 06:00 to 20:00, at 21:00 they move to tomorrow, so 21:00 is before the start and
			// returns 1.
			if(nextDayStart < time && nextDayEnd < time) {
				nextDayStart += 86400000L;
				nextDayEnd += 86400000L;
			}
			if(time < nextDayStart) {
				return 1;
			} else if(time >= nextDayStart && time < nextDayEnd) {
				return 0;
			} else if(time > nextDayEnd) {
				// Reached when the time is still past the end after the shift; tomorrow's times
				// are computed and 1 returned. A time exactly equal to the end falls through and
				// returns 2.
				long[] times = SunriseCalculator.computeSunTimes(curX, curY, time + 86400000L);
				
				nextDayStart = times[0];
				nextDayEnd = times[1];
				return 1;
			}
		}
		return 2;
	}
	
	public final void onPropertyChanged(PropertyChange change) {
		synchronized(lock) {
			try {
				// The canned recalculation sample is rebuilt so it follows a changed locale or
				// voice.
				Nav.recalcCannedSample = SampleManager.createSample(null, -1, "VPM_RECALCULATING");
			} catch(Exception ex) {
				Logger.getInstance().info("Failed to load the canned recalculating sample: " + ex.toString());
			}
			voiceMode = SystemProperties.getIntegerValue(PreferenceKeys.vehicleKey);

			this.pedestrianMode = false;
			if(voiceMode != null && voiceMode.intValue() == 1) {
				this.pedestrianMode = true;
			}
			
			switch(this.state) {
			// A route not yet joined is recalculated silently (mode 0); an active route is
			// recalculated with the sound (mode 1).
			case 1:
				this.clearCurrentRoute();
				this.recalculateRoute(0);
				break;
			case 2:
			case 3:
			case 5:
			case 7:
				this.clearCurrentRoute();
				this.recalculateRoute(1);
				break;
			case 6:
				if(restartPending) {
					this.clearCurrentRoute();
					// clearCurrentRoute goes through setRoute(null), which clears restartPending,
					// so the queued restart is restored here.
					restartPending = true;
				}
				break;
			default:
				// route choice does not affect state if no route is pending
				break;
			}
		}
	}

	/**
	 * @return true while a route is being recalculated or a restart is pending
	 */
	public final boolean isRerouting() {
		// True while a request is pending or failed (5, 7), or while waiting for a fix with a
		// restart queued.
		if((this.state == 5) ||
			(this.state == 7)) {
			return true;
		}
		if((this.state == 6 || this.state == 8) && this.restartPending) {
			return true;
		}
		return false;
	}

	/**
	 * @return true if the current speed is below 5 or cannot be read
	 */
	public final boolean isGpsSignalLost() {
		// Speed below 5 or an exception reading it counts as lost; the source follows profile bit
		// 0x2.
		try {
			if((profileFlags & 0x00000002) == 0) {
				if(pvtManager.getSpeed() < 5) {
					return true;
				} else {
					return false;
				}
			} else {
				if(gpsTrack.getSpeed() < 5L) {
					return true;
				} else {
					return false;
				}
			}
		} catch(Exception ex) {
			return true;
		}
	}
	
	public final String getDebugInfo() {
		StringBuffer report = new StringBuffer();
		int[] history = gpsTrack.getHistory();
		// The history is read in rows of six values; a trailing partial row is skipped. Example:
		// 14 values give 2 rows.
		int length = history.length / 6;
		
		int startX = 0, startY = 0;
		
		if(this.currentRoute != null) {
			startX = currentRoute.getStartX();
			startY = currentRoute.getStartY();
		}
		report.append("Source: ").append(startX).append(',').append(startY).append('\n');
		report.append("Destination: ").append(destX).append(',').append(destY).append('\n');
		report.append("Profile:").append(profileFlags).append('\n');
		for(int i=0; i<length; i++) {
			report.append(history[i*6]);
			report.append(',');
			report.append(' ');
			report.append(history[i*6+1]);
			report.append(',');
			report.append(' ');
			report.append(history[i*6+2]);
			report.append(',');
			report.append(' ');
			report.append(history[i*6+3]);
			report.append(',');
			report.append(' ');
			report.append(history[i*6+4]);
			report.append(',');
			report.append(' ');
			report.append(history[i*6+5]);
			report.append(',');
			report.append(' ');
			report.append('\n');
		}
		return report.toString();
	}

	/**
	 * Returns "" when no route is active and null when encoding throws.
	 */
	public final String getRouteDescription() {
		try {
			synchronized(this.lock) {
				if(currentRoute != null) {
					
					return currentRoute.encodeRoute();
				} else {
					return "";
				}
			}
		} catch(Exception ex) {
			return null;
		}
	}
	
	public final int getNavStatus() {
		return navStatus;
	}

	/**
	 * Every transition is logged with the caller's key and the new state.
	 */
	private void setState(int state, String key) {
		Logger.getInstance().info(key + ": changed to state" + state);
		this.state = state;
	}

	public final int[] getDestination() {
		synchronized(lock) {
			// A new array is built under the lock, so x and y come from the same destination.
			return new int[]{this.destX, this.destY};
		}
	}
}
