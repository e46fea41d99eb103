package unnamed;

/**
 * The server connection. NavApp asks for it when a server reply carries an error status.
 */
public final class ServerConnection {

    private static ServerConnection instance;

    public static synchronized ServerConnection getInstance() {
        if (instance == null) {
            instance = new ServerConnection();
        }
        return instance;
    }
}
