/*
 * Plays a fixed list of voice samples in order, each through its own JSR-135 Player. play fills a
 * SampleQueue, switches the shared SoundManager flag off and starts the first sample.
 * playNextOrAbort then starts each next sample, and abort empties the queue and switches sound
 * back on. A non-empty queue and the off flag keep a second play from overlapping a running
 * sequence.
 */
package com.garmin.obn.client.snd.jsr135;

import com.garmin.obn.client.sys.Logger;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import unnamed.Player2;
import unnamed.SoundSettings;

public class CannedSample implements Player2 {

    /**
     * Read once when the class loads and shared by every instance; only bit 0x40 is tested.
     */
    private static int flags = SoundSettings.getFlags();
    private SampleData[] samples;
    private SampleQueue queue;
    
    public CannedSample(SampleData[] samples) {
        this.samples = samples;
        this.queue = new SampleQueue(this);
    }

    public final void play() {
        if (!SoundManager.isSoundOn()) {
            return;
        }
        // A non-empty queue means a sequence is still running, so the call is dropped.
        if (queue.size() > 0) {
            return;
        }
        if (SoundManager.volume == 0) {
            // volume is zero, nothing to play.
            return;
        }

        queue.setSamples(samples);
        SoundManager.setEnabled(false);
        if (queue.hasSamples()) {
            SampleData sd = queue.dequeue();
            playData(sd.getData(), sd.getFormat());
        }
    }

    public final void resume() {
        play();
    }

    private void abort() {
        this.queue.clear();
        SoundManager.setEnabled(true);
    }

    private void playData(byte[] data, int fmt) {
        Player player = null;
        try {
            ByteArrayInputStream bis = null;
            bis = new ByteArrayInputStream(data);
            String type = null;
            switch (fmt) {
                case 0:
                    type = "audio/x-wav";
                    break;
                case 1:
                    type = "audio/vnd.qcelp";
                    break;
                case 2:
                    type = "audio/amr";
                    break;
                case 4:
                    type = "audio/mpeg";
                    break;

                default:
                    Logger.getInstance().error("Invalid sound format");
                    throw new IllegalArgumentException("Invalid sound format");
            }
            player = Manager.createPlayer(bis, type);

            player.addPlayerListener(new SampleListener(this, null));

            // With bit 0x40 clear, the player is prefetched so that its VolumeControl can take the
            // shared volume before start; otherwise it starts at its own level.
            if ((flags & 0x40) == 0) {
                player.prefetch();
                VolumeControl vc = (VolumeControl)((Controllable)player).getControl("VolumeControl");
                vc.setLevel(SoundManager.volume);
            }
            player.start();

        } catch (Exception e) {
            if (player != null) {
                player.deallocate();
                player.close();
            }
            abort();
            Logger.getInstance().info(e.getMessage());
        }
    }

    // The following are called from SampleListener.

    static void closePlayer(CannedSample sample, Player player) {
        player.close();
    }

    static void updateVolume(CannedSample sample, Player player, Object control) {
        try {
            // Integer division rounds the level down to a multiple of ten before it is saved, so a
            // reported 57 is stored as 50.
            SoundSettings.setVolumeLevel((((VolumeControl) control).getLevel() / 10) * 10);
        } catch (Exception e) {
            Logger.getInstance().info("Accessing Volume" + e.toString());
        }
    }

    /**
     * Starts the next queued sample; once the queue is empty, abort turns sound back on.
     */
    static void playNextOrAbort(CannedSample sample, Player player) {
        if (sample.queue.hasSamples()) {
            SampleData sd = sample.queue.dequeue();
            sample.playData(sd.getData(), sd.getFormat());
            return;
        }
        sample.abort();
    }
}
