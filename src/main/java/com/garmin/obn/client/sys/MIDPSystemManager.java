package com.garmin.obn.client.sys;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point of the application. Shows the splash screen, loads the
 * configuration and drives the module lifecycle through the ModuleManager.
 */
public class MIDPSystemManager extends MIDlet implements MidletHost {

   private Hashtable properties;
	private ModuleManager moduleManager;
	private boolean started = false;

	/**
	 * Runs on first launch and on every resume. The started flag makes only the first call load
	 * configuration and create modules; later calls just resume them.
	 */
	protected void startApp() {
		if (!started) {
			Display.getDisplay(this).setCurrent(new SplashCanvas());
			try {
				// On failure the trace is printed and startup continues with properties left null.
				properties = PropertiesLoader.loadProperties();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The provider must be set before the modules start, because Platform.init reads
			// the logger class from SystemProperties.
			SystemProperties.setProvider(new AppPropertyProvider(this, properties));
			moduleManager.start();
			started = true;
		} else {
			moduleManager.resume();
		}
	}

	protected void pauseApp() {
		moduleManager.pause();
	}

	protected void destroyApp(final boolean unconditional) {
		shutdown();
	}

	/**
	 * Registers this MIDlet with the Platform and creates the module manager.
	 */
	public MIDPSystemManager() {
		// Registered here, before any module exists, so Platform.getMidlet, launchUrl and
		// destroyMidlet work once modules start.
		Platform.setMidlet(this);
		moduleManager = new ModuleManager();
	}

	/**
	 * Shutdown the system.
	 */
	public final void shutdown() {
		moduleManager.stop();
		notifyDestroyed();
	}

}
