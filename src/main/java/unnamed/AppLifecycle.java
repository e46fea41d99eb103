package unnamed;

import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.sys.ManagedModule;

public final class AppLifecycle implements ManagedModule {
	/**
	 * Only init does work, loading resources; pause, resume and stop do nothing.
	 */
	public final void init() {
		Resources.init();
	}

	public final void pause() {
	}

	public final void resume() {
	}

	public final void stop() {
	}
}
