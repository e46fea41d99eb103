/*
 * Plays several clips in turn through JSR-135 players, one player at a time. play loads the queue
 * and starts the first clip. Each player's CLOSED event, routed through CannedSampleListener,
 * starts the next clip, and when the queue runs dry abort reopens the driver's play gate. That
 * static gate and volume are shared with TTSSample, so only one sample plays at once.
 */
package com.garmin.obn.client.snd.jsr135;

import com.garmin.obn.client.snd.Sample;
import com.garmin.obn.client.snd.SoundSettings;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import com.garmin.obn.client.sys.Logger;

public class CannedSample
    implements Sample
{
    private SampleData[] samples;
    private SampleQueue queue;
    /**
     * Read once at class load; bit 0x40 means player volume is left untouched.
     */
    private static int flags = SoundSettings.getFlags();

    public CannedSample(SampleData[] samples) {
        this.samples = samples;
        this.queue = new SampleQueue(this);
    }

    public final void replay() {
        play();
    }

    public final void play() {
        // There is only one player, so if one is already playing, don't
        // interrupt
        if (!Jsr135SampleDriver.isEnabled() || this.queue.size() != 0) {
            return;
        }
        // Muted: nothing plays and the gate stays open.
        if (Jsr135SampleDriver.volume == 0) {
            return;
        }

        this.queue.fill(samples);
        // Closed before the first player so other play calls return early; abort reopens it, or
        // isEnabled does after 30 seconds.
        Jsr135SampleDriver.setEnabled(false);
        if (this.queue.hasItems()) {
            SampleData item = this.queue.poll();
            playBytes(item.getData(), item.getType());
        }
        else {
            abort();
        }
    }

    private void abort() {
        queue.clear();
        Jsr135SampleDriver.setEnabled(true);
    }

    private void playBytes(byte[] data, int format) {
        Player player = null;
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);

            String type = null;

            // SampleData always reports 2, so clips built by the loader play as audio/amr. Any
            // other code, such as 3 or 5, logs and throws, which the catch below turns into abort.
            switch (format) {
            case 2:
                type = "audio/amr";
                break;
            case 4:
                type = "audio/mpeg";
                break;
            case 1:
                type = "audio/vnd.qcelp";
                break;
            case 0:
                type = "audio/x-wav";
                break;
            default:
                Logger.getInstance().error("Invalid sound format");
                throw new IllegalArgumentException("Invalid sound format");
            }

            player = Manager.createPlayer(stream, type);
            player.addPlayerListener(new CannedSampleListener(this, null));
            // prefetch readies the player so its VolumeControl can be read and set.
            if ((flags & 0x40) == 0) {
                player.prefetch();
                VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                vc.setLevel(Jsr135SampleDriver.volume);
            }

            player.start();
        }
        catch (Exception e) {
            if (player != null) {
                player.deallocate();
                player.close();
            }

            // Drops the remaining clips and reopens the gate, so one bad clip ends the whole
            // sequence.
            abort();

            Logger.getInstance().info(e.getMessage());
        }
    }

    static void onEndOfMedia(CannedSample cannedSample, Player player) {
        // Closing makes the player post CLOSED, which onClosed uses to move on.
        player.close();
    }

    static void onVolumeChanged(CannedSample cannedSample, Player player, Object eventData) {
        try {
            VolumeControl vc = (VolumeControl) eventData;
            int volume = vc.getLevel();
            // Rounds down to a multiple of 10, so 57 becomes 50, before storing it as the volume
            // property.
            volume = volume / 10 * 10;
            SoundSettings.setVolume(volume);
        }
        catch (Exception e) {
            Logger.getInstance().info("Accessing Volume" + e.toString());
        }
    }

    static void onClosed(CannedSample cannedSample, Player player) {
        // Continue with the next queued sample, if any
        if (cannedSample.queue.hasItems()) {
            SampleData item = cannedSample.queue.poll();
            cannedSample.playBytes(item.getData(), item.getType());
        }
        else {
            cannedSample.abort();
        }
    }
}
