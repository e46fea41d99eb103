/*
 * Plays one in-memory clip through a JSR-135 player, with this object as the player's listener.
 * play closes the driver's shared gate and starts the player. END_OF_MEDIA, STOPPED or ERROR
 * reopen the gate and close the player, and the resulting CLOSED event clears the references. The
 * static current tracks which sample last started. Setup failures reopen the gate and surface as
 * SampleException, thrown unchecked.
 */
package com.garmin.obn.client.snd.jsr135;

import com.garmin.obn.client.snd.Sample;
import com.garmin.obn.client.snd.SampleException;
import com.garmin.obn.client.snd.SoundSettings;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import com.garmin.obn.client.sys.Logger;

public class TTSSample
    implements Sample, PlayerListener
{
    private byte data[];
    private ByteArrayInputStream stream;
    private String contentType;
    private Player player;
    private static TTSSample current;
    private static int flags = SoundSettings.getFlags();

    public TTSSample(byte[] bytes, int type) {
        data = bytes;

        // Unlisted type codes, such as 3 or 5, leave contentType null.
        switch (type) {
        case 1:
            contentType = "audio/qcelp";
            break;
        case 4:
            contentType = "audio/mpeg";
            break;
        case 2:
            contentType = "audio/amr";
            break;
        case 0:
            contentType = "audio/x-wav";
            break;
        }
    }

    public final void replay() {
        play();
    }

    public final void play() {
        // There is only one player, so if one is already playing, don't
        // interrupt
        if (!Jsr135SampleDriver.isEnabled()) {
            return;
        }
        if (Jsr135SampleDriver.volume == 0) {
            return;
        }
        // Closed before the player exists, so a second play returns early until an end event or
        // the 30-second timeout in isEnabled.
        Jsr135SampleDriver.setEnabled(false);

        try {
            stream = new ByteArrayInputStream(data);
            player = Manager.createPlayer(stream, contentType);
            player.addPlayerListener(this);

            // Bit 0x40 in flags skips prefetch and the volume setup.
            if ((flags & 0x40) == 0) {
                player.prefetch();
                VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                vc.setLevel(Jsr135SampleDriver.volume);
            }

            current = this;
            player.start();
        }
        catch (Exception e) {
            if (player != null) {
                player.deallocate();
                player.close();
                player = null;
                current = null;
            }

            // Runs whether or not a player was created, so a failed start never keeps the gate
            // shut.
            Jsr135SampleDriver.setEnabled(true);

            Logger.getInstance().info(e.getMessage());
            // Sample.play() declares no checked exceptions, so the failure is passed on unchecked
            throw rethrowUnchecked(new SampleException(e.getMessage()));
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        Logger.getInstance().info(event);

        // An end or error event reopens the gate; closing then fires CLOSED, which clears the
        // references.
        if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.STOPPED)
                || event.equals(PlayerListener.ERROR)) {
            Jsr135SampleDriver.setEnabled(true);
            player.close();
        }
        else if (event.equals(PlayerListener.VOLUME_CHANGED)) {
            // volume changes are ignored here
        }
        else if (event.equals(PlayerListener.CLOSED)) {
            this.player = null;
            // Only cleared if no other sample has started since, so a newer sample's reference
            // stays.
            if (current == this) {
                current = null;
            }
        }
        else if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
            return;
        }
        else if (event.equals(PlayerListener.DEVICE_AVAILABLE)) {
            return;
        }
    }

    /**
     * T is inferred as RuntimeException at the call site and the cast is erased, so the checked
     * exception leaves play without a throws clause. The call never returns, and the throw there
     * only satisfies the compiler.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
