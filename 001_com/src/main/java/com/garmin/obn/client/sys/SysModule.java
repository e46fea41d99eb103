package com.garmin.obn.client.sys;

import java.io.InputStream;

import com.garmin.obn.client.navapp.NavAppController;

/**
 * System module: loads the logger and holds application-wide references.
 */
public final class SysModule implements Module {
	private static int launchCount = 0;

	public SysModule() {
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
			String tmpName = AppConfig.getProperty("Application-ID");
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
	public final void start2() {

		// Runs as module 0, before the other modules start. A missing class name falls back to the
		// console Logger.
		Logger.loadLogger(AppConfig.getProperty(SysProperties.LOGGER_CLASS));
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
		SysModule.midlet = midlet;
	}

	public static MidletHost getMidlet() {
		return midlet;
	}

	public static boolean launchUrl(String url) {
		return midlet.platformRequest(url);
	}

	public static void destroyMidlet() {
		// Stops all modules in reverse order, then notifies the platform that the MIDlet is
		// destroyed.
		midlet.shutdown();
	}

    private static NavAppController navApp;

    public static void setNavApp(NavAppController navApp) {
        SysModule.navApp = navApp;
    }

    public static NavAppController getNavApp() {
        return navApp;
    }

    public static InputStream getResourceStream(String name)   {
        // Resolved through Object's class, so the name must be absolute, with a leading "/". The
        // result is null if the resource is not found.
        return new Object().getClass().getResourceAsStream(name);
    }

}
