/*
 * Abstract device manager kept as a process-wide singleton: getInstance builds the concrete
 * subclass named by the Device-Manager-Class application property, and every constructor also
 * registers itself as the instance. Subclasses override resume, pause, makePhoneCall and the
 * openConnection pair, while start and stop are fixed no-ops. The rest returns stored device
 * values, a lazily read user setting, and two boolean switches parsed from application properties.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Module;

public abstract class DeviceInfo implements Module {
    /**
     * Set by the constructor, so constructing any subclass directly replaces whatever getInstance
     * returned before.
     */
    private static DeviceInfo instance = null;
    private static String managerClassName = "Device-Manager-Class";
    /**
     * Subscriber id
     */
    private String subscriberId = null;
    /**
     * Network signal strength
     */
    private int signalStrength = -1;
    /**
     * Device model
     */
    private String model = "unknown";
    /**
     * Query timeout
     */
    private int timeout = 300;
    /**
     * Error retry count
     */
    private int retryCount = 1;
    /**
     * Cached limit read from the user settings
     */
    private int cachedLimit = -1;

    protected DeviceInfo() {
        instance = this;
    }

    /**
     * Returns the device manager, creating an instance of the class named
     * in the application properties on first use.
     * @return the device manager
     */
    public static synchronized DeviceInfo getInstance() {
        // The class is created through its public no-argument constructor; a missing property,
        // unknown class or failed cast is rethrown wrapped in WrappedRuntimeException.
        if (instance == null) {
            Class t;
            try {
                t = Class.forName(AppConfig.getProperty(managerClassName));
                instance = (DeviceInfo) t.newInstance();
            } catch (Exception e) {
                throw new WrappedRuntimeException(e);
            }
        }
        return instance;
    }

    public HttpConnection openConnection(String url, int timeout, boolean wait, boolean proxy) throws IOException {
        // The int goes to Connector.open as its access mode and the first flag as its timeouts
        // flag; the proxy flag is acted on only by subclass overrides.
        return (HttpConnection) Connector.open(url, timeout, wait);
    }

    public HttpConnection openConnection(String str, int i, boolean flag, long l, boolean flag1) throws IOException {
        return (HttpConnection) Connector.open(str, i, flag);
    }

    public final void start() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public final void stop() {
    }

    public final String getModel() {
        return model;
    }

    public static String getPhoneNumber() {
        throw sneakyThrow(new Exception("Unable to obtain device phone number."));
    }

    public final int getTimeout() {
        return timeout;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public static String identity(final String string) {
        return string;
    }

    public final String getSubscriberId() {
        return null;
    }

    public final String getSoftwareVersion() {
        return null;
    }

    public final int getSignalStrength() {
        return signalStrength;
    }

    public final String getCarrierName() {
        return null;
    }

    public final int getCachedLimit() {
        // -1 means not read yet, and the setting also defaults to -1, so an absent setting is
        // re-read on each call; a stored 50 is read once and then served from the field.
        if (cachedLimit == -1) {
            cachedLimit = UserSettings.readInt(ConfigKeys.CACHED_LIMIT_KEY, -1);
        }
        return cachedLimit;
    }

    public static boolean isFirstOptionEnabled() {
        // A missing property gives false, since equalsIgnoreCase of null is false.
        return "true".equalsIgnoreCase(AppConfig.getProperty(ConfigKeys.FIRST_OPTION_KEY));
    }

    public static boolean isSecondOptionEnabled() {
        return "true".equalsIgnoreCase(AppConfig.getProperty(ConfigKeys.SECOND_OPTION_KEY));
    }

    public boolean makePhoneCall(String number) {
        throw sneakyThrow(new Exception("makePhoneCall not implemented"));
    }

    /**
     * Throws a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes the cast a no-op, so the checked exception escapes without a
        // throws clause; the RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
