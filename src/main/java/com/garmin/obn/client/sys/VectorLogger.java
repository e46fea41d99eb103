/*
 * Keeps log messages in memory instead of printing them, newest first, each stamped with whole
 * seconds since the class loaded.
 */
package com.garmin.obn.client.sys;

import java.util.Vector;

public class VectorLogger extends Logger {
	private Vector entries;
	
	private static long startTime = System.currentTimeMillis();
		
	public VectorLogger() {
		entries = new Vector();
	}

	public final void info(final String message) {
		if (level >= 4) {
			addEntry(message);
		}
	}
	
	public final void warn(final String message) {
		if (level >= 3) {
			addEntry(message);
		}
	}
	
	public final void error(final String message) {
		if (level >= 2) {
			addEntry(message);
		}
	}

	private void addEntry(final String message) {
		String entry;
		String msg = message;
		if (msg == null) {
			msg = "Null Message";
		}
			
		// Integer division truncates, so 2500 ms after start gives "[2] ".
		entry = new StringBuffer()
							.append("[")
							.append((System.currentTimeMillis() - startTime) / 1000)
							.append("] ")
							.append(msg)
							.toString();
		
		// Loggers with limited vector memory
		entries.insertElementAt(entry, 0);
		// After an insert the size is at most 101, so removing index 100 drops the oldest entry
		// and caps the list at 100.
		if (entries.size() > 100) {
			entries.removeElementAt(100);
		}
	}

	public final Vector getEntries() {
		return entries;
	}
}
