package com.garmin.obn.client.syspage;

/**
 * A helper class that packs the min, max and current value of an item.
 */
final class ValueRange implements KeyCodes {
    
        /** 
         * Default constructor is private.
         */
	private ValueRange() { }

        /**
         * Creates an instance through the private constructor.
         *
         * @param tag the constructor tag
         */
	ValueRange(PrivateConstructorTag tag) {
		// Package code creates instances only through this tag constructor.
		this();
	}
        
        /**
         * Gets the key for the menu.
         * 
         * @return a key that maps to menu on the keypad
         */
	public final int getMenuKey() {
		// The menu key is stored in max.
		return max;
	}
	
        /**
         * Gets the key associated with the select operation.
         * 
         * @return a key that maps to the select operation
         */
	public final int getSelectKey() {
		// The select key is stored in min.
		return min;
	}
        
        /**
         * Gets the key associated with the back operation.
         * 
         * @return a key that maps to the back operation
         */
	public final int getBackKey() {
		// The back key is stored in current. All three are 0 until package code sets them.
		return current;
	}
	
	/** The minimum value in the range */
	int min;
	
	/** The maximum value in the range */
	int max;
	
	/** The current value in the range */
	int current;
}
