/*
 * Records elapsed milliseconds since the last start as laps, and prints them joined by slashes.
 * Laps of 120 and 45 print "120/45".
 */
package unnamed;

import java.util.Vector;

public final class Stopwatch {
    private Vector laps = new Vector();
    /**
     * Until start is called this is 0, so a lap records milliseconds since the epoch.
     */
    private long startTime = 0;

    public final void start() {
        this.startTime = System.currentTimeMillis();
    }

    public final void lap() {
        this.laps.addElement(new Long(System.currentTimeMillis() - this.startTime));
    }

    /**
     * Records a lap, then measures the next lap from now.
     */
    public final void lapAndRestart() {
        lap();
        this.startTime = System.currentTimeMillis();
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        int n = this.laps.size();
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append("/");
            }
            Long part = (Long) this.laps.elementAt(i);
            sb.append(part);
        }
        return sb.toString();
    }
}
