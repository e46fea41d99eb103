package com.garmin.obn.client.syspage;

import com.garmin.obn.client.menu.PageManager;

/**
 * Specifies the interface that is required to handle key events for the full key
 * text entry handler. The interface provides a few methods for setting the
 * internal values of the handler so that subclasses of the system page can set
 * the correct states for key handling as these states drive the behavior of the
 * keypad when handling key translations.
 */
public interface KeyInputSink {
    /**
     * Called to handle a key that is to be sunk to the system page. The selected
     * item is only used when the key is the fire key.
     * 
     * @param keyCode
     *            the key code
     * @param selectedItem
     *            the menu item that is selected (may be null)
     */
    void keyPressed(int keyCode, MenuItem selectedItem);
    
    /**
     * Called to handle keys that are going to be repeated.
     * 
     * @param keyCode
     *            the key that is being repeated
     * @param selectedItem
     *            the menu item that is selected (if any)
     */
    void keyHeld(int keyCode, MenuItem selectedItem);

    /**
     * Called to handle key releases
     *
     * @param code
     *             the key code that was released
     */
    void keyReleased(int code);

    /**
     * Sets the page manager to which keys should be routed.
     * @param keySink
     *            the page manager that accepts the keys
     */
    void setKeySink(PageManager keySink);

    /**
     * Sets the last key pressed on the handler.
     * @param last
     *            the last key pressed
     */
    void setLastKey(int last);

    /**
     * Sets the input mode.
     * @param mode
     *            the input mode to set
     */
    void setInputMode(int mode);
    
    /** Gets the current text input mode of the keypad handler */
    int getInputMode();
    
    /**
     * Indicates whether or not the last key pressed was a digit.
     * @param lastWasDigit
     *            true if the last key that was pressed is a digit
     */
    void setLastWasDigit(boolean lastWasDigit);
}
