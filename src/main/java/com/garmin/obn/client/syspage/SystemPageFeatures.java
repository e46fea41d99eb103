package com.garmin.obn.client.syspage;

import com.garmin.obn.client.sys.PropertyChange;
import com.garmin.obn.client.sys.PropertyListener;
import com.garmin.obn.client.sys.SystemProperties;

/**
 * Provides information about the features the system page supports, so that
 * other clients can make assumptions about the capabilities of the underlying
 * system.
 * <p>
 * Any feature added to the system page that should be registered should have
 * the following elements added to this class.
 * </p>
 * <p>
 * Calling any of the accessors without this class first being initialized will
 * cause the initialization. No other initialization is needed.
 * </p>
 * <ol>
 * <li>public static accessor method</li>
 * <li>static <code>boolean</code> to store the value</li>
 * <li>register in the constructor to have this class listen for property
 * changes of the property name corresponding to the feature</li>
 * </ol>
 */
public final class SystemPageFeatures implements PropertyListener {

    // =========================================================================
    // Section: Static Data
    // =========================================================================
    /** Instance to initialize the static class. */
    private static SystemPageFeatures instance;
    /** Default value includes / excludes this feature. */
    private static boolean trackball = false;
    /** Default value includes / excludes this feature. */
    private static boolean threeSoftkeys = false;
    /** Default value includes / excludes this feature. */
    private static boolean fullKeypad = false;
    /** Default value includes / excludes this feature. */
    private static boolean dedicatedOkKey = true;
    /** Default value includes / excludes this feature. */
    private static boolean commandSupport = false;
    /** Default value includes / excludes this feature. */
    private static boolean touchscreen = false;
    /** Default value includes / excludes this feature. */
    private static boolean inputConstraints = false;

    // =========================================================================
    // Section: Initialization
    // =========================================================================
    /**
     * Ensure that the static instance is created.
     */
    private static void ensureInstance() {
       // The instance exists only to register as a property listener. It is created on the first
       // accessor call.
       if ( instance == null ) {
          instance = new SystemPageFeatures();
       }
    }

    /**
     * Private constructor; we only use static methods.
     */
    private SystemPageFeatures() {
        // Each flag keeps its default value until a change for its property name is delivered.
        SystemProperties.addListener("SysPage-Has-Touchscreen", this);
        SystemProperties.addListener("SysPage-Has-Trackball", this);
        SystemProperties.addListener("SysPage-Has-Three-Softkeys", this);
        SystemProperties.addListener("SysPage-Has-Full-Keypad", this);
        SystemProperties.addListener("SysPage-Has-Dedicated-Ok-Key", this);
        SystemProperties.addListener("SysPage-Has-Command-Support", this);
        SystemProperties.addListener("SysPage-Send-Key-Starts-Phone-App",
                this);
        SystemProperties.addListener("SysPage-Uses-Input-Constraints", this);

    }
    // =========================================================================
    // Section: Public Interface
    // =========================================================================
    /**
     * Checks to see if the system has a trackball.
     * 
     * @return <code>true</code> if a trackball is supported.
     */
    public static boolean hasTrackball() {
       // Each accessor calls ensureInstance first, so the first query of any feature registers all
       // the listeners.
       ensureInstance();
       return trackball;
    }

    /**
     * Checks to see if the system has only three softkeys.
     * 
     * @return <code>true</code> if three softkeys are supported.
     */
    public static boolean hasThreeSoftkeys() {
       ensureInstance();
       return threeSoftkeys;
    }

    /**
     * Checks to see if the system has a full keypad.
     * 
     * @return <code>true</code> if a full keypad is supported
     */
    public static boolean hasFullKeypad() {
       ensureInstance();
       return fullKeypad;
    }

    /**
     * Checks to see if the system has a dedicated Ok/Enter key.
     * 
     * @return <code>true</code> if a dedicated Ok/Enter key is supported.
     */
    public static boolean hasDedicatedOkKey() {
       ensureInstance();
       return dedicatedOkKey;
    }

    /**
     * Checks to see if the system has a command support.
     * 
     * @return <code>true</code> if command support is provided
     */
    public static boolean hasCommandSupport() {
       ensureInstance();
       return commandSupport;
    }

    /**
     * Checks to see if the system has touch screen support.
     * 
     * @return <code>true</code> if a touch screen is supported.
     */
    public static boolean hasTouchscreen() {
       ensureInstance();
       return touchscreen;
    }

    /**
     * Checks to see if the system uses input constraints.
     * 
     * @return <code>true</code> if input constraints are supported
     */
    public static boolean hasInputConstraints() {
       ensureInstance();
       return inputConstraints;
    }

    // ============================================================================
    // Implement com.garmin.obn.client.sys.PropertyListener
    // ============================================================================
    /**
     * Properties changed - we need to recheck.
     * 
     * @param event
     *            the property change
     */
    public final void onPropertyChanged(PropertyChange event) {
        String name = event.getName();
        String value = event.getValue();

        // "true".equalsIgnoreCase gives false for null or any other text, so a removed property
        // switches the feature off. "TRUE" also counts as on.
        if (name.equals("SysPage-Has-Trackball")) {
            // trackball support is on
            trackball = ("true".equalsIgnoreCase(value));
        } else if (name.equals("SysPage-Has-Touchscreen")) {
            // touchscreen support is on
           touchscreen = ("true".equalsIgnoreCase(value));
        } else if (name.equals("SysPage-Has-Three-Softkeys")) {
            // three softkey mode is on
            threeSoftkeys = ("true".equalsIgnoreCase(value));
        } else if (name.equals("SysPage-Has-Full-Keypad")) {
            // full keypad mode is on
            fullKeypad = ("true".equalsIgnoreCase(value));
        } else if (name.equals("SysPage-Has-Dedicated-Ok-Key")) {
            // This flag defaults to true, so a null value restores true rather than false. Any
            // non-null value other than "true" still gives false.
            if ( value != null ) {
               dedicatedOkKey = ("true".equalsIgnoreCase(value));
            } else {
               dedicatedOkKey = true; // reset to default.
            }
        } else if (name.equals("SysPage-Has-Command-Support")) {
            // command support is on
            commandSupport = ("true".equalsIgnoreCase(value));
        } else if (name.equals("SysPage-Send-Key-Starts-Phone-App")) {
            // the value is read but not stored
            "true".equalsIgnoreCase(value);
        } else if (name.equals("SysPage-Uses-Input-Constraints")) {
            // using input constraints
            inputConstraints = ("true".equalsIgnoreCase(value));
        }
    }

}
