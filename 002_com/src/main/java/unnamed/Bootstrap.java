package unnamed;

/**
 * Creates the settings and startup objects
 */
public final class Bootstrap {

	/**
	 * Both objects are created only for their constructor effects. Settings is created before
	 * Startup.
	 */
	public Bootstrap() {
		new Settings();
		new Startup();
	}

}
