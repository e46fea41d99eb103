/*
 * Detects the key sequence in keyCodes over successive key events. It keeps its progress in static
 * state shared by all callers, and also exposes the description of the last stored position.
 */
package unnamed;

import com.garmin.obn.client.pvt.LastPositionStore;
import com.garmin.obn.client.pvt.Pvt;

public final class KeySequence {

    private static final int[] keyCodes = {
            55, //7
            57  //9
    };

    private static byte matchIndex = 0;
    private static Pvt pvt = LastPositionStore
            .getInstance();

    public static String getPvtName() {
        return pvt.getDescription();
    }

    public static boolean matchKeySequence(int keyCode) {
        boolean match = false;

        // The first code always restarts the match, so 7, 7, 9 still matches. After a full match
        // the index stays at length, so further keys return false until 7 comes again.
        if (keyCode == keyCodes[0]) {
            matchIndex = 1;
        } else if (matchIndex > 0 && matchIndex < keyCodes.length) {
            if (keyCodes[matchIndex] == keyCode) {
                matchIndex++;
                if (matchIndex == keyCodes.length) {
                    match = true;
                }
            } else {
                matchIndex = 0;
            }
        }
        return match;
    }
}
