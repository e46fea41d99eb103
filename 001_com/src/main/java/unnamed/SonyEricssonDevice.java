/*
 * Sony Ericsson device manager: it publishes its version into the application properties, records
 * at construction whether a jackknifeopen system property exists, dials through a tel: URL, and
 * wraps connections in HttpConnectionWrapper when the last openConnection flag is true. resume
 * starts a repeating DeviceStateTask and a one-off thread that makes a single request to the
 * Server-URL; pause stops the repeating task.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.SysModule;

/**
 * Device manager for Sony Ericsson phones
 */
public final class SonyEricssonDevice extends DeviceInfo implements Runnable {

    private Timer timer;
    private final boolean jackknifeOpen;
    private static final String version = "4.0.2";


    public SonyEricssonDevice() {
        AppConfig.setProperty(ConfigKeys.VERSION_KEY, version);
        jackknifeOpen = null != System.getProperty("com.sonyericsson.jackknifeopen");
    }

    public final void resume() {
        if (timer == null) {
            timer = new Timer();
            // Runs immediately and then every 4.5 seconds; the null check keeps repeated resumes
            // from stacking timers, though each resume still starts a new request thread.
            timer.scheduleAtFixedRate(new DeviceStateTask(this), 0, 4500);
        }
        try {
            new Thread(this).start();
        } catch (Exception e) {
        }
    }

    public final void pause() {
        if (timer != null) {
            timer.cancel();
            // A cancelled java.util.Timer cannot be rescheduled, so it is dropped and the next
            // resume creates a new one.
            timer = null;
        }
    }

    public final boolean makePhoneCall(final String number) {
        String sms = "tel:" + number;
        return SysModule.launchUrl(sms);
    }

    public final void run() {
        HttpConnection hc = null;
        try {
            // True as the last flag makes this connection wrapped; opening and closing the input
            // stream sends the request and discards the body, and every failure is ignored.
            hc = this.openConnection(AppConfig.getProperty("Server-URL"), Connector.READ, true, true);
            final InputConnection ic = hc;
            hc.setRequestProperty("skipLogging", "true");
            ic.openDataInputStream().close();
        } catch (final SecurityException ex) {
        } catch (final Exception ex2) {
        } finally {
            if (hc != null) {
                try {
                    hc.close();
                } catch (final IOException e) {
                }
            }
        }
    }

    public final HttpConnection openConnection(final String url, final int mode, final boolean timeouts, final boolean verbose) throws IOException {
        return verbose ? new HttpConnectionWrapper(super.openConnection(url, mode, timeouts, verbose)) : super.openConnection(url, mode, timeouts, verbose);
    }

    public final HttpConnection openConnection(final String str, final int i, final boolean flag, final long l, final boolean flag1) throws IOException {
        return flag1 ? new HttpConnectionWrapper(super.openConnection(str, i, flag, l, flag1)) : super.openConnection(str, i, flag, l, flag1);
    }

    static boolean isJackknifeOpen(final SonyEricssonDevice sonyEricssonDevice) { return sonyEricssonDevice.jackknifeOpen; }
}
