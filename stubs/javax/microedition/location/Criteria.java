/*
 * Stand-in for javax.microedition.location.Criteria (JSR-179, Location API), which MicroEmulator
 * does not provide. Only the members the program calls; the stand-in provider ignores the values.
 */
package javax.microedition.location;

public class Criteria {

    public static final int NO_REQUIREMENT = 0;

    private int horizontalAccuracy = NO_REQUIREMENT;
    private int verticalAccuracy = NO_REQUIREMENT;
    private boolean speedAndCourseRequired;
    private int preferredResponseTime = NO_REQUIREMENT;
    private int preferredPowerConsumption = NO_REQUIREMENT;
    private boolean costAllowed = true;

    public Criteria() {
    }

    public void setHorizontalAccuracy(int accuracy) {
        horizontalAccuracy = accuracy;
    }

    public void setVerticalAccuracy(int accuracy) {
        verticalAccuracy = accuracy;
    }

    public void setSpeedAndCourseRequired(boolean required) {
        speedAndCourseRequired = required;
    }

    public void setPreferredResponseTime(int time) {
        preferredResponseTime = time;
    }

    public void setPreferredPowerConsumption(int level) {
        preferredPowerConsumption = level;
    }

    public void setCostAllowed(boolean costAllowed) {
        this.costAllowed = costAllowed;
    }
}
