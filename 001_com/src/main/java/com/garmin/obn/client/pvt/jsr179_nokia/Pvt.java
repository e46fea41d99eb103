package com.garmin.obn.client.pvt.jsr179_nokia;

import com.garmin.obn.client.pvt.AbstractPvt;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import unnamed.UnitFormat;

/**
 * This Pvt implementation uses JSR-179 to access the GPS. It also loads
 * the last known GPS fix when it is created.
 */
public class Pvt extends AbstractPvt implements LocationListener {
  /** The LocationProvider that is used to get GPS fixes from. */
  private javax.microedition.location.LocationProvider locationProvider = null;
  
  /** The time of the last time we got a valid fix from JSR-179. 0 if we 
      have never gotten a fix. */
  private long lastFixTime;

  /** Keep track whether the GPS has been started or not. */
  private boolean gpsRunning = false;
  
  /** Keep track of the thread running the GPS, so we could interrupt it. */
  private Thread gpsThread = null;

  /** The last heading, reused while the speed is too low for a reliable
      course. */
  private int lastHeading;
  /**
   * Last speed from the provider, truncated to an int. A fix that repeats the previous position
   * sets it to 0, and it stays 0 only when that fix reports no speed.
   */
  private int speed;

  /**
   * Scaled position of the previous fix, compared with each new fix to detect an unchanged
   * position.
   */
  private int lastLatitude;
  private int lastLongitude;

  /** Specifies the interval between each location update request, in seconds. */
  private int interval = 1;
  
  /**
   * Starts from the stored last position so listeners have a position before the first fix. If
   * either load throws, the status and valid flag keep their defaults.
   */
  public Pvt() {
    super();
    
    try {
      
      logError("constructor", "Attempting to get Last Known GPS fix", false);
      data.position[0] = com.garmin.obn.client.pvt.LastPositionStore.loadLatitude();
      data.position[1] = com.garmin.obn.client.pvt.LastPositionStore.loadLongitude();
      // Reached only after both coordinates have loaded.
      status = 2;
      data.valid = true;
    } catch(Exception e) {
      // No last known fix available
    }
  }

  /**
   * Starts the thread that connects to the GPS.
   */
  protected final void onStart() {
    try {
      logError("startGps", "start GPS...", false);
      gpsThread = new Thread(new GpsPollTask(this));
      
      // Set before start so the poll loop's first check of gpsRunning does not end the thread at
      // once.
      gpsRunning = true;
      gpsThread.start();
    } catch (Exception e) {
      logError("startGps", "Excep:" + e.toString(),
          false);
    }
  }

  /**
   * Releases the location provider and stops the GPS thread.
   */
  protected final void onStop() {
    logError("stopGps", "stop GPS...", false);

    // Detaching the listener first stops further locationUpdated callbacks from this provider
    // before it is dropped.
    if(gpsRunning && locationProvider != null) {
      locationProvider.setLocationListener(null, -1, -1, -1);
      locationProvider.reset();
      locationProvider = null;
    }
    
    // Status 0 is set only by handleLocation, so the position is saved only when the last status
    // came from a fix. A position of 0,0 is never saved.
    if(status == 0) {
      int latitude = data.position[0];
      int longitude = data.position[1];
      if(latitude != 0 || longitude != 0) {
        com.garmin.obn.client.pvt.LastPositionStore.saveLastPosition(
            data.position[0], data.position[1]);
      }
      status = 2;
    } else {
      // Any other status means there is no current fix, so the data is marked invalid.
      data.valid = false;
    }
    // Cleared before the interrupt so the woken poll thread leaves its outer loop.
    gpsRunning = false;
        
    // Make sure that we don't have any active sessions pending
    if(gpsThread != null) {
      gpsThread.interrupt(); // wakes the polling thread
      gpsThread = null;
    }
  }

  /**
   * @return The last reported speed.
   */
  public final int getProvider() {
    return speed;
  }

  /**
   * This method is called by Midp 2.0/JSR-179 when a new position update has
   * been received.
   * 
   * @param provider Interface that receives and handles Location data.
   * @param location Object that contains the results of a location request.
   */
  public void locationUpdated(LocationProvider provider, Location location) {
    // Fixes are passed on only while the provider reports AVAILABLE. Updates in any other state
    // are dropped.
    if (provider.getState() == LocationProvider.AVAILABLE) {
      handleLocation(location, 0, false);      
    }
  }

  /**
   * This method is called by Midp 2.0/JSR-179 when the state of a location 
   * provider has changed. There are 3 states:
   *   1 = Available
   *   2 = Unavailable
   *   3 = Out of Service.
   * 
   * @param provider Interface that receives and handles Location data.
   * @param newState The new state of the location provider:
   *    AVAILABLE The Location Provider is available.
   *    OUT_OF SERVICE The Location Provider is out of service and will likely 
   *        not return to service for a while.
   *    TEMPORARILY_UNAVAILABLE The Location Provider is temporarily 
   *        unavailable and is expected to return to service in a short 
   *        period of time.
   */
  public void providerStateChanged(LocationProvider provider, int newState) {
    
    // This local shadows the status field. This method only logs and never changes the GPS status.
    String status = null;
    
    switch(newState) {
      // 1, 2 and 3 are the LocationProvider constants AVAILABLE, TEMPORARILY_UNAVAILABLE and
      // OUT_OF_SERVICE.
      case 1: {
        status = "Available";
        break;
      }
      
      case 2: {
        status = "Unavailable";
        break;
      }
      
      case 3: {
        status = "outOfService";
        break;
      }
      
      default: {
        status = "Unknown Status";
      }
    }
    
    logError("providerStateChanged", 
             "provider state changed [" + newState + "]: " + status, 
             false);
  }

  /**
   * Given a certain Location object from JSR-179, send this information
   * to all listeners.
   * 
   * @param location The location object.
   * @param type The type of location object. 
   * @param recent Not used.
   */
  private synchronized void handleLocation(Location location, int type, boolean recent) {    
    long now;
    int latitude;
    int longitude;
    float horizontalAccuracy;
    
    // A null location or null coordinates end the call without changing the status or notifying
    // listeners.
    if (location == null) return;
    
    // Let's process this location!
    try {
      QualifiedCoordinates coord =  
          (QualifiedCoordinates)location.getQualifiedCoordinates();
      
      // The longitude property is a double in between 180 and -180 and 
      // latitude is between 90 and -90.
      if(coord != null) {
        // Degrees are scaled to units of 1e-5 and truncated toward zero, e.g. 38.123456 gives
        // 3812345.
        latitude = (int)(coord.getLatitude() * 100000);
        longitude = (int)(coord.getLongitude() * 100000);
      } else {
        return;
      }
      
      // A position of exactly 0,0 is treated as no fix and ignored.
      if(latitude != 0 || longitude != 0) {        
        
        now = System.currentTimeMillis();
        
        // We got a valid fix
        lastFixTime = now;   
        
        // Status 0 marks a live fix. onStop saves the position only in this state.
        status = 0;
        
        data.position[0] = UnitFormat.scaleAngle(latitude);
        data.position[1] = UnitFormat.scaleAngle(longitude);
        
        data.valid = location.isValid();
        
        // The comparison uses the scaled values, so two fixes that scale to the same position
        // count as unchanged.
        if(lastLatitude != data.position[0] ||
           lastLongitude != data.position[1]) {
          // it changed, store data
          lastLatitude = data.position[0];
          lastLongitude = data.position[1];          
        } else {
          // treat it as if it has no difference at all
          speed = 0;
        }
       
        horizontalAccuracy = coord.getHorizontalAccuracy();
        horizontalAccuracy = coord.getVerticalAccuracy();
        
        // A NaN speed leaves both the speed and the heading unchanged.
        if(!Float.isNaN(location.getSpeed())) {
          speed = (int) location.getSpeed();
          // Speeds under 2 m/s (up to 1.99 before truncation) keep the last good heading. As an
          // example of the conversion below, a course of 90 degrees gives 16384.
          if(speed < 2) {
            data.heading = lastHeading;
          } else {          
            // From jsr-179 javadoc: course="direction of movement in degrees".
            // Convert degrees to units of 32768 per 180 degrees.
            data.heading = (int) (location.getCourse() * 32768.0f/180.0f);
            // store last heading so we can return it if we don't have valid value.
            lastHeading = data.heading;
          }
        }

        // Notify the listeners
        notifyListeners(true);
      }
    } catch(Exception e) {
      // An exception skips notification for this fix, and the status and data may already be
      // partly updated.
      logError("handleNewLocationUpdate", "Excep: " + e.toString(), false);
    }
  }

  /**
   * Resets the current location provider, detaches its listener and drops it.
   */
  private void releaseLocationProvider() {
    // Does nothing when no provider is held, so it can be called repeatedly.
    if(locationProvider != null) {
      locationProvider.reset();
      locationProvider.setLocationListener(null, -1, -1, -1);
      locationProvider = null;
    }
  }

  /**
   * Sleeps for the given time, returning early if interrupted.
   */
  private void sleep(long millis) {
    try {
      // Catching the interrupt clears the thread's interrupt flag, so a later sleep is woken only
      // by another interrupt.
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // woken up early, e.g. when the GPS is stopped
    }
  }

  /**
   * Gets a location provider that reports speed and course.
   */
  private LocationProvider createGpsProvider() throws LocationException {
    // Asks for 50 m horizontal accuracy plus speed and course. A value of 0 means no requirement
    // for vertical accuracy, response time and power.
    Criteria criteria = new Criteria();
    criteria.setHorizontalAccuracy(50);
    criteria.setVerticalAccuracy(0);
    criteria.setSpeedAndCourseRequired(true);
    criteria.setPreferredResponseTime(0);
    criteria.setPreferredPowerConsumption(0);
    criteria.setCostAllowed(true);
    // getInstance returns null when no provider meets the criteria. The poll loop then falls back
    // to a default provider.
    return LocationProvider.getInstance(criteria);
  }

  /**
   * Gets a location provider without any requirements.
   */
  private LocationProvider createDefaultProvider() throws LocationException {
    return LocationProvider.getInstance(new Criteria());
  }

  /**
   * Contains the period task for connecting the GPS.
   */
  private final class GpsPollTask implements Runnable {
    private final Pvt pvt;

    GpsPollTask(Pvt pvt) {
      this.pvt = pvt;
    }

    /**
     * Runs until the GPS is stopped.
     */
    public final void run() {
      // Status 2 is set before any provider exists.
      pvt.status = 2;
  
      // Each pass drops the old provider, waits 5 s, gets a new one and watches it. The loop ends
      // only when onStop clears gpsRunning.
      while(pvt.gpsRunning) {
        
        // Listeners get a notification without a fix at the start of every pass.
        pvt.notifyListeners(false);
  
        // Release the previous provider and pause before reconnecting
        if(pvt.locationProvider != null) {
          pvt.releaseLocationProvider();
          pvt.sleep(5000L);
          if(!pvt.gpsRunning) {
            break;
          }
        }
        
        try {
          pvt.locationProvider = pvt.createGpsProvider();
        
          //just in case we were unable to get a provider
          if(pvt.locationProvider == null) {
            // try the default provider
            pvt.locationProvider = pvt.createDefaultProvider();
          }
          
          if(pvt.locationProvider != null) {
            // Interval 1 asks for an update every second. Passing -1 for timeout and max age
            // selects the provider defaults.
            pvt.locationProvider.setLocationListener(pvt, pvt.interval, -1, -1);
          }
          
        } catch (SecurityException e) {
          // GPS not enabled or denied permission to the GPS, keep looping
          pvt.status = 100;
          
          // Status 100 marks a disabled GPS or a denied permission. The loop keeps retrying.
          pvt.notifyListeners(false);
          pvt.logError("run", 
                   "GPS is disabled, SecurityException: " + 
                   e.toString(), false);
        } catch (Throwable t) {
          pvt.logError("run", 
            "Can not retrieve LocationProvider: " + t.toString(), false);
        }
        
        if(pvt.locationProvider != null) {
          // The timer starts at connect time, so a provider that never delivers a fix is still
          // dropped.
          pvt.lastFixTime = System.currentTimeMillis();            
  
          // Wait until the provider is no longer available or no fix
          // has arrived for 90 seconds.
          for(long now = lastFixTime; 
                   (now - lastFixTime) < 90000L; 
                   now = System.currentTimeMillis()) {
            
            // With 30 s sleeps, the timeout is noticed 90 to 120 s after the last fix. Every fix
            // pushes the timeout back.
            pvt.sleep(30000L);
            if(pvt.locationProvider == null) {
              return;
            }
                        
            if( pvt.locationProvider.getState() != LocationProvider.AVAILABLE ){
              break;
            }
          }
          // Timed out or the provider state changed
          pvt.status = 101;
          // Status 101 marks a timeout or a lost provider. The next pass releases this provider
          // before reconnecting.
          pvt.logError("run" , "Gps timeout or state changed: " + 
                        pvt.locationProvider.getState(), false);          
        } else {    
          // Snooze before re-polling
          pvt.sleep(30000L);
        }
      }
    }
  }
}
