/*
 * Declares lookups for the device's select, back and menu key codes.
 */
package com.garmin.obn.client.syspage;

public interface KeyCodes {

    public abstract int getSelectKey();

    public abstract int getBackKey();

    public abstract int getMenuKey();
}
