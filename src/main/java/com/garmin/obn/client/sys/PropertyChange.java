package com.garmin.obn.client.sys;

/**
 * Holds a property change: the name of the property and its new value.
 * 
 */
public final class PropertyChange {
	/**
	 * Both fields are final, so an event cannot change after it is created.
	 */
	private final String name;
	private final String value;

	/**
	 * Constructs a Property Event
	 * @param name The name of the Property.
	 * @param value The new value of the Property.
	 */
	public PropertyChange(final String name, final String value) {
		super();
		this.name = name;
		this.value = value;
	}

	/**
	 * @return The name of the Property.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * @return The String value of the Property.
	 */
	public final String getValue() {
		return value;
	}

	/**
	 * @return The Integer value or null if the value could not be converted to an
	 *         Integer for some reason.
	 */
	public final Integer getIntValue() {
		return parseInteger(value);
	}
	
	/**
	 * Parses a string with possible missing values.
	 * 
	 * @param value
	 * @return Integer, null if the value is null or not a number.
	 */
	public static Integer parseInteger(final String value) {
		Integer intVal = null;

		if (value != null) {
			try {
				// Accepts only a plain decimal integer within int range. " 5", "0x10" and
				// "3000000000" all give null.
				intVal = Integer.valueOf(value);
			} catch (NumberFormatException nfe) {
				// Does not want to parse the value.
			}
		} 
		return intVal;
	}
}
