package com.garmin.obn.client.sys;

import java.util.Vector;

/**
 * Levels are 1 disabled, 2 error, 3 warn, 4 info and 5 debug. A message is printed when level is
 * at least its threshold, so level 1 prints nothing.
 */
public class Logger {
	private static Logger instance = null;
	
	protected int level;

	/**
	 * Constructor which consults the SystemProperties to find out how
	 * much to log.
	 */
	public Logger() {	
		// Until the SystemProperties provider is set this property is unseen, and the level defaults to
		// 4.
		String levelName = SystemProperties.getValue("Logger-Level");

		// If not set default to info
		if (levelName == null) {
			level = 4;
			return;
		}

		// An unrecognised name leaves level at 0, which is below every threshold, so nothing is
		// logged.
		if (levelName.equals("disabled")) {
			level = 1;
		} else if (levelName.equals("debug")) {
			level = 5;
		} else if (levelName.equals("info")) {
			level = 4;
		} else if (levelName.equals("warn")){
			level = 3;
		} else if (levelName.equals("error")){
			level = 2;
		}
	}
		
	// Overridden by loggers that keep their entries
	public Vector getEntries() {
		return null;
	}

	public void info(final String message) {
		if (level >= 4) {
			System.out.println("[Info] " + message);
		}
	}
	
	public void warn(final String message) {
		if (level >= 3) {
			System.out.println("[Warn] " + message);
		}
	}
	
	public void error(final String message) {
		if (level >= 2) {
			System.out.println("[Error] " + message);
		}
	}

	/**
	 * Convenience method used to create a single instance of the
	 * Logger based on the string value of the Logger class which is passed in.
	 */
	public static Logger loadLogger(final String className) {
		try {
			// A null name, a missing class, a class that is not a Logger or one without a public
			// no-argument constructor all fall back to the console Logger.
			Class logger = Class.forName(className);
			instance = (Logger) logger.newInstance();
		} catch( Throwable t ) 
		{
			instance = new Logger(); 
		}
		return instance;
	}
	
	/**
	 * Returns the current logger, creating a default one if needed.
	 */
	public static Logger getInstance() {
		 // Creates a console logger lazily. loadLogger later replaces it.
		 if (instance == null) {		 
			 instance = new Logger();			 
		 }		 
		 return instance;		 
	}

}
