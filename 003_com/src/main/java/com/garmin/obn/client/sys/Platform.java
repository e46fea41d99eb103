package com.garmin.obn.client.sys;

import com.garmin.obn.client.navapp.NavApp;

import java.io.InputStream;

/**
 * Platform contains information specific to the current platform. It is
 * basically a proxy between the client code and AppLifecycle.
 */
public final class Platform {

	/**
	 * The application lifecycle
	 */
	private static AppLifecycle currentApp;

	/**
	 * The currently active NavApp.
	 */
	private static NavApp activeNavApp;

	/**
	 * NavApp that is waiting to be activated
	 */
	private static NavApp pendingNavApp;

	/**
	 * The time the application was started.
	 */
	private static long startTime = System.currentTimeMillis();

	/**
	 * Every method that calls currentApp assumes setMidlet has already run, because none of them
	 * checks for null.
	 */
	public static boolean platformRequest(String url) {
		return currentApp.platformRequest(url);
	}

	static void setMidlet(AppLifecycle midlet) {
		currentApp = midlet;
	}

	public static AppLifecycle getMidlet() {
		return currentApp;
	}

	public static void refreshMidlet() {
		currentApp.shutdown();
	}

	public static void setActiveNavApp(NavApp app) {
		activeNavApp = app;
	}

	/**
	 * @return the active Nav App for this instance
	 */
	public static NavApp getActiveNavApp() {
		return activeNavApp;
	}

	public static void setPendingNavApp(NavApp pending) {
		pendingNavApp = pending;
	}

	/**
	 * @return the NavApp waiting to be activated as the active Nav App
	 */
	public static NavApp getPendingNavApp() {
		return pendingNavApp;
	}

	public static InputStream getResourceStream(String resource) {
		// The resource is resolved through the class of a plain Object, so a path starting with
		// "/" is read from the root of the class path.
		return new Object().getClass().getResourceAsStream(resource);
	}

	/**
	 * @return Number of milliseconds the app has run since it was started.
	 */
	public static long getUptime() {
		// The uptime is measured from when this class was initialised, because startTime is set in
		// its static initialiser.
		return System.currentTimeMillis() - startTime;
	}
}
