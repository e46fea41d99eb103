package unnamed;

import com.garmin.obn.client.pvt.AbstractPvt;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Static helpers that test single bits, plus a registry of PVT sources and traffic byte counters.
 */
public final class PvtFlags {
    private static Hashtable pvts;
    private static long sendBytes = 0;
    private static long receivedBytes = 0;


    /**
     * Checks if bit 0x4 is set
     *
     * @param flags value to check
     * @return true if and only if bit is set
     */
    public static boolean isBit4Set( final int flags ) {
        return (flags & 4) != 0;
    }

    /**
     * Checks if bit 0x8 is set
     *
     * @param flags value to check
     * @return true if and only if bit is set
     */
    public static boolean isBit8Set( final int flags ) {
        return (flags & 8) != 0;
    }

    /**
     * Checks if bit 0x1 is set
     *
     * @param flags value to check
     * @return true if and only if bit is set
     */
    public static boolean isBit1Set( final int flags ) {
        return (flags & 1) != 0;
    }


    /**
     * Checks if bit 0x2 is clear
     *
     * @param flags value to check
     * @return true if and only if bit is clear
     */
    public static boolean isBit2Clear( final int flags ) {
        return (flags & 2) == 0;
    }

    /**
     * Checks if bit 0x800 is set
     *
     * @param mask value to check
     * @return true if and only if bit is set
     */
    public static boolean isBit800Set( final int mask ) {
        return (mask & 0x800) != 0;
    }

    /**
     * Checks if bit 0x400 is set
     *
     * @param mask value to check
     * @return true if and only if bit is set
     */
    public static boolean isBit400Set( final int mask ) {
        return (mask & 0x400) != 0;
    }

    /**
     * Checks if bit 0x1000 is set
     *
     * @param mask value to check
     * @return true if and only if bit is set
     */
    public static boolean isBit1000Set( final int mask ) {
        return (mask & 0x1000) != 0;
    }

    /**
     * Checks if bit 0x80 is clear
     *
     * @param mask value to check
     * @return true if and only if bit is clear
     */
    public static boolean isBit80Clear( final int mask ) {
        return (mask & 0x80) == 0;
    }


    /**
     * Checks if bit 0x100 is unset
     *
     * @param mask value to check
     * @return true if and only if bit is clear
     */
    public static boolean isBit100Clear( final int mask ) {
        return (mask & 0x100) == 0;
    }

    /**
     * Checks if bit is 0x40 clear
     *
     * @param mask value to check
     * @return true if and only if bit is clear
     */
    public static boolean isBit40Clear( final int mask ) {
        return (mask & 0x40) == 0;
    }

    /**
     * Checks if bit is 0x20 set
     *
     * @param mask value to check
     * @return true if and only if bit is set
     */
    public static boolean isBit20Set( final int mask ) {
        // "> 0" is equivalent to "!= 0" here, because the masked result is either 0 or 0x20.
        return (mask & 0x20) > 0;
    }


    /**
     * Checks if bit is 0x10 set
     *
     * @param mask value to check
     * @return true if and only if bit is set
     */
    public static boolean isBit10Set( final int mask ) {
        // The masked result is either 0 or 0x10, so "> 0" matches "!= 0".
        return (mask & 0x10) > 0;
    }

    /**
     * Checks if bit 0x200 (512) is clear
     *
     * @param mask value to check
     * @return true if and only if bit is clear
     */
    public static boolean isBit200Clear( final int mask ) {
        return (mask & 0x200) == 0;
    }

    /**
     * Walks through the registered PVT sources
     */
    public static void drainPvts() {
        // A null table means nothing was registered yet.
        if (pvts != null) {
            Enumeration vals = pvts.elements();
            if (vals != null) {
                while (vals.hasMoreElements()) {
                    // Elements are only stepped over; the sources stay registered and are not
                    // otherwise used.
                    vals.nextElement();
                }
            }
        }
    }

    public static void drainPvtQueue() {
        if (pvts != null) {
            Enumeration vals = pvts.elements();
            if (vals != null) {
                while (vals.hasMoreElements()) {
                    // Same walk as drainPvts: every element is visited and left untouched.
                    vals.nextElement();
                }
            }
        }
    }

    public static void register(final String name, final AbstractPvt pvt) {
        if (pvts == null) {
            // The table is created on first registration.
            pvts = new Hashtable();
        }
        // Reusing a name replaces the earlier source. Hashtable throws NullPointerException on a
        // null name or source.
        pvts.put(name, pvt);
    }


    public static void addSentBytes(final int bytes) {
        // The counter is a long, so repeated int additions do not overflow soon; negative
        // arguments reduce it.
        sendBytes += bytes;
    }

    public static void addReceivedBytes(final int bytes) {
        receivedBytes += bytes;
    }

}
