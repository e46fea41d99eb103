/*
 * Part of the JSR-179 stand-in (not an API class): where the stand-in LocationProvider takes the
 * device's position and state from. See LocationProvider for the system properties it reads.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class Simulator {

    private static String trackPath;
    private static long trackModified;
    private static double[][] track;
    private static long trackStart;

    private Simulator() {
    }

    /** The location.state setting, lower case, or "available" when unset. */
    static String stateSetting() {
        String s = System.getProperty("location.state");
        return (s == null || s.trim().length() == 0) ? "available" : s.trim().toLowerCase();
    }

    /** The provider state the settings give now. */
    static int state() {
        String mode = stateSetting();
        if ("outofservice".equals(mode)) {
            return LocationProvider.OUT_OF_SERVICE;
        }
        if ("unavailable".equals(mode)) {
            return LocationProvider.TEMPORARILY_UNAVAILABLE;
        }
        return position() != null ? LocationProvider.AVAILABLE : LocationProvider.TEMPORARILY_UNAVAILABLE;
    }

    /** The current position {lat, lon} in degrees, or null when none is set. */
    static synchronized double[] position() {
        String path = System.getProperty("location.track");
        if (path != null && path.trim().length() > 0) {
            path = path.trim();
            File f = new File(path);
            if (!path.equals(trackPath) || f.lastModified() != trackModified) {
                trackPath = path;
                trackModified = f.lastModified();
                track = readTrack(f);
                trackStart = System.currentTimeMillis();
            }
            if (track != null && track.length > 0) {
                long step = 1000;
                try {
                    step = Math.max(1L, Long.parseLong(System.getProperty("location.step", "1000").trim()));
                } catch (NumberFormatException e) {
                    // keep one second
                }
                long index = (System.currentTimeMillis() - trackStart) / step;
                return track[(int) Math.min(index, track.length - 1)];
            }
        }
        return parse(System.getProperty("location.position"));
    }

    private static double[][] readTrack(File f) {
        List points = new ArrayList();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(f));
            String line;
            while ((line = in.readLine()) != null) {
                double[] p = parse(line);
                if (p != null) {
                    points.add(p);
                }
            }
        } catch (IOException e) {
            System.out.println("[location stand-in] cannot read track " + f + ": " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
        return (double[][]) points.toArray(new double[points.size()][]);
    }

    /** "lat,lon" (or separated by blanks or ';') in degrees; null for blank, '#' comment or bad text. */
    private static double[] parse(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        if (s.length() == 0 || s.startsWith("#")) {
            return null;
        }
        String[] parts = s.split("[,;\\s]+");
        if (parts.length < 2) {
            return null;
        }
        try {
            return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Distance in metres between two positions in degrees (haversine). */
    static double distance(double[] a, double[] b) {
        double r = 6371000.0;
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /** Initial bearing from a to b in degrees clockwise from north, 0 to 360. */
    static double bearing(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        double deg = Math.toDegrees(Math.atan2(y, x));
        return deg < 0 ? deg + 360 : deg;
    }

    /** The stand-in provider. */
    static final class Provider extends LocationProvider implements Runnable {

        /** Default wait of getLocation(-1), in seconds. */
        private static final int DEFAULT_TIMEOUT = 5;

        private LocationListener listener;
        private int interval = 1;
        private Thread thread;
        private int lastState = -1;
        private volatile boolean resetRequested;

        private double[] previous;
        private long previousTime;
        private float course = Float.NaN;

        public int getState() {
            return state();
        }

        public synchronized void setLocationListener(LocationListener l, int interval, int timeout, int maxAge) {
            this.listener = l;
            // An interval of 0 or less becomes one second, so the listener still gets a fix about
            // every second; in JSR-179, -1 means the provider's default interval and 0 means state
            // changes only, with no location updates. The timeout and maxAge arguments are ignored
            // here.
            this.interval = interval > 0 ? interval : 1;
            this.thread = null;
            if (l != null) {
                Thread t = new Thread(this, "location stand-in");
                t.setDaemon(true);
                this.thread = t;
                t.start();
            }
        }

        public void reset() {
            resetRequested = true;
        }

        public Location getLocation(int timeout) throws LocationException, InterruptedException {
            resetRequested = false;
            // A timeout of 0 or below -1 falls back to the five-second default here, whereas
            // JSR-179 getLocation throws IllegalArgumentException for those values and takes only
            // -1 as the default.
            long end = System.currentTimeMillis() + 1000L * (timeout > 0 ? timeout : DEFAULT_TIMEOUT);
            while (true) {
                int s = state();
                if (s == OUT_OF_SERVICE) {
                    throw new LocationException("provider out of service");
                }
                if (s == AVAILABLE) {
                    Location loc = fix();
                    if (loc != null) {
                        return loc;
                    }
                }
                if (System.currentTimeMillis() >= end) {
                    throw new LocationException("timeout: no fix");
                }
                Thread.sleep(200);
                if (resetRequested) {
                    resetRequested = false;
                    throw new InterruptedException("reset");
                }
            }
        }

        public void run() {
            Thread me = Thread.currentThread();
            while (true) {
                LocationListener l;
                int every;
                synchronized (this) {
                    if (thread != me) {
                        return;
                    }
                    l = listener;
                    every = interval;
                }
                try {
                    Thread.sleep(1000L * every);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (this) {
                    if (thread != me) {
                        return;
                    }
                }
                int s = state();
                if (s != lastState) {
                    lastState = s;
                    System.out.println("[location stand-in] provider state " + s);
                    l.providerStateChanged(this, s);
                }
                if (s == AVAILABLE) {
                    Location loc = fix();
                    if (loc != null) {
                        l.locationUpdated(this, loc);
                    }
                }
            }
        }

        /** A fix at the current position; speed and course from the previous fix of this provider. */
        private synchronized Location fix() {
            double[] p = position();
            if (p == null) {
                return null;
            }
            long now = System.currentTimeMillis();
            float speed = 0f;
            if (previous != null && now > previousTime) {
                double d = distance(previous, p);
                speed = (float) (d * 1000.0 / (now - previousTime));
                if (d > 0.5) {
                    course = (float) bearing(previous, p);
                }
            }
            previous = p;
            previousTime = now;
            // Altitude and vertical accuracy are always NaN and horizontal accuracy is always 10
            // m, where a real JSR-179 provider reports the values it measures.
            QualifiedCoordinates c = new QualifiedCoordinates(p[0], p[1], Float.NaN, 10f, Float.NaN);
            return new Location(c, speed, course, now, true);
        }
    }
}
