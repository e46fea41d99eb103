package com.garmin.obn.client.pvt.jsr179_nokia;

import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

/**
 * Gets locations when possible.
 */
final class GpsThread implements Runnable {
    
    /** reference to the owning pvt object */
    private final Pvt pvt;

    /**
     * Wrap pvt object
     * @param pvt wrapper object
     */
    GpsThread(Pvt pvt) {
        this.pvt = pvt;
    }

    /**
     * Main processsing runnable
     * @see java.lang.Runnable#run()
     */
    public final void run() {
        // State 2 is announced unless the network position, state 3, is current.
        if (Pvt.peekState(pvt) != 3) {
            Pvt.setStateReady(pvt, 2);
            Pvt.updateListeners(pvt, false);
        }
        // The single-shot fix is tried once per Pvt, then a 2 s pause before tracking starts.
        if (!Pvt.isFirstFixRequested(pvt) && !Pvt.isRestartRequested(pvt)) {
            Pvt.requestFirstFix(pvt);
            Pvt.markFirstFixRequested(pvt,true);
            Pvt.sleepGps(pvt, 2 * 1000);
        }
        if (Pvt.getLocationProvider(pvt) == null && Pvt.isRunning(pvt)) {
            try {
                Pvt.beginTracking(pvt);

            } catch (Throwable e) {
                Pvt.logGpsError("GpsThread.run()", "doTrackingRequest() exception: " + e.toString(), false);
                // A failed start sets state 100 and notifies, but the loop still runs and can
                // retry after a timeout.
                Pvt.setStateFailed(pvt, 100);
                Pvt.refreshListeners(pvt, false);
            }

        } else {
            Pvt.logGpsInfo("GpsThread.run()", "Tracking Request ALready Started!", false);
        }

        while (Pvt.isRunning(pvt)) {
            if (Pvt.isTrackingEnabled(pvt) || Pvt.isRestartRequested(pvt)) {
                // restart gps
                if (Pvt.readState(pvt) != 3) {
                    Pvt.setStateReadyOnRestart(pvt, 2);
                    Pvt.refreshListenersOnRestart(pvt, false);
                }

                // A restart drops the provider, waits 2 s and requests tracking again. A failure
                // is logged and retried on the next timeout.
                Pvt.endTracking(pvt);
                Pvt.sleepGps(pvt, 2 * 1000);
                try {
                    // Not after a stop, which would leave the new provider unreleased.
                    if (Pvt.isRunning(pvt)) {
                        Pvt.beginTracking(pvt);
                    }

                } catch (LocationException e) {
                    Pvt.logRestartError("GpsThread.run()", "Restart GPS failed: " + e.toString(), false);
                }
                // Both flags are cleared even when the restart failed.
                Pvt.setTrackingEnabled(pvt,false);
                Pvt.clearRestartRequested(pvt,false);
            }
            // GPS wait and listen mode
            synchronized (Pvt.getWaitLock(pvt)) {
                try {
                    // Each pass waits up to 5 s, so the timeout checks run about every 5 s.
                    Pvt.getWaitLock(pvt).wait(5 * 1000);
                } catch (Exception ie) {
                }
            }

            // check for timeout
            long timeSinceLastFix = System.currentTimeMillis() - Pvt.getLastFixTime(pvt);

            // timeout after 15 seconds if the Provider goes out of service
            if ((timeSinceLastFix >= (15 * 1000)) && Pvt.getProviderState(pvt) == LocationProvider.OUT_OF_SERVICE) {
                // Checked in order: 15 s when out of service, 25 s once a fix was received, 45 s
                // otherwise. For example, 30 s without a fix after a first fix, with the provider
                // available, takes the 25 s branch.
                Pvt.setTrackingEnabled(pvt,true);
                Pvt.logOutOfService("GpsThread.run()", "Gps Time out - out of service " + timeSinceLastFix, false);

            } else if ((timeSinceLastFix >= (25 * 1000)) && Pvt.hasReceivedFirstFix(pvt)) {
                // timeout after 25 seconds if it has tracked and llost the location
                Pvt.setTrackingEnabled(pvt,true);
                // The current position is saved before tracking restarts.
                Pvt.resetLastPosition(pvt);
                Pvt.logTrackingTimeout("GpsThread.run()", "Gps Time out - tracking " + timeSinceLastFix, false);

            } else if (timeSinceLastFix >= (45 * 1000)) {
                // timeout after 45 seconds without a fix
                Pvt.setTrackingEnabled(pvt,true);
                Pvt.logIndoorTimeout("GpsThread.run()", "Gps Time out - indoor " + timeSinceLastFix, false);
            }
        }
    }
}
