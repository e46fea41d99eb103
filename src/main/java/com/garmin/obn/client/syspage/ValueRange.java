package com.garmin.obn.client.syspage;

/**
 * Holds one pointer event: its x, y and event type.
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
		// Returns the y field, not the event type.
		return y;
	}
	
        /**
         * Gets the key associated with the select operation.
         * 
         * @return a key that maps to the select operation
         */
	public final int getSelectKey() {
		// Returns the x field.
		return x;
	}
        
        /**
         * Gets the key associated with the back operation.
         * 
         * @return a key that maps to the back operation
         */
	public final int getBackKey() {
		// Returns the event type field, not y. All three are 0 until package code sets them.
		return type;
	}
	
	/** The pointer x */
	int x;
	
	/** The pointer y */
	int y;
	
	/** The pointer event type, e.g. 1002 pressed, 1003 released, 1004 dragged */
	int type;
}
