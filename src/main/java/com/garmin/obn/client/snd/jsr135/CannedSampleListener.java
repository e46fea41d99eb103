/*
 * Ties one CannedSample to a player's events so the static handlers know whose queue to advance.
 */
package com.garmin.obn.client.snd.jsr135;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Forwards END_OF_MEDIA (and ERROR, handled alike), VOLUME_CHANGED and CLOSED to CannedSample's
 * static handlers; other events are ignored.
 */
final class CannedSampleListener
    implements PlayerListener
{
    /**
     * Passed to every handler; fixed at construction.
     */
    private final CannedSample owner;

    private CannedSampleListener(CannedSample sample) {
        this.owner = sample;
    }

    public final void playerUpdate(Player p, String event, Object data) {
        if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.ERROR)) {
            CannedSample.onEndOfMedia(owner, p);
        }
        else if (event.equals(PlayerListener.VOLUME_CHANGED)) {
            CannedSample.onVolumeChanged(owner, p, data);
        }
        else if (event.equals(PlayerListener.CLOSED)) {
            CannedSample.onClosed(owner, p);
        }
    }

    /**
     * CannedSample passes null for the tag; the tag is ignored and only selects this
     * package-visible constructor.
     */
    CannedSampleListener(CannedSample sample, ListenerTag tag) {
        this(sample);
    }
}
