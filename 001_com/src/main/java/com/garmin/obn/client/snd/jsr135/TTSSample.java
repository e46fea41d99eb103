/*
 * Plays one complete audio buffer through a single JSR-135 Player and handles that player's events
 * itself. play turns the shared SoundManager flag off, builds the player from the data and the
 * MIME type chosen in the constructor, and starts it. playerUpdate turns sound back on when
 * playback ends, stops or fails, and drops the references once the player reports closed.
 */
package com.garmin.obn.client.snd.jsr135;

import com.garmin.obn.client.sys.Logger;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import unnamed.Player2;
import unnamed.SoundException;
import unnamed.SoundSettings;

public class TTSSample implements Player2, PlayerListener {

    private static int flags = SoundSettings.getFlags();
    private byte[] data;
    private ByteArrayInputStream bis;
    private String mimeType;
    private Player player;
    private static TTSSample current = null; // sample that is currently playing
    
    public TTSSample(byte [] data, int fmt) {
        super();
        this.data = data;
        // Codes 0, 1, 2 and 4 select a MIME type; any other code leaves mimeType null.
        switch (fmt) {
            case 0:
                this.mimeType = "audio/x-wav";
                break;
            case 1:
                this.mimeType = "audio/qcelp";
                break;
            case 2:
                this.mimeType =  "audio/amr";
                break;
            case 4:
                this.mimeType =  "audio/mpeg";
                break;
            default:
                break;
        }
    }

    public final void resume() {
        play();
    }

    public final void play() {
        try {
            // While another sample is playing, the flag is off, so this call returns without
            // sound.
            if (!SoundManager.isSoundOn()) {
                return;
            }
            if (SoundManager.volume == 0) {
                // volume is zero, nothing to play.
                return;
            }

            // Sound stays disabled until endOfMedia, stopped or error arrives, or until 30 seconds pass.
            SoundManager.setEnabled(false);

            // A fresh stream and player are built on each call from the same data.
            bis = new ByteArrayInputStream(data);
            player = Manager.createPlayer(bis, mimeType);

            player.addPlayerListener(this);

            // With bit 0x40 of the settings flags clear, prefetch makes the VolumeControl usable,
            // so the shared volume is applied before start.
            if ((flags & 0x40) == 0) {
                player.prefetch();
                VolumeControl vc = (VolumeControl)((Controllable)player).getControl("VolumeControl");
                vc.setLevel(SoundManager.volume);
            }

            current = this;
            player.start();
        } catch (Exception e) {
            if (player != null) {
                player.deallocate();
                player.close();
                player = null;
                current = null;
            }
            SoundManager.setEnabled(true);
            Logger.getInstance().info(e.getMessage());
            throw new SoundException(e.getMessage());
        }
    }

    public void playerUpdate(Player player, String event, Object data){
        Logger.getInstance().info(event);

        // An end or error event re-enables sound and closes the player; the closed event that follows
        // clears the references.
        if (event.equals("endOfMedia") || event.equals("stopped") || event.equals("error")) {
            SoundManager.setEnabled(true);
            player.close();
        } else if (event.equals("volumeChanged")) {
        } else if (event.equals("closed")) {
            // The event's player parameter shadows this field; only here is the field itself
            // cleared.
            this.player = null;
            if (current == this) {
                current = null;
            }
        } else if (event.equals("deviceUnavailable")) {
        } else if (event.equals("deviceAvailable")) {
        }
    }

}
