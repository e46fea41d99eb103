package com.garmin.obn.client.pvt;

import com.garmin.obn.client.sys.ManagedModule;

/**
 * Managed module that starts and stops the PVT service.
 * 
 * @see ManagedModule
 */
public final class PvtModule implements ManagedModule {

    /** flag indicating PvtService has been started */
    private static boolean started = false;

    /**
     * Constructor
     */
    public PvtModule() {
    }

    /**
     * Initializes the GPS module.
     * 
     * @see ManagedModule#init()
     */
    public final void init() {
    }

    /**
     * Stops the GPS module.
     * 
     * @see ManagedModule#stop()
     */
    public final void stop() {
        // Clearing the flag lets the next resume start the service again.
        started = false;
        PvtService.getInstance().stop();
    }

    /**
     * Pauses the GPS module.
     * 
     * @see ManagedModule#pause()
     */
    public final void pause() {
    }

    /**
     * Resumes the GPS module.
     * 
     * @see ManagedModule#resume()
     */
    public final void resume() {
        // The service is started from resume. The static flag keeps repeated resumes, from any
        // instance, from starting it twice.
        if (!started) {
            PvtService.getInstance().start();
            started = true;
        }
    }

}
