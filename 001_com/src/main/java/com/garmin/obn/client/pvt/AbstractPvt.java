package com.garmin.obn.client.pvt;

import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Module;
import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.sys.SysModule;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ResultListener;
import unnamed.PvtFlags;
import unnamed.ThreadPool;
import unnamed.ServerSyncTask;
import unnamed.RequestKeys;

/**
 * This class partially implements a {@link Pvt} object to facilitate the management of {@link PvtListener}s and the
 * maintenance of a {@link PvtState} object. This class is likely not concerned with the acquisition of the location
 * data. This is the responsibility of concrete subclasses which determine specifically how they go about their task.
 * 
 */
public abstract class AbstractPvt implements ResultListener, Pvt, Module {

    /** A table of listeners */
    private Hashtable listeners = new Hashtable();
    /** The last notified status */
    private int lastNotifiedStatus = -1;
    
    /** The status */
    protected int status = -1;
    
    /** Whether or not listener removal is pending */
    private boolean removalPending = false;
    /** Whether or not this object is in the process of notifying the listeners */
    private boolean notifying = false;
    
    /** The state of the position */
    protected PvtState data = new PvtState();
    
    /** whether or not the provider has been started */
    private boolean started;
    /**
     * The same task object is submitted again by refreshIfStale, so it must tolerate being run
     * more than once.
     */
    private ServerSyncTask serverRequest;
    /**
     * Starts at 0, so the first refreshIfStale after serverRequest is set always submits the task.
     */
    private long lastRequestTime;
    
    /** Hook the resource into the system. */
    protected AbstractPvt() {
        // This runs before any subclass constructor body, so the registered object is not yet
        // fully initialised.
        PvtFlags.register("Pvt", this);
    }
    
    /**
     * Hold a listener for the general purpose of answering location request.
     * 
     * @param pl
     *            a {@link PvtListener}
     */
    public final void addListener(final PvtListener pl) {
        if (pl != null) {
            synchronized (listeners) {
                // The value is a marker: "." means active and "X" means removal is pending. Adding
                // a listener that is already present resets its marker to ".", which cancels a
                // pending removal. A null listener is ignored.
                listeners.put(pl, ".");
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public final int getQuality() {
        return data.quality;
    }
    
    /**
     * {@inheritDoc}
     */
    public final int getLatitude2() {
        return data.coords[0]; 
    }
    
    /**
     * {@inheritDoc}
     */
    public final int getLongitude2() {
        return data.coords[1]; 
    }
    
    /**
     * {@inheritDoc}
     */
    public final int getStatus() {
        return status;
    }
    
    /**
     * {@inheritDoc}
     */
    public abstract int getProvider();

    /**
     * {@inheritDoc}
     */
    public final boolean isValid() {
        return data.valid;
    }

    /**
     * Release a listener from this object.
     * 
     * @param pl
     *            a {@link PvtListener}
     */
    public final void removeListener(final PvtListener pl) {
        if (pl != null) {
            synchronized (listeners) {
                boolean contained = listeners.containsKey(pl);
                if (contained) {
                    // if we are currently notifying, use a simple marker
                    if (notifying) {
                        listeners.put(pl, "X");
                        removalPending = true;
                    }
                    // otherwise, just remove the object from the hashtable
                    else {
                        listeners.remove(pl);
                    }
                }
            }
        }
    }
    
    /**
     * Start the underlying concrete implementation.
     */
    protected abstract void onStart();

    /**
     * Stop the concrete implementation.
     *
     */
    protected abstract void onStop();

    /**
     * Notify all the listeners in the PL of a change in this object's state If any listeners were marked for delayed
     * removal, purge them now.
     */
    protected final void notifyListeners(final boolean notifyPos) {
        
        refreshIfStale(); 
        
        synchronized (listeners) {
            try {
                // notify all listeners of any changes to this object
                notifying = true;

                // did the status change?
                boolean statChng = false;
                // Both fields start at -1, so no status callback is sent until the status first
                // moves away from -1.
                if (lastNotifiedStatus != status) {
                    // yes
                    statChng = true;
                    // update our last notified status
                    lastNotifiedStatus = status;
                }

                // is there anything to send out? is there a change? 
                if (notifyPos || statChng) {
                    PvtListener pl = null;
                    for (Enumeration keys = listeners.keys(); keys.hasMoreElements();) {
                        // get the next listener
                        pl = (PvtListener) keys.nextElement();
                        // if the status changes, tell the listener
                        if (statChng) {
                            // Each callback is isolated so that one failing listener does not stop
                            // the others from being notified.
                            try {
                                pl.onStatusChanged(status);
                            } catch (Exception e) {
                                logError("notifyListener", e.toString(), true);
                            }
                        }
                        // if the location changes, tell the listener
                        if (notifyPos) {
                            try {
                                pl.onPvtUpdated(this);
                            } catch (Exception e) {
                                logError("notifyListener", e.toString(), true);
                            }
                        }

                    }
                }
            } finally {
                // any listeners marked for removal?
                if (removalPending) {
                    // This runs in finally, so marked listeners are purged and notifying is
                    // cleared even if the loop throws.
                    purgeRemovedListeners();
                }

                // no longer notifying listeners
                notifying = false;
            }
        }
    }

    /**
     * Purge listeners that were marked for delayed removal.
     * 
     */
    private void purgeRemovedListeners() {
        try {
            // Rebuilt in a copy that is then copied back into the same table. Only "." entries
            // survive, so every "X" entry is dropped in one pass.
            Hashtable newListeners = new Hashtable();
            PvtListener pl = null;
            // iterate through the listeners, keep only the good ones
            for (Enumeration keys = listeners.keys(); keys.hasMoreElements();) {
                pl = (PvtListener) keys.nextElement();
                if (listeners.get(pl).equals(".")) {
                    newListeners.put(pl, ".");
                }
            }
            // discard all old listeners and move on with the new ones
            listeners.clear();
            for (Enumeration keys = newListeners.keys(); keys.hasMoreElements();) {
                listeners.put(keys.nextElement(), ".");
            }
        } catch (Exception e) {
            logError("processDelayedRemoval", e.toString(), true);
        } finally {
            removalPending = false;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public final String getDescription() {
        return null;
    }
    
    /**
     * A helper method to provide a uniform way of logging an error at the top level
     * 
     * @param method
     *            the name of the method
     * @param detail
     *            a description of the error
     * @param warning
     *            whether or not the message is logged
     */
    protected static void logError(final String method, final String detail, final boolean warning) {
        // When warning is false, nothing is logged at all. Example output: "Pvt.notifyListener: "
        // followed by the exception text, logged at info level.
        if (warning) {
            StringBuffer sb = new StringBuffer("Pvt.");
            sb.append(method);
            sb.append(": ");
            sb.append(detail);
            Logger.getInstance().info(sb.toString());
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void start2() {
        // register this instance with the last position store
        LastPositionStore.setInstance(this);
    }
    
    /**
     * {@inheritDoc}
     */
    public final void resume() {
        // start MLM retrieval if needed
        if (serverRequest == null) {
            String mlmUrl = AppConfig.getProperty("MLM-Service-Url");
            // The server request is set up only when a non-blank MLM-Service-Url is configured.
            // Otherwise serverRequest stays null and refreshIfStale does nothing.
            if (mlmUrl != null && mlmUrl.trim().length() != 0) {
                if (serverRequest == null) {
                    // The request body is a header entry (protocol version, record number "1")
                    // followed by a parameter entry with activity type "mlm".
                    Vector vals = new Vector();
                    Hashtable versionKey = new Hashtable();
                    versionKey.put(RequestKeys.versionKey, AppConfig.getProperty(RequestKeys.protocolVersionHeader));
                    versionKey.put(RequestKeys.recordNumKey, "1");
                    vals.addElement(versionKey);
                    Hashtable mlmParam = new Hashtable();
                    mlmParam.put(RequestKeys.activityTypeKey, "mlm");
                    vals.addElement(mlmParam);
                    serverRequest = new ServerSyncTask(vals, this);
                    serverRequest.setServerUrl(mlmUrl);
                    ServerSyncTask r = serverRequest;
                    ThreadPool.getInstance().execute(r);
                }
            }
        }
            
        // start the provider, and trigger its first locatable fix
        if (!started) {
            // started is never cleared, so onStart runs at most once per instance, even across
            // stop and a later resume.
            this.onStart();
            refreshIfStale();
            started = true;
        }
        
    }
    
    /**
     * {@inheritDoc}
     */
    public final void pause() {
    }

    /**
     * {@inheritDoc}
     */
    public final void stop() {
        onStop();
    }

    private void refreshIfStale() {
        // if the request is via server, then request a fresh coordinate at most once an hour
        if (serverRequest != null) {
            long ms = System.currentTimeMillis();
            long sixty = 60 * 60;
            // The limit is 60 * 60 * 1000 = 3,600,000 ms, so at most one resubmission per hour.
            if (ms - lastRequestTime >= sixty * 1000) {
                lastRequestTime = System.currentTimeMillis();
                ServerSyncTask r = serverRequest;
                ThreadPool.getInstance().execute(r);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void onError(final Throwable t) {
        SysModule.getNavApp().onError(t);
    }
    
    /**
     * If a result comes back, fill the coordinates, mark the position as fixed and notify the listeners.
     * 
     * {@inheritDoc}
     */
    public final void onResult2(final Object result) {
        // results are ignored while the status is 0
        if (status != 0) {
            try {
                // This mutates the caller's vector, because the header is removed in place.
                // Element 0 is the header and the next element is the first data record.
                Vector callVector = (Vector) result;
                // header
                Hashtable header = (Hashtable) callVector.elementAt(0);
                // get rid of the header
                callVector.removeElementAt(0);
                // how did it go?
                String status = (String) header.get(RequestKeys.queryStatusKey);
                // This local status shadows the int field, which is why the field is written as
                // this.status below. A missing query status counts as success.
                if (status == null || status.equals(RequestKeys.resultsFollowKey)) {
                    if (!callVector.isEmpty()) {
                        // get the coordinates
                        Hashtable mlmInfo = (Hashtable) callVector.elementAt(0);
                        String slat = (String) mlmInfo.get("dlat");
                        String slon = (String) mlmInfo.get("dlon");
                        // A missing or non-numeric dlat or dlon throws here and is swallowed by
                        // the catch below.
                        int lat = Integer.parseInt(slat);
                        int lon = Integer.parseInt(slon);
                        data.valid = true;
                        data.coords[0] = lat;
                        data.coords[1] = lon;
                        data.rawCoords[0] = slat;
                        data.rawCoords[1] = slon;
                        // Setting the status to 1 makes notifyListeners send a status callback as
                        // well, unless 1 was the last status notified.
                        this.status = 1;
                        notifyListeners(true);
                    }
                }
            } catch (Exception e) {
                // malformed response; ignore it
            }
        }
    }
}
