/*
 * Holds the string keys for device feature settings, such as phone-call support, a minimum device
 * code version, backlight assist and the initial network connection method.
 */
package unnamed;

public final class DeviceFeatureKeys {
    public static String deviceSupportsPhoneCalls = "Device-Supports-Phone-Calls";
    public static String devicePhoneCallKillsApp = "Device-Phone-Call-Kills-App";
    public static String minimumDeviceCodeVersion = "Minimum-Device-Code-Version";
    public static String backlightAssist = "Backlight-Assist";
    public static String initialNetworkConnectionMethod = "InitialNetworkConnectionMethod";
}
