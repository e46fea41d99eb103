/*
 * Stand-in for com.nokia.mid.ui.DeviceControl (the phone maker's UI extension that drives the
 * display backlight), which MicroEmulator does not provide. Only setLights and flashLights, the
 * members the program calls (device.sonyericsson.BacklightTask). Nothing is switched: each call is
 * recorded in the static fields below, where a test can read it, and printed as one line on
 * standard output.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /** The light and level of the last setLights call; -1 before any call. */
    public static volatile int lastLight = -1;
    public static volatile int lastLevel = -1;
    /** Number of setLights calls so far. */
    public static volatile int setLightsCount;

    /** The duration of the last flashLights call, -1 before any call, and the number of calls. */
    public static volatile long lastFlashDuration = -1;
    public static volatile int flashLightsCount;

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
        lastLight = num;
        lastLevel = level;
        setLightsCount++;
        System.out.println("[DeviceControl stand-in] setLights(" + num + ", " + level + ")");
    }

    public static void flashLights(long duration) {
        lastFlashDuration = duration;
        flashLightsCount++;
        System.out.println("[DeviceControl stand-in] flashLights(" + duration + ")");
    }
}
