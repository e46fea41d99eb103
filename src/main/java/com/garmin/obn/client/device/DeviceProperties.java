package com.garmin.obn.client.device;

/**
 * Key names for system properties and preferences, not the settings themselves. The fields are
 * public and not final, so any code can reassign a key name.
 */
final public class DeviceProperties {
    
    /**
     * Whether the device supports placing phone calls ("true"/"false").
     */
    static public String supportsPhoneCallsKey = "Device-Supports-Phone-Calls";
    
    /**
     * Whether a phone call kills the application ("true"/"false").
     */
    static public String phoneCallKillsAppKey = "Device-Phone-Call-Kills-App";

    /**
     * The minimum device code version.
     */
    static public String minimumCodeVersionKey = "Minimum-Device-Code-Version";
    
    /**
     * Backlight assist setting.
     */
    static public String backlightAssistKey = "Backlight-Assist";
    
    /**
     * The initial network connection method, stored as an int.
     */
    static public String initialNetworkConnectionMethodKey = "InitialNetworkConnectionMethod";
    
}
