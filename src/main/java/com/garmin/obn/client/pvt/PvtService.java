package com.garmin.obn.client.pvt;

import unnamed.ResourceUtil;

/**
 * GPS interface for retrieving latitude, longitude, heading, speed, etc.
 */
public abstract class PvtService {
    
    /**
     * Created once when this class is first loaded, from the class named here. getInstance returns
     * that same object for the life of the class.
     */
    private static final PvtService instance = (PvtService)ResourceUtil.loadInstance("com.garmin.obn.client.pvt.Pvt");

    /**
     * Returns the GPS instance.
     * 
     * @return GPS singleton
     */
    public static PvtService getInstance() {
        // Always the object created at class load.
        return instance;
    }

    /**
     * Only subclasses can construct a service.
     */
    protected PvtService() {
    }

    /**
     * Register a PVT listener.
     * 
     * @param l The listener to register.
     * @see PvtListener
     * @see #removeListener(PvtListener)
     */
    public abstract void addListener(PvtListener l);

    /**
     * Remove a PVT listener.
     * 
     * @param l The listener to remove.
     * @see PvtListener
     * @see #addListener(PvtListener)
     */
    public abstract void removeListener(PvtListener l);

    /**
     * Returns a state of gps service
     * 
     * @return gps service state
     */
    public abstract int getState();

    /**
     * Returns whether the service has a valid fix
     * 
     * @return true if service has a valid fix
     */
    public abstract boolean hasValidFix();

    /**
     * Returns a latitude of service
     * 
     * @return latitude of service
     */
    public abstract int getLatitude();

    /**
     * Returns a longitude of service
     * 
     * @return longitude of service
     */
    public abstract int getLongitude();

    /**
     * Returns a direction of service
     * 
     * @return direction of service in 32k standard units
     */
    public abstract int getHeading();

    /**
     * Returns the current speed of the service
     * 
     * @return speed of service
     */
    public abstract int getSpeed();

    /**
     * Returns message associated with last error (if any)
     * 
     * @return message associated with last error (if any)
     */
    public abstract String getStatusMessage();

    /**
     * Returns the current PVT data object
     * 
     * @return PVT data object
     */
    public abstract PvtData getData();

    /**
     * Starts the service
     */
    public abstract void start();
    
    /**
     * Stops the service
     */
    public abstract void stop();
}
