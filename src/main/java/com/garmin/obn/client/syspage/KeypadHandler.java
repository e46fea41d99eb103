package com.garmin.obn.client.syspage;

import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.i18n.Resources;

import javax.microedition.lcdui.Canvas;

import unnamed.DelayTimer;

/**
 * Handles keypad input for the system page. Digit and pound keys are turned into
 * multi-tap text entry or remapped for constrained input modes, and game actions
 * and soft keys are translated into the keys relayed to the page manager.
 */
public final class KeypadHandler implements KeyInputSink {
	
	/** Timer that runs while a multi-tap character is pending */
	private DelayTimer repeatTimer;
	
	/** Flag to indicate whether or not a multi-tap character is pending */
	private boolean keyPending;
	
	/** Character index into the list of characters mapped to a key (e.g. 0-9) */
	private int charIndex = 0;
	
	/** The last key that was pressed on the keypad (-1 if none is pending) */
	private int lastKey = -1;
	
	/** The page manager to which keys are relayed */
	private PageManager keySink;
	
	/** A handle to the lcdui canvas used to extract key states */
	private Canvas canvas;
	
	/** Flag indicating whether or not the last literal key was a digit */
	private boolean lastWasDigit = false;
	
	/** Indicates the input mode for the handler */
	private int inputMode = 0;

	/** Text input characters for the pound sign when pressed repeatedly */
	private char[] poundChars;
	
	/** 2D array of text input for digits '0'-'9' when pressed repeatedly */
	private char[][] digitChars;
        
	/** The first index value used when cycling through the characters of a new key */
	private byte firstIndex = 1;

        /**
         * The repeat timer is created with a 1000 ms delay and a DeferredClear bound to this handler.
         * The character tables come from translated resources, so the cycled characters follow the
         * active translations.
         */
        public KeypadHandler(Canvas screen) {
                canvas = screen;
        	repeatTimer = new DelayTimer(new DeferredClear(this), 1000L);
        	
        	// Row order must stay 0 to 9, because a row is picked by keyCode - KEY_NUM0. For
        	// example, KEY_NUM7 (55) - KEY_NUM0 (48) gives row 7.
        	digitChars = new char[][] {
                        Resources.translate("TXT_KEYPAD_NUM0").toCharArray(),
                        Resources.translate("TXT_KEYPAD_NUM1").toCharArray(),
                        Resources.translate("TXT_KEYPAD_NUM2").toCharArray(),
                        Resources.translate("TXT_KEYPAD_NUM3").toCharArray(),
                        Resources.translate("TXT_KEYPAD_NUM4").toCharArray(),
                        Resources.translate("TXT_KEYPAD_NUM5").toCharArray(),
                        Resources.translate("TXT_KEYPAD_NUM6").toCharArray(),
                        Resources.translate("TXT_KEYPAD_NUM7").toCharArray(),
                        Resources.translate("TXT_KEYPAD_NUM8").toCharArray(),
                        Resources.translate("TXT_KEYPAD_NUM9").toCharArray(),
                };
                
        	poundChars = Resources.translate("TXT_KEYPAD_POUND").toCharArray();
        }
        
        /**
         * Key press handler implementation for KeyInputSink.
         * 
         * @param keyCode  the key that was pressed
         * @param menuItem the selected item, used when the fire key is pressed (may be null)
         */
	public final void keyPressed(int keyCode, MenuItem menuItem) {
	    // A new key was pressed, so restart the timeout of the pending key
	    if (repeatTimer != null) {
                // This restarts on every press, including keys that never start a multi-tap cycle.
                repeatTimer.reschedule();
            }

            // The MIDP digit key codes are the character codes '0' to '9' (48 to 57), so this
            // range check covers the whole keypad row.
            if ((keyCode >= Canvas.KEY_NUM0 &&
        	     keyCode <= Canvas.KEY_NUM9) ||
        	     keyCode == Canvas.KEY_POUND ||
        	     keyCode == Canvas.KEY_STAR) {

                // Without an input mode the key is passed straight through
                if (inputMode == 0) {
                    keySink.dispatchKey(keyCode);
                    return;
                }
        	    	    
                /*
                 * If we have an input constraint then handle the substitution of keys and
                 * send them through the key sink
                 */
                if (inputMode == 3 || inputMode == 4) {
                    // In mode 3, digits 2, 4, 6 and 8 become 8, 4, 6 and 3, the same codes the UP,
                    // LEFT, RIGHT and DOWN game actions send below. The other digits, star and
                    // pound pass through unchanged.
                    if (inputMode == 3) {

                        // 0 means no mapping. KEY_NUM0 has no case here, so it stays 0 and is
                        // dropped.
                        int mappedKey = 0;
                        
                        // 2, 4, 6 and 8 act as arrow keys
                        switch (keyCode) {
                            case Canvas.KEY_NUM1:
                                mappedKey = Canvas.KEY_NUM1;
                                break;
                            case Canvas.KEY_NUM2:
                                mappedKey = 8;
                                break;
                            case Canvas.KEY_NUM3:
                                mappedKey = Canvas.KEY_NUM3;
                                break;
                            case Canvas.KEY_NUM4:
                                mappedKey = 4;
                                break;
                            case Canvas.KEY_NUM5:
                                mappedKey = Canvas.KEY_NUM5;
                                break;
                            case Canvas.KEY_NUM6:
                                mappedKey = 6;
                                break;
                            case Canvas.KEY_NUM7:
                                mappedKey = Canvas.KEY_NUM7;
                                break;
                            case Canvas.KEY_NUM8:
                                mappedKey = 3;
                                break;
                            case Canvas.KEY_NUM9:
                                mappedKey = Canvas.KEY_NUM9;
                                break;
                            case Canvas.KEY_STAR:
                                mappedKey = Canvas.KEY_STAR;
                                break;
                            case Canvas.KEY_POUND:
                                mappedKey = Canvas.KEY_POUND;
                                break;
                        }

                        if (mappedKey != 0) {
                            keySink.dispatchKey(mappedKey);
                        }
                    } else {

                        // In mode 4 only 1, 2, 3, 7, 8 and 9 are mapped. 0, 4, 5, 6, star and
                        // pound stay 0 and are dropped. As in mode 3, 2 and 8 send the UP and DOWN
                        // codes 8 and 3.
                        int mappedKey = 0;
                        
                        switch (keyCode) {
                            case Canvas.KEY_NUM1:
                                mappedKey = 11;
                                break;
                            case Canvas.KEY_NUM2:
                                mappedKey = 8;
                                break;
                            case Canvas.KEY_NUM3:
                                mappedKey = 9;
                                break;
                            case Canvas.KEY_NUM7:
                                mappedKey = 12;
                                break;
                            case Canvas.KEY_NUM8:
                                mappedKey = 3;
                                break;
                            case Canvas.KEY_NUM9:
                                mappedKey = 10;
                                break;
                        }
                        
                        if (mappedKey != 0) {
                            keySink.dispatchKey(mappedKey);
                        }
                    }
                    
                    return;
                }
                                                
            	char[] chars;        	    
                // The comparison must use lastKey before it is changed below, since a repeat of
                // the same key continues its cycle.
                boolean keyDifferent = lastKey != keyCode;
        	
                /*
                 * A different key than the pending one restarts the character cycling
                 */
                if (keyDifferent) {

                    charIndex = 0;   
                
                    // Commit the pending key before switching to the new one
                    if (lastKey != -1){
                        // clearPending calls commitPendingKey on the sink and sets lastKey back to -1,
                        // so the pending character is committed before the new key starts.
                        clearPending();
                    }
                } 
            
                if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {

                    chars = digitChars[keyCode - Canvas.KEY_NUM0];
                	
                    // Start at firstIndex on the first press of a key
                    if (keyDifferent && 
                        (inputMode != 1) && 
                        lastWasDigit == false) {     
                        // With the default firstIndex of 1, the first press of a new key skips
                        // element 0 of its table. In mode 1, or right after a digit character, the
                        // cycle starts at element 0.
                        charIndex = firstIndex;	
                    }
                } else if (keyCode == Canvas.KEY_POUND) {
                    chars = poundChars;		// Character set for pound
                } else {
                    // In the multi-tap modes star produces no character, although the timer was
                    // already rescheduled above.
                    return;					// Star has no characters to cycle
                }

                // Dispatch the character and set our lastWasDigit based on the character
                // that was typed
        	keySink.dispatchKey(chars[charIndex]);

                // lastWasDigit decides where the next new key starts its cycle, so it must follow
                // the character just sent.
                char dispatched = chars[charIndex];
                
                if (dispatched >= '0' && dispatched <= '9'){
                    lastWasDigit = true;
                } else {
                    lastWasDigit = false;
                }

                // Input mode 1 and the pound key do not cycle, so nothing stays pending
                if (inputMode == 1 || keyCode == Canvas.KEY_POUND) {
                    // Nothing stays pending here, so the next press always starts a fresh cycle.
                    charIndex = 0;
                    clearPending();
                } else {
                	
                    // Increment the characters and reset if we are at the end, start the timer
                    // and indicate that a key is pending
                    charIndex++;
                    // The index wraps around the table. For a 4-character table, repeated presses
                    // after the first give indexes 2, 3, 0, 1 and so on.
                    if (charIndex == chars.length) {
                        charIndex = 0;
                    }

                    // The key stays pending until another key commits it or the timer runs out.
                    repeatTimer.schedule();
                    keyPending = true;
                    lastKey = keyCode;
                }
        } else {
                int gameKey = canvas.getGameAction(keyCode);

                // Key code -10 is never treated as a game action
                if (keyCode == -10) {
                    // Key code -10 is forced to 0 so it reaches the switch below and sends 7, even
                    // when the canvas maps it to a game action.
                    gameKey = 0;
                }

                if (gameKey != 0) {
                    switch (gameKey) {
                        case Canvas.FIRE: {
                            // Commit any pending key first
                            if (keyPending) {
                                clearPending();
                            }

                            // When a menu item is selected, FIRE dispatches the item instead of
                            // key 5.
                            if (keySink != null && menuItem != null) {
                                keySink.dispatchEvent(menuItem);
                                break;
                            }
                            keySink.dispatchKey(5);
                            break;
                        }

                        case Canvas.DOWN: {
                            // Commit any pending key first
                            if (keyPending) {
                            	clearPending();
                            }

                            keySink.dispatchKey(3);
                            break;
                        }

                        case Canvas.UP: {
                            // Commit any pending key first
                            if (keyPending) {
                            	clearPending();
                            }

                            keySink.dispatchKey(8);
                            break;
                        }

                        case Canvas.LEFT: {
                            // Commit any pending key first
                            if (keyPending) {
                                clearPending();
                            }

                            keySink.dispatchKey(4);
                            break;
                        }

                        case Canvas.RIGHT: {
                            // Commit any pending key first
                            if (keyPending) {
                            	clearPending();
                            }

                            keySink.dispatchKey(6);
                            break;
                        }
                    
                        default: {
                            // Other game actions are sent as the game action code, not as the raw
                            // key code.
                            keySink.dispatchKey(gameKey);
                        }
                    }
                } else {
                
                    // Keys that are not game actions
                    switch (keyCode) {
                        // Key -8 commits any pending key and sends 2. Key -10 sends 7 without
                        // committing.
                        case -8: {
                            // Commit any pending key first
                            if (keyPending) {
                            	clearPending();
                            }

                            keySink.dispatchKey(2);
                            break;
                        }
                    
                        case -10: {
                            keySink.dispatchKey(7);
                            break;
                        }
                    
                        default: {
                            // Key codes with no game action and no mapping are passed through
                            // unchanged.
                            keySink.dispatchKey(keyCode);
                        }
                    }
                }
        }
	}
	
        /**
         * Key repeat handler implementation for KeyInputSink.
         * 
         * @param keyCode  the key that was pressed
         * @param menuItem the selected item (not used)
         */
	public final void keyHeld(int keyCode, MenuItem menuItem) {
 
            // Held digits never multi-tap. Star and pound are not in this range, so they go
            // through the game action path.
            if (keyCode >= Canvas.KEY_NUM0 &&
        	     keyCode <= Canvas.KEY_NUM9) {
        	    	    
                /*
                 * In input mode 3 the digit keys are substituted before they
                 * are sent through the key sink
                 */
                if (inputMode == 3){

                        int mappedKey = 0;
                        
                        switch (keyCode) {
                            case Canvas.KEY_NUM1:
                                mappedKey = Canvas.KEY_NUM1;
                                break;
                            case Canvas.KEY_NUM2:
                                mappedKey = 8;
                                break;
                            case Canvas.KEY_NUM3:
                                mappedKey = Canvas.KEY_NUM3;
                                break;
                            case Canvas.KEY_NUM4:
                                mappedKey = 4;
                                break;
                            case Canvas.KEY_NUM5:
                                mappedKey = Canvas.KEY_NUM5;
                                break;
                            case Canvas.KEY_NUM6:
                                mappedKey = 6;
                                break;
                            case Canvas.KEY_NUM7:
                                mappedKey = Canvas.KEY_NUM7;
                                break;
                            case Canvas.KEY_NUM8:
                                mappedKey = 3;
                                break;
                            case Canvas.KEY_NUM9:
                                mappedKey = Canvas.KEY_NUM9;
                                break;
                        }

                        if (mappedKey != 0) {
                            keySink.dispatchKeyRepeat(mappedKey);
                        }
                    
                    return;
                }
                                                
                keySink.dispatchKeyRepeat(keyCode);
                
            } else {
                int gameKey = canvas.getGameAction(keyCode);

                // This switch has no special case for -10. A key with no game action reaches the
                // default and is repeated as 0.
                switch (gameKey) {
                    case Canvas.FIRE: {

                        keySink.dispatchKeyRepeat(5);
                        break;
                    }

                    case Canvas.DOWN: {
                        keySink.dispatchKeyRepeat(3);
                        break;
                    }

                    case Canvas.UP: {
                        keySink.dispatchKeyRepeat(8);
                        break;
                    }

                    case Canvas.LEFT: {
                        keySink.dispatchKeyRepeat(4);
                        break;
                    }

                    case Canvas.RIGHT: {
                        keySink.dispatchKeyRepeat(6);
                        break;
                    }
                    
                    default: {
                        keySink.dispatchKeyRepeat(gameKey);
                    }
                }
            }
	}
	
        /**
         * Key release handler implementation for KeyInputSink.
         * 
         * @param keyCode the keyCode for the key that was released
         */
	public final void keyReleased(int keyCode) {}

    /**
     * Clear a pending key and set system back to the unknown key state.
     */
    private void clearPending() {
        // The sink is notified before lastKey and keyPending are reset.
        keySink.commitPendingKey();
        lastKey = -1;

        keyPending = false;
    }

    //===========================================================================
    //  Section: KeyInputSink Implementation
    //===========================================================================
        
        /**
         * Gets the current input mode of the handler.
         * 
         * @return the current input mode
         */
	public final int getInputMode(){
		return inputMode;
	}	
	
        /**
         * Sets the input mode for the handler.
         * 
         * @param mode the input mode
         */
	public final void setInputMode(int mode){
		inputMode = mode;
	}
        
        /**
         * Sets the key sink for the key system handler.
         * 
         * @param sink the key sink for the system handler
         */
	public final void setKeySink(PageManager sink) {
		keySink = sink;
	}
	
        /**
         * Sets the last key for the keypad handler.
         * 
         * @param key the key to place as the last key pressed
         */
	public final void setLastKey(int key) {
		// -1 means no key is pending. A value equal to the next digit pressed makes that press
		// continue the cycle instead of restarting it.
		lastKey = key;
	}	 
	
        /**
         * Indicates that the last key was a digit this is used for inter-numeric key indexing
         * when we can no longer cycle.
         */
	public final void setLastWasDigit(boolean flag) {
        	lastWasDigit = flag;
        }

	/** Gets the timer of the given handler. */
	static DelayTimer getTimer(KeypadHandler handler) {
		// These static accessors let package classes reach the private timer and clearPending.
		return handler.repeatTimer;
	}

	/** Clears the pending key of the given handler. */
	static void releasePending(KeypadHandler handler) {
		handler.clearPending();
	}
}
