/*
 * Static facade that sends player creation, volume queries and availability checks to one
 * SoundManager installed through setBackend. Those static methods use the backend without a null
 * check, so setBackend must run before any of them. As a module, start2 seeds the volume property
 * from SoundSettings and then subscribes to it. onChange then forwards each new volume to the
 * backend, if one is set.
 */
package unnamed;

import com.garmin.obn.client.snd.jsr135.SoundManager;
import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Module;
import com.garmin.obn.client.sys.PropertyEvent;
import com.garmin.obn.client.sys.PropertyListener;

public final class AudioFacade 
implements PropertyListener, Module {
	private static SoundManager backend;
	
	public static Player2 createPlayerFromBytes(byte[] arg0, int arg1, String arg2) {
		return backend.createFromData(arg0, arg1, arg2);
	}
	
	public static Player2 createPlayerFromName(String arg0, int arg1) {
		return backend.createSample(arg0, arg1);
	}
	
	public static int getVolumeLevel() {
		return backend.getMaxVolume();
	}
	
	public static boolean isAvailable() {
		return backend.isEnabled();
	}
	
	public static void setBackend(SoundManager backend) {
		AudioFacade.backend = backend;
	}
	
	public final void onChange(PropertyEvent evt) {
		String name = evt.getName();
		if(VolumeKeys.volumeKey.equals(name)) {
			SoundManager backend = AudioFacade.backend;
			if(backend!=null) {
				// Integer.parseInt throws NumberFormatException on a non-numeric value, and
				// nothing here catches it, so it reaches the caller.
				backend.setVolume(Integer.parseInt(evt.getValue()));
			}
		}
	}

	public final void start2() {
		try {
			int volume = SoundSettings.getVolume();
			AppConfig.setProperty(VolumeKeys.volumeKey, Integer.toString(volume));
		} catch(Exception ignore) {
		}
		// Registration comes after the seeding setProperty, so that initial write happens before
		// this listener is attached.
		AppConfig.addListener(VolumeKeys.volumeKey, this);
	}
	
	public final void pause() {
	}
	
	public final void resume() {
	}
	
	public final void stop() {
	}
}
