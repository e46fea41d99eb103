package com.garmin.obn.client.sys;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Application-wide property store. Values set at runtime win over the provider, and listeners are
 * kept per property name.
 */
public final class SystemProperties {

	/**
	 * Names the Logger subclass that Platform loads at start.
	 */
	public static final String LOGGER_CLASS = "Logger-Class";

	private static Hashtable values           = new Hashtable();
	private static Hashtable listeners        = new Hashtable();   
	
	private static AppPropertyProvider provider = null;

	/**
	 * Add a PropertyListener to be notified when the value associated with this
	 * key changes. Returns true if the key is currently set, otherwise false.
	 * 
	 * @param name the name of the key for which to listen.
	 * @param listener the listener to notify when a change occurs.
	 * @return true if the key is currently set, otherwise false.
	 */
	public static synchronized boolean addListener(final String name, final PropertyListener listener) {
		Vector eventListeners = null;
		String currentValue = null;
		boolean returnValue;
		Object listenerOb = listeners.get(name);
		if (listenerOb == null) {
			eventListeners = new Vector();
			listeners.put(name, eventListeners);
		} else {
			eventListeners = (Vector) listenerOb;
		} 
		
		eventListeners.addElement(listener);
		// The new listener is called at once with the current value, while the class lock is held,
		// so it does not wait for the next change.
		currentValue = getValue(name);
		if (currentValue != null) {
			listener.onPropertyChanged(new PropertyChange(name, currentValue));
		} 
		
		if (currentValue != null) {
			returnValue = true;
		} else {
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * @param name
	 * @return the value associated with the key or null if no such key exists in
	 *         this configuration.
	 */
	public static String getValue(final String name) {
		String value = null;
		Object ob;
		// Lookup order is the local table, then the provider. With no entry and no provider the
		// result is null.
		if ((ob = values.get(name)) == null && provider != null) {
			value = provider.getProperty(name);
		} else if (ob instanceof String) {
			value = (String) ob;
		} else if (ob instanceof Vector) {
			// A vector expression is resolved once and cached as a String. If it resolves to null
			// it stays a vector and is resolved again next time.
			value = resolveValue(ob);
			if (value != null) {
				values.put(name, value);
			}
		}
		return value;
	}

	public static String getValueOrDefault(final String name, final String defaultValue) {
		String value;
		
		if ((value = getValue(name)) != null) {
			return value;
		}
		return defaultValue;
	}
	
	/**
	 * 
	 * @param name
	 * @return the value associated with the key as an Integer or null if no such
	 *         key exists in this configuration.
	 */
	public static Integer getIntegerValue(final String name) {
		String value;
		
		value = getValue(name);
		return PropertyChange.parseInteger(value);
	}
	
	public static Integer getIntegerOrDefault(final String name, final int defaultValue) {
		Integer value = null;
		try {
			value = getIntegerValue(name);
		} catch (Exception e) {}
		
		if (value == null) {
			value = new Integer(defaultValue);
		}
		
		return value;
	}
	
	public static boolean getBooleanOrDefault(final String name, final boolean defaultValue) {
		String value;
		
		if ((value = getValue(name)) != null) {
			// Only "true", ignoring case and surrounding spaces, counts as true. So "  TRUE "
			// gives true, while any other set value such as "yes" gives false rather than the
			// default.
			return value.trim().equalsIgnoreCase("true");
		} 
		return defaultValue;	
	}

	/**
	 * String should be in the format 0x1234 where 1234 is a hex number to convert
	 * to an int.
	 * 
	 * @param name
	 * @param defaultValue
	 * @return a hex int, or defaultValue if the value is missing or malformed
	 */
	public static int getHexValueOrDefault(final String name, final int defaultValue) {
		String value;
		
		try {
			if ((value = getValue(name)) != null) {
				// Only a lowercase "0x" prefix is accepted. "0xff" gives 255, while "0XFF", "ff"
				// and "0xFFFFFFFF" (too large for a signed int) all give the default.
				if (value.startsWith("0x")) {
					return Integer.parseInt(value.substring(2), 16);
				}
			}
		}
		catch (Exception e)	{
		}
		return defaultValue;
	}

	/**
	 * Removes the given listener from the list of listeners.
	 * 
	 * @param name
	 * @param listener
	 */
	public static void removeListener(final String name, final PropertyListener listener) {
		Vector eventListeners = null;
		Object listenerOb = null;
		
		// A name with no listener list is ignored.
		if ((listenerOb = listeners.get(name)) != null) {
			if ((eventListeners = (Vector) listenerOb) != null) {
				eventListeners.removeElement(listener);
			} 
		} 
	}

	/**
	 * Sets a property in this Configuration.    
	 * 
	 * @param name  The name of the property to set.
	 * @param value The value of the property to set.
	 */
	public static synchronized void setValue(final String name, final String value) {

		// Read before the put so that listeners fire only when the value differs. A previously
		// unset value always notifies.
		String currentValue = getValue(name);
		// Hashtable rejects null, so value must be non-null.
		values.put(name, value); 
		// Only notify on concrete changes
		if (currentValue == null || (currentValue != null && !currentValue.equals(value))) {
			Vector eventListeners;
			Object listenerOb = null;
			if ((listenerOb = listeners.get(name)) != null) {
				eventListeners = (Vector) listenerOb;
				PropertyListener[] listenerList; 
				// Listeners are copied under the vector lock so that adding or removing listeners
				// during notification does not affect this round.
				synchronized (eventListeners) {
					listenerList = new PropertyListener[eventListeners.size()];
					eventListeners.copyInto(listenerList);
				}
				for (int i = 0; i < listenerList.length; i++) {
					listenerList[i].onPropertyChanged(new PropertyChange(name, value));
				}
			} 
		} 
	}
	
	/**
	 * Copies the values set at runtime into the given table, over any entry of the same name.
	 */
	public static void copyInto(final Hashtable table) {
		Enumeration names = values.keys();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			String value = getValue(name);
			if (value != null) {
				table.put(name, value);
			}
		}
	}

	/**
	 * The provider is consulted only for names that have no local entry.
	 */
	public static void setProvider(final AppPropertyProvider provider) {
		SystemProperties.provider = provider;
	}

	/**
	 * Resolve interesting properties types and return string values for these.
	 * @param ob The value to resolve. Will be non-null.
	 * @return A String representing the resolved object or null.
	 */
	private static String resolveValue(final Object ob) {
		String val = null;
		if (ob instanceof Vector) {
			Vector v =  (Vector) ob;
			Object op = v.elementAt(0);
			if (op instanceof String) {
				StringBuffer sb = new StringBuffer();
				String opString = (String) op;
				if (opString.equals("concat")) {
					for (int i = 1; i < v.size(); i++) {
						String part = resolveValue(v.elementAt(i));
						if (part == null) {
							// Concatenation stops at the first unresolved part.
							break;
						}
						sb.append(part);
					}
					val = sb.toString();
				} else if (opString.equals("property")) {
					Object pKey = v.elementAt(1);
					if (pKey instanceof String && provider != null)	{
						val = provider.getProperty((String) pKey);
					} 
				} else {
					val = opString;
				}
			} 
		} else if (ob instanceof String) {
			val = (String) ob;
		}
		return val;
	}
}
