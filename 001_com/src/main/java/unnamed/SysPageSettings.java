/*
 * Caches seven boolean device capabilities in static fields. The first call to any getter creates
 * the single instance, which registers itself with AppConfig for each SysPage property name.
 * onChange then rewrites the matching field whenever a property event arrives, and until then each
 * getter returns its field's initial value.
 */
package unnamed;

import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.PropertyEvent;
import com.garmin.obn.client.sys.PropertyListener;

/**
 * Device key and input settings, kept up to date from the SysPage-* configuration properties.
 */
public final class SysPageSettings implements PropertyListener{

    /**
     * Created once by ensureInstance; a non-null value means the listeners have been registered.
     */
    private static SysPageSettings instance;
    private static boolean trackball = false;
    private static boolean threeSoftkeys = false;
    private static boolean fullKeypad = false;
    // If unspecified, the default is true
    private static boolean dedicatedOkKey = true;
    private static boolean commandSupport = false;
    private static boolean sendKeyStartsPhoneApp = false;
    private static boolean usesInputConstraints = false;


	/**
	 * Every getter calls this first, so registration has happened before any value is read.
	 */
	private static void ensureInstance() {
        if (SysPageSettings.instance == null) {
            SysPageSettings.instance = new SysPageSettings();
        }
    }


    /**
     * Registers this one instance for all seven property names that onChange handles.
     */
    private SysPageSettings() {
       AppConfig.addListener("SysPage-Has-Trackball", this);
       AppConfig.addListener("SysPage-Has-Three-Softkeys", this);
       AppConfig.addListener("SysPage-Has-Full-Keypad", this);
       AppConfig.addListener("SysPage-Has-Dedicated-Ok-Key", this);
       AppConfig.addListener("SysPage-Has-Command-Support", this);
       AppConfig.addListener("SysPage-Send-Key-Starts-Phone-App", this);
       AppConfig.addListener("SysPage-Uses-Input-Constraints", this);

    }


    public static boolean isTrackball() {
        ensureInstance();
        return trackball;
    }



    public static boolean isThreeSoftkeys() {
        ensureInstance();
        return SysPageSettings.threeSoftkeys;
    }

    public static boolean isFullKeypad() {
        ensureInstance();
        return SysPageSettings.fullKeypad;
    }


    public static boolean isDedicatedOkKey() {
        ensureInstance();
        return SysPageSettings.dedicatedOkKey;
    }

    public static boolean isCommandSupport() {
        ensureInstance();
        return SysPageSettings.commandSupport;
    }

    public static boolean isSendKeyStartsPhoneApp() {
        ensureInstance();
        return SysPageSettings.sendKeyStartsPhoneApp;
    }

    public static boolean isUsesInputConstraints() {
        ensureInstance();
        return SysPageSettings.usesInputConstraints;
    }




    /**
     * Only the value true, in any letter case, sets a flag. Null or any other text clears it, so
     * false, yes and 1 all read as false, and unknown property names are ignored.
     */
    public final void onChange(PropertyEvent event) {
        final String name  = event.getName();
        final String value = event.getValue();

        if (name.equals("SysPage-Has-Trackball")) {
            SysPageSettings.trackball = "true".equalsIgnoreCase(value);
        } else if (name.equals("SysPage-Has-Three-Softkeys")) {
            SysPageSettings.threeSoftkeys = "true".equalsIgnoreCase(value);
        } else if (name.equals("SysPage-Has-Full-Keypad")) {
            SysPageSettings.fullKeypad = "true".equalsIgnoreCase(value);
        } else if (name.equals("SysPage-Has-Dedicated-Ok-Key")) {
            // Only this flag falls back to true when the value is null, which matches its initial
            // value; an explicit value other than true still clears it.
            if (value != null) {
			    SysPageSettings.dedicatedOkKey = "true".equalsIgnoreCase(value);
            } else {
                SysPageSettings.dedicatedOkKey = true;
            }
        } else if (name.equals("SysPage-Has-Command-Support")) {
            SysPageSettings.commandSupport = "true".equalsIgnoreCase(value);
        } else if (name.equals("SysPage-Send-Key-Starts-Phone-App")) {
            SysPageSettings.sendKeyStartsPhoneApp = "true".equalsIgnoreCase(value);
        } else if (name.equals("SysPage-Uses-Input-Constraints")) {
           SysPageSettings.usesInputConstraints = "true".equalsIgnoreCase(value);
        }
    }
}
