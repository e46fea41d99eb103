package com.garmin.obn.client.pvt;

import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.sys.SystemProperties;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.garmin.obn.client.sys.Logger;
import unnamed.PvtFlags;
import unnamed.RecordCodec;
import unnamed.ResultCallback;
import unnamed.ServerRequestThread;
import unnamed.ThreadPool;

/**
 * The class provides the mechanism to notify PVT changes.
 */
public abstract class AbstractPvt extends PvtService implements ResultCallback {

    /** stores the PvtListener */
    private Hashtable listeners = new Hashtable();
    
    /** last pvt state to be notified */
    private int lastState = -1;

    /** 
    * Current GPS fix state
    */
    protected int state = -1;

    /**
     * Indicate there is a listener to be remove
     */
    private boolean pendingRemoval = false;
    
    /**
     * Indicate a notification is in progress 
     */
    private boolean notifying = false;
    
    /** current pvt data */
    protected PvtData data = new PvtData();

    /** cell request thread */
    private ServerRequestThread mlmRequest;

    /** 
     * Construct a <code>Pvt</code> object.
     */
    protected AbstractPvt() {
        // register the pvt reference with the PvtFlags class
        PvtFlags.registerPvt("Pvt", this);
    }

    /**
     * Register a PVT listener.
     * 
     * @param l The listener to register.
     * @see PvtListener
     * @see #removeListener(PvtListener)
     */
    public final void addListener(PvtListener l) {
        // Null listeners are ignored.
        if (l != null) {
            synchronized (listeners) {
                // The value "." marks a live listener and "X" one awaiting removal; re-adding a
                // marked listener resets it to ".".
                listeners.put(l, ".");
            }
        }
    }

    /**
     * Returns a <code>PvtData</code> object representing the current fix.
     * 
     * @see PvtData
     * @return PVT data including latitude, longitude, accuracy, altitude
     *         and heading.
     */
    public final PvtData getData() {
        return data;
    }

    /**
     * Returns the heading.
     * 
     * @return Heading.
     */
    public final int getHeading() {
        return data.heading;
    }

    /**
     * Returns the previous latitude.
     * 
     * @return Previous latitude.
     */
    public final int getLatitude() {
        return data.coordinates[0];
    }

    /**
     * Returns the previous longitude.
     * 
     * @return Previous longitude.
     */
    public final int getLongitude() {
        return data.coordinates[1];
    }

    /**
     * Returns the GPS state.
     *  
     * @return The current GPS fix state.
     */
    public final int getState() {
        return state;
    }

    /**
     * Returns the current GPS speed.
     * 
     * @return Speed.
     */
    public abstract int getSpeed();

    /**
     * Returns whether the current state counts as a valid fix.
     * 
     * @return <I>true</I> when the state is one of 0, 1, 2 or 3.
     */
    public final boolean hasValidFix() {
        // State 100, set when tracking cannot start, and the initial -1 are not valid fixes.
        if (state == 0 || state == 1
                || state == 2
                || state == 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Remove a PVT listener.
     * 
     * @param l The listener to remove.
     * @see PvtListener
     * @see #addListener(PvtListener)
     */
    public final void removeListener(PvtListener l) {
        if (l != null) {
            synchronized (listeners) {
                if (listeners.containsKey(l)) {
                    // notifyListeners holds this lock for the whole notification, so this branch
                    // is reached only from inside a listener callback. The entry is marked and
                    // swept once the enumeration ends.
                    if (!notifying) {
                        listeners.remove(l);
                    } else {
                        // put a mark and remove later
                        listeners.put(l, "X");
                        pendingRemoval = true;
                    }
                }
            }
        }
    }
    
    /**
     * Start service to look for MLM
     */
    public void start() {
        // The network position request runs only when the flag is set and a server is configured;
        // otherwise nothing starts here.
        boolean mlmEnabled = SystemProperties.getBooleanOrDefault("MLM-Enabled", false);
        String server = SystemProperties.getValue("OBN-Server");
        if (mlmEnabled && null != server) {
            String serverUrl = server + "/OBN/MLMServlet/";
            Vector records = new Vector();
            Hashtable record = new Hashtable();
            // The first record is a header with the protocol version and the count of records that
            // follow, here the single activity record.
            record.put(RecordCodec.versionKey, SystemProperties.getValue(RecordCodec.protocolVersionHeader));
            record.put(RecordCodec.recordNumKey, "1");
            records.addElement(record);
            record = new Hashtable();
            record.put(RecordCodec.activityTypeKey, "mlm");
            records.addElement(record);
            // This object receives the reply through onSuccess or onError.
            mlmRequest = new ServerRequestThread(records, this);
            mlmRequest.setServerUrl(serverUrl);
    
            // run the request on the thread pool
            ThreadPool.getInstance().execute(mlmRequest);
        }
    }

    /**
     * Notifies PVT listeners of change in state and/or position.
     * 
     * @param immediate whether to pass the current data to all listeners
     */
    protected final void notifyListeners(boolean immediate) {
        synchronized (listeners) {
            // block new listeners while iterating
            boolean stateChanged = false;
            
            try {
                notifying = true;

                // The state is read once so the comparisons and callbacks all use the same value.
                int currentState = state;
                
                // State 3 is sticky. Once it has been notified, only a change to 0 is reported,
                // and any other state is forced back to 3. For example, with lastState 3 a new
                // state 2 becomes 3 again and no callback runs; a new state 0 is reported.
                if (lastState != currentState
                    && (lastState != 3 || currentState == 0)) {
                    // new state to be notified
                    lastState = currentState;
                    stateChanged = true;
                    
                } else if (lastState == 3
                    && currentState != 0) {
                    
                    // set back to state 3
                    state = 3;
                }
        
                // With no state change and immediate false, no listener is called.
                if (immediate || stateChanged) {
                    PvtListener listener;
                    Enumeration keys = listeners.keys();
                    
                    while (keys.hasMoreElements()) {
                        listener = (PvtListener)keys.nextElement();
        
                        if (stateChanged) {
                            // Each callback is guarded so one failing listener does not stop the
                            // rest.
                            try {
                                listener.onStateChanged(currentState);
                            } catch (Exception e) {
                                logMessage("notifyListener", e.toString(), true);
                            }
                        }
                        if (immediate) {
                            try {
                                listener.paint(this);
                            } catch (Exception e) {
                                logMessage("notifyListener", e.toString(), true);
                            }
                        }
                    }
                }
            } finally {
                // If there is a listener to be remove
                if (pendingRemoval) 
                    processDelayedRemoval();
                
                // This is cleared only after the sweep, still under the lock, so removals
                // requested during notification are always deferred.
                notifying = false;
            }
        }
    }

    /**
     * Remove listeners taggded for removal
     * The caller should be owning [listener] before calling this method
     */
    private void processDelayedRemoval() {
        
        try {
            // The table is rebuilt rather than edited during enumeration. Only entries still
            // marked "." are kept.
            Hashtable availables = new Hashtable();
            
            PvtListener listener;
            Enumeration keys = listeners.keys();

            while (keys.hasMoreElements()) {
                
                listener = (PvtListener)keys.nextElement();
                
                if (listeners.get(listener).equals(".")) {
                    // available listener for notification
                    availables.put(listener, ".");
                }
            }
            
            // copied back into the same table, which other threads lock
            listeners.clear();
            for (keys = availables.keys(); keys.hasMoreElements();) {
                listeners.put(keys.nextElement(), ".");
            }
            
        } catch (Exception e) {
            // On failure the old table stays, but pendingRemoval is still cleared.
            logMessage("processDelayedRemoval", e.toString(), true);
        } finally {
            // now, should be safe to open it up
            pendingRemoval = false;
        }
    }

    /**
     * Returns message associated with last error (if any)
     * 
     * @return message associated with last error (if any)
     */
    public final String getStatusMessage() {
        // Always null.
        return null;
    }

    /**
     * Logs a message.
     * 
     * @param function Function name the message is coming from.
     * @param message Message to print
     * @param verbose Verbose only
     */
    protected static void logMessage(String function, String message, boolean verbose) {
        // Messages with verbose false are discarded.
        if (verbose) {
            StringBuffer buf = new StringBuffer("Pvt.");
            buf.append(function);
            buf.append(": ");
            buf.append(message);
            Logger.getInstance().info(buf.toString());
        }
    }

    /**
     * @see ResultCallback#onError(Throwable)
     */
    public final void onError(Throwable throwable) {
        Platform.getActiveNavApp().handleError(throwable);
    }

    /**
     * @see ResultCallback#onSuccess(Object)
     */
    public final void onSuccess(Object result) {
        // A network result is ignored while state is 0, the state set on a live fix from the
        // location provider.
        if (state != 0) {
            try {
                boolean set = false;
                Vector resultObject = (Vector)result;
                // Element 0 is the status record. It is removed so element 0 then holds the first
                // result.
                Hashtable status = (Hashtable)resultObject.elementAt(0);
                resultObject.removeElementAt(0);
                String queryStatus = (String)status.get(RecordCodec.queryStatusKey);
                // A missing status is treated the same as results following.
                if (null == queryStatus || queryStatus.equals(RecordCodec.resultsFollowKey)) {
                    if (!resultObject.isEmpty()) {
                        set = true;
                        Hashtable results = (Hashtable)resultObject.elementAt(0);
                        String lat = (String)results.get("dlat");
                        String lon = (String)results.get("dlon");
                        String accuracy = (String)results.get("radius");
                        String semiMinorAxis = (String)results.get("radius_semi");
                        // A field that fails to parse ends the update there. Earlier fields keep
                        // their new values, and nothing is saved or notified.
                        data.coordinates[0] = Integer.parseInt(lat);
                        data.coordinates[1] = Integer.parseInt(lon);
                        data.coordinateStrings[0] = lat;
                        data.coordinateStrings[1] = lon;
                        data.accuracies[0] = Integer.parseInt(accuracy);
                        data.accuracies[1] = Integer.parseInt(semiMinorAxis);
                    }
                }
                if (set) {
                    // The position is saved before state 3 is set and listeners are notified.
                    LastKnownPosition.saveLastPosition(data.coordinates[0],
                                                       data.coordinates[1]);
                    this.state = 3;
                    notifyListeners(true);
                }
            } catch (Exception e) {
            }
        }
    }
}
