/*
 * Reads /default.properties as UTF-8 once and caches the resulting key-to-value table for every
 * later call.
 */
package com.garmin.obn.client.sys;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

public final class PropertiesLoader {
	private static Hashtable cache = null;
	
	/**
	 * @return A Hashtable containing all the properties in the file.
	 * @throws IOException
	 */
	public static final Hashtable loadProperties() throws IOException {

		if (cache == null) {
			InputStream is = Platform.getResourceStream("/default.properties");
			Hashtable properties = new Hashtable();

			String line = null;
			Reader reader = null;
			try {
			reader = new InputStreamReader(is, "UTF-8");
			char[] buffer = new char[1024];
			int n;
			StringBuffer sb = new StringBuffer();
			while ((n = reader.read(buffer)) != -1) {
				for (int i = 0; i < n; i++) {
					char c = buffer[i];
					// A CRLF pair flushes at the CR; the LF then meets an empty buffer and is
					// skipped, as are blank lines.
					if (c == '\n' || c == '\r') {
						if (sb.length() != 0) {
		   					line = sb.toString();
		   					
		   					line = line.trim();
		   					if (!line.startsWith("#")) {
			   					// Splits on the first colon and trims both sides, so "a : b:c"
			   					// gives key "a" and value "b:c"; lines with no colon are dropped,
			   					// and a repeated key keeps its last value.
			   					int delimiter = line.indexOf(":");
			   					if (delimiter > -1) {
			   						properties.put(line.substring(0, delimiter).trim(),
				   							line.substring(delimiter + 1).trim());
			   					}
		   					}
		   					sb = new StringBuffer();
						}
					} else {
						sb.append(c);
					}
				}
			}
			} finally {
				if (reader != null) reader.close(); else is.close();
			}
			// Set only after a full read, so if reading throws, the cache stays null and the next
			// call tries again.
			cache = properties;
		}
		return cache;
	}
}
