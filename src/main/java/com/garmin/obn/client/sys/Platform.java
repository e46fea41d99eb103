package com.garmin.obn.client.sys;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;

import com.garmin.obn.client.navapp.NavApp;

/**
 * System module: loads the logger and holds application-wide references.
 */
public final class Platform implements ManagedModule {
	private static int launchCount = 0;

	public Platform() {
	}

	/**
	 * Value that getAppVariant returns for the Lite variant.
	 */
	public static int liteId = 1;
	private static int appId = -1;

	/**
	 * @return The Application Variant Id: 0 for "Garmin Mobile", liteId for
	 * "Garmin Mobile Lite", -1 otherwise.
	 */
	public static int getAppVariant() {
		// Requires Application-ID to be set, since equals is called on the value. An unrecognised
		// name leaves appId at -1, so the lookup repeats on each call.
		if (appId == -1) {
			String tmpName = SystemProperties.getValue("Application-ID");
			if (tmpName.equals("Garmin Mobile")) {
				appId = 0;
			} else if (tmpName.equals("Garmin Mobile Lite")) {
				appId = liteId;
			}
		}
		return appId;
	}

	/**
	 *  Loads the logger class named in the configuration.
	 */
	public final void init() {

		// Runs as module 0, before the other modules start. A missing class name falls back to the
		// console Logger.
		Logger.loadLogger(SystemProperties.getValue(SystemProperties.LOGGER_CLASS));
	}

	public final void pause() {
	}

	public final void resume() {
	}

	public final void stop() {
	}

	private static MidletHost midlet;

	/**
	 * Set by the MIDPSystemManager constructor. launchUrl and destroyMidlet need it.
	 */
	static void setMidlet(MidletHost midlet) {
		Platform.midlet = midlet;
	}

	public static MidletHost getMidlet() {
		return midlet;
	}

	public static boolean platformRequest(String url) {
		try {
			return midlet.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			return false;
		}
	}

	public static void refreshMidlet() {
		// Stops all modules in reverse order, then notifies the platform that the MIDlet is
		// destroyed.
		midlet.shutdown();
	}

    private static NavApp navApp;

    public static void setActiveNavApp(NavApp navApp) {
        Platform.navApp = navApp;
    }

    public static NavApp getActiveNavApp() {
        return navApp;
    }

    /**
     * The NavApp that is waiting to be activated.
     */
    private static NavApp pendingNavApp;

    public static void setPendingNavApp(NavApp pending) {
        pendingNavApp = pending;
    }

    public static NavApp getPendingNavApp() {
        return pendingNavApp;
    }

    /**
     * The time this class was initialised, taken as the application's start.
     */
    private static long startTime = System.currentTimeMillis();

    /**
     * @return Number of milliseconds the app has run since it was started.
     */
    public static long getUptime() {
        return System.currentTimeMillis() - startTime;
    }

    public static InputStream getResourceStream(String name)   {
        // The name must be absolute, with a leading "/". The result is null if the resource is not
        // found. Resolved through this class: on a Java 9+ host Object's class only sees java.base.
        return Platform.class.getResourceAsStream(name);
    }

}
