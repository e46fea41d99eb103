/*
 * Downloads a fresh resource bundle for the current locale and tells the registered navigation
 * apps once it has been saved. As a managed module, resume starts one refresh by running a new
 * refresher, whose run queues a ResourceRequest on the thread pool with itself as callback.
 * onSuccess reads a length-prefixed byte block, saves it only if the locale is unchanged, and
 * notifies the static listener list. init must run before addListener or a successful refresh,
 * since it is what creates that list.
 */
package unnamed;

import com.garmin.obn.client.i18n.BinaryResourceBundle;
import com.garmin.obn.client.i18n.LocaleManager;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.navapp.NavApp;
import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.sys.ManagedModule;
import com.garmin.obn.client.sys.Platform;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Refreshes the resource bundle.
 */
public final class ResourceBundleRefresher implements ResultCallback, ManagedModule, Runnable {

    private String bundleName;
    /**
     * Set once resume has started a refresh, so later resumes of this instance do nothing.
     */
    private boolean refreshed = false;
    private static Vector listeners;

    /**
     * Constructs a new ResourceBundleRefresher object.
     */
    public ResourceBundleRefresher() {
    }

    public final void run() {
        // The language is captured here so onSuccess can drop a response for a language no longer
        // selected.
        this.bundleName = LocaleManager.getCurrentLocale().getLocaleId();
        ResourceRequest request = null;
        try {
            BinaryResourceBundle bundle = Resources.getCurrentBundle();
            // The current bundle's timestamp goes into the request; if reading it fails, 0 is used
            // instead.
            long time = bundle.getTimestamp();
            request = new ResourceRequest(this, bundleName, time);
        } catch (Exception ex) {
            request = new ResourceRequest(this, bundleName, 0);
        }
        ThreadPool.getInstance().execute(request);
    }

    public final void onError(Throwable error) {
        Logger.getInstance().info("Unable to refresh resource bundle: " + error);
        // Only CodedException reaches the nav app; other errors are just logged.
        if (error instanceof CodedException) {
            Platform.getActiveNavApp().handleError(error);
        }
        error.printStackTrace();
    }

    public final void onSuccess(Object result) {
        try {
            if (result instanceof InputStream) {
                InputStream in = (InputStream) result;
                DataInputStream din = new DataInputStream(in);
                // The response is a 4-byte big-endian length followed by that many bytes, and a
                // negative length is rejected.
                int decodedLength = din.readInt();
                if (decodedLength < 0) {
                    throw new IOException("Invalid resource bundle length: " + decodedLength);
                }
                // The initial buffer is capped at 4096 bytes, so a large declared length does not
                // allocate memory up front. A stream that ends early raises EOFException. For
                // example, length 10000 needs at least three reads of up to 4096, 4096 and 1808
                // bytes.
                ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(decodedLength, 4096));
                byte[] buf = new byte[4096];
                int remaining = decodedLength;
                while (remaining > 0) {
                    int n = din.read(buf, 0, Math.min(buf.length, remaining));
                    if (n < 0) {
                        throw new EOFException();
                    }
                    out.write(buf, 0, n);
                    remaining -= n;
                }
                byte[] data = out.toByteArray();
                if (LocaleManager.getCurrentLocale().getLocaleId().equals(this.bundleName)) {
                    Resources.save(this.bundleName, data);
                    notifyListeners();
                }
            } else {
                Logger.getInstance().info("Invalid resource bundle");
            }
        } catch (Exception ex) {
            Logger.getInstance().info("Unable to refresh resource bundle: " + ex);
        }
    }

    /**
     * listeners exists only after init has run. A controller already registered is not added
     * twice.
     */
    public static synchronized void addListener(NavApp navApp) {
        if (!ResourceBundleRefresher.listeners.contains(navApp)) {
            ResourceBundleRefresher.listeners.addElement(navApp);
        }
    }

    private static synchronized void notifyListeners() {
        // Runs under the class lock, so addListener cannot change the Vector during the loop, and
        // each registered app gets showAppUpdated once.
        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
            NavApp nav = (NavApp) e.nextElement();
            nav.showAppUpdated();
        }
    }

    public final void init() {
        // Replaces the list, so controllers added before a later init are dropped.
        listeners = new Vector();
    }

    public final void pause() {
    }

    public final void resume() {
        if (!refreshed) {
            ResourceBundleRefresher rbr = new ResourceBundleRefresher();
            // Runs on the calling thread only as far as queuing the request; the download itself
            // happens on the pool.
            rbr.run();
            refreshed = true;
        }
    }

    public final void stop() {
    }
}
