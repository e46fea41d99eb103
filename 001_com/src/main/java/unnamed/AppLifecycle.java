package unnamed;

import com.garmin.obn.client.sys.Module;

public final class AppLifecycle implements Module {
	/**
	 * Only start2 does work, loading resources; pause, resume and stop do nothing.
	 */
	public final void start2() {
		Resources.load();
	}

	public final void pause() {
	}

	public final void resume() {
	}

	public final void stop() {
	}
}
