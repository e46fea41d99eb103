/*
 * Constructing a Bootstrap creates a ChannelPair and then a Startup, in that order, and keeps
 * neither.
 */
package unnamed;

public final class Bootstrap {

	public Bootstrap() {
		new ChannelPair();
		new Startup();
	}
}
