package com.garmin.obn.client.syspage;

import com.garmin.obn.client.menu.PageManager;

import javax.microedition.lcdui.Canvas;

/**
 * Key handler that maps the key codes and game actions produced by a device
 * to the key actions passed on to the page manager. How character keys are
 * mapped depends on the current key state.
 */
public final class GameKeyHandler implements KeyInputSink {

    /**
     * The current state of what the keys are supposed to do
     */
    private int keyState;

    /**
     * True if we should use the alternate soft key mapping
     */
    private boolean alternateSoftKeys = false;

    /**
     * The key dispatcher to use to send key presses to the client
     */
    private PageManager controller;

    /**
     * Used to get the game action for the keys
     */
    private Canvas canvas;

    /**
     * Construct a new GameKeyHandler for the canvas named in the first
     * parameter. The alternate soft key mapping is always used.
     * 
     * @param canvas
     *            the canvas used to look up game actions
     * @param alternateSoftKeys
     *            not used
     */
    public GameKeyHandler(Canvas canvas, boolean alternateSoftKeys) {
        this.canvas = canvas;
        this.alternateSoftKeys = true;
    }

    /**
     * @see KeyInputSink#keyPressed(int, MenuItem)
     */
    public final void keyPressed(int keyCode, MenuItem selectedItem) {
        // Nothing is dispatched until setKeySink has been called.
        if (controller == null) {
            return;
        }

        // These special codes return early, so they never reach the key state mapping, the raw
        // dispatch or the game action lookup.
        switch (keyCode) {
        case -16: {
            // Soft key: dispatch the soft key action.
            controller.dispatchKey(alternateSoftKeys ? 2 : 4);
            return;
        }
        case -20: {
            // Dispatch the activation of the selected menu item, or the
            // fire key action if there is no selected item.
            if ((controller != null) && (selectedItem != null)) {
                controller.dispatchEvent(selectedItem);
            } else {
                controller.dispatchKey(5);
            }
            return;
        }
        case -50: {
            // This key code is ignored by this handler.
            return;
        }
        }

        // After a mapped key is dispatched, execution continues to the raw dispatch below. For
        // example, in state 1 'k' sends 53 and then 107.
        switch (keyState) {
        case 1: {
            // Letter keys are mapped to the digits printed on them
            switch (keyCode) {
            case 46: {
                // '.' -> '0'
                controller.dispatchKey(48);
                break;
            }
            case 47: {
                // '/' -> '9'
                controller.dispatchKey(57);
                break;
            }
            case 105: {
                // 'i' -> '2'
                controller.dispatchKey(50);
                break;
            }
            case 106: {
                // 'j' -> '4'
                controller.dispatchKey(52);
                break;
            }
            case 107: {
                // 'k' -> '5'
                controller.dispatchKey(53);
                break;
            }
            case 108: {
                // 'l' -> '6'
                controller.dispatchKey(54);
                break;
            }
            case 109: {
                // 'm' -> '8'
                controller.dispatchKey(56);
                break;
            }
            case 110: {
                // 'n' -> '7'
                controller.dispatchKey(55);
                break;
            }
            case 111: {
                // 'o' -> '3'
                controller.dispatchKey(51);
                break;
            }
            case 117: {
                // 'u' -> '1'
                controller.dispatchKey(49);
                break;
            }
            default: {
                break;
            }
            }
            break;
        }
        case 3: {
            // Letter keys are mapped to directions and digits
            switch (keyCode) {
            case 98: {
                // 'b'
                controller.dispatchKey(3);
                break;
            }
            case 102: {
                // 'f'
                controller.dispatchKey(4);
                break;
            }
            case 104: {
                // 'h'
                controller.dispatchKey(6);
                break;
            }
            case 114: {
                // 'r' -> '1'
                controller.dispatchKey(49);
                break;
            }
            case 116: {
                // 't'
                controller.dispatchKey(8);
                break;
            }
            case 121: {
                // 'y' -> '3'
                controller.dispatchKey(51);
                break;
            }
            default: {
                break;
            }
            }

            break;
        }
        }

        // Codes from 32 up are dispatched unchanged. Codes from 0 to 31 dispatch nothing.
        if (keyCode >= 32) {
            // Dispatch the key code to the client.
            controller.dispatchKey(keyCode);
            return;
        }

        // A negative code whose game action is not one of the five listed dispatches nothing.
        if (keyCode < 0) {
            // The key code was a key code representing a game action.
            // Get that game action for the code and dispatch the
            // corresponding key action.
            int gameAction = canvas.getGameAction(keyCode);
            switch (gameAction) {
            case Canvas.DOWN: {
                controller.dispatchKey(3);
                break;
            }
            case Canvas.LEFT: {
                controller.dispatchKey(4);
                break;
            }
            case Canvas.RIGHT: {
                controller.dispatchKey(6);
                break;
            }
            case Canvas.UP: {
                controller.dispatchKey(8);
                break;
            }
            case Canvas.FIRE: {
                // Dispatch the activation of the selected menu item, or the
                // fire key action if there is no selected item.
                if ((controller != null) && (selectedItem != null)) {
                    controller.dispatchEvent(selectedItem);
                } else {
                    controller.dispatchKey(5);
                }
                break;
            }
            }

        }
    }

    /**
     * @see KeyInputSink#keyHeld(int, MenuItem)
     */
    public final void keyHeld(int keyCode, MenuItem selectedItem) {
        if (controller == null) {
            return;
        }

        switch (keyCode) {
        case -16: {
            // Soft key: dispatch a repeated soft key action.
            controller.dispatchKeyRepeat(alternateSoftKeys ? 2 : 4);
            return;
        }
        // A held fire key repeats only when no item is selected. With an item selected, the hold
        // is swallowed.
        case -20: {
            // Dispatch a repeated fire key action unless there is a
            // selected item.
            if ((controller == null) || (selectedItem == null)) {
                controller.dispatchKeyRepeat(5);
            }
            return;
        }
        case -50: {
            // This key code is ignored by this handler.
            return;
        }
        }

        // Negative codes with a listed game action return early. All other codes fall through to
        // the raw repeat and commitPendingKey.
        int gameAction = canvas.getGameAction(keyCode);

        if (keyCode < 0) {
            // The key code was a key code representing a game action.
            // Dispatch the corresponding key action.

            switch (gameAction) {
            case Canvas.DOWN: {
                controller.dispatchKeyRepeat(3);
                return;
            }
            case Canvas.LEFT: {
                controller.dispatchKeyRepeat(4);
                return;
            }
            case Canvas.RIGHT: {
                controller.dispatchKeyRepeat(6);
                return;
            }
            case Canvas.UP: {
                controller.dispatchKeyRepeat(8);
                return;
            }
            case Canvas.FIRE: {
                // Dispatch a repeated fire key action unless there is a
                // selected item.
                if ((controller == null) || (selectedItem == null)) {
                    controller.dispatchKeyRepeat(5);
                }
                return;
            }
            }
        }

        // In state 3 a mapped letter repeats twice. For example, 'b' repeats 3 and then 98,
        // followed by commitPendingKey.
        switch (keyState) {
        case 3: {
            switch (keyCode) {
            case 98: {
                // 'b'
                controller.dispatchKeyRepeat(3);
                break;
            }
            case 102: {
                // 'f'
                controller.dispatchKeyRepeat(4);
                break;
            }
            case 104: {
                // 'h'
                controller.dispatchKeyRepeat(6);
                break;
            }
            case 114: {
                // 'r' -> '1'
                controller.dispatchKeyRepeat(49);
                break;
            }
            case 116: {
                // 't'
                controller.dispatchKeyRepeat(8);
                break;
            }
            case 121: {
                // 'y' -> '3'
                controller.dispatchKeyRepeat(51);
                break;
            }
            default: {
                break;
            }
            }

            break;
        }
        }

        // Dispatch the key code to the client.
        controller.dispatchKeyRepeat(keyCode);
        controller.commitPendingKey();
    }

    /**
     * @see KeyInputSink#keyReleased(int)
     */
    public final void keyReleased(int keyCode) {
        if (controller == null) {
            return;
        }

        // Only the four directions produce a dispatch; every other key is ignored.
        int gameAction = canvas.getGameAction(keyCode);

        switch (gameAction) {
        case Canvas.UP: {
            controller.dispatchSoftKey(8);
            break;
        }
        case Canvas.LEFT: {
            controller.dispatchSoftKey(4);
            break;
        }
        case Canvas.RIGHT: {
            controller.dispatchSoftKey(6);
            break;
        }
        case Canvas.DOWN: {
            controller.dispatchSoftKey(3);
            break;
        }
        }
    }

    /**
     * This method is not used by this handler.
     */
    public final void setLastKey(int lastKey) {
    }

    /**
     * @see KeyInputSink#getInputMode()
     */
    public final int getInputMode() {
        return keyState;
    }

    /**
     * This method is not used by this handler.
     */
    public final void setLastWasDigit(boolean isDigit) {
    }

    /**
     * @see KeyInputSink#setInputMode(int)
     */
    public final void setInputMode(int inputMode) {
        // Only states 1 and 3 remap letters in keyPressed, and only state 3 does so in keyHeld.
        // Any other value passes keys through unchanged.
        keyState = inputMode;
    }

    /**
     * @see KeyInputSink#setKeySink(PageManager)
     */
    public final void setKeySink(PageManager controller) {
        this.controller = controller;
    }
}
