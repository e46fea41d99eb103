/*
 * Tracks key codes pressed in order and reports when the two-key sequence 55 then 57 completes.
 * The progress index is static and shared by all callers. getPvtString relays the PvtService
 * status message.
 */
package unnamed;

import com.garmin.obn.client.pvt.PvtService;

public final class PvtSequenceMatcher {
    private static final int[] sequenceKeys;
    private static byte sequenceIndex;
    private static PvtService pvtSource;

    static {
        sequenceKeys = new int[] { 55, 57 };
        PvtSequenceMatcher.sequenceIndex = 0;
        PvtSequenceMatcher.pvtSource = PvtService.getInstance();
    }

    public static String getPvtString() {
        return PvtSequenceMatcher.pvtSource.getStatusMessage();
    }

    /**
     * The first key always restarts at index 1. A matching second key completes: 55, 57 returns
     * true and resets to 0; 55, 12 returns false and resets.
     */
    public static boolean advanceSequence(final int keyCode) {
        boolean completed = false;
        if (keyCode == PvtSequenceMatcher.sequenceKeys[0]) {
            PvtSequenceMatcher.sequenceIndex = 1;
        }
        else if (PvtSequenceMatcher.sequenceIndex > 0 && PvtSequenceMatcher.sequenceIndex < PvtSequenceMatcher.sequenceKeys.length) {
            if (PvtSequenceMatcher.sequenceKeys[PvtSequenceMatcher.sequenceIndex] == keyCode) {
                if (++PvtSequenceMatcher.sequenceIndex != PvtSequenceMatcher.sequenceKeys.length) {
                    return completed;
                }
                completed = true;
            }
            PvtSequenceMatcher.sequenceIndex = 0;
        }
        return completed;
    }
}
