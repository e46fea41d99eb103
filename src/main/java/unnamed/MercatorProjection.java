/*
 * Converts in fixed point between angles and Mercator pixel positions in a world 2^c pixels wide,
 * with 1.0 held as 2^32 in the long intermediates.
 */
package unnamed;

public final class MercatorProjection {
    private MercatorProjection() {
    }

    public static void latLonToPixel(int a, int b, int c, int[] out, int outOff) {
        // x is the longitude shifted down to c bits plus half the world width: with c = 8, b = 0
        // gives 128.
        out[outOff] = (int) (((long) b >> (32 - c)) + (1L << c - 1));
        outOff = outOff + 1;

        long s0 = (((0x4000000000000000L / Fixed32Math.cos(a) + ((long) Fixed32Math.sin(a) << 31) / Fixed32Math.cos(a)) << 1) - 0x100000000L << 24)
                / ((((0x4000000000000000L / Fixed32Math.cos(a) + ((long) Fixed32Math.sin(a) << 31) / Fixed32Math.cos(a)) << 1) + 0x100000000L) >> 8);
        long s2 = s0;
        long s1 = s0;
        long s;
        // When the ratio q built from the sine and cosine of a is exactly 1.0, the series is
        // skipped and y comes out as 2^(c−1), matching the x centre: 128 for c = 8.
        if (((0x4000000000000000L / Fixed32Math.cos(a) + ((long) Fixed32Math.sin(a) << 31) / Fixed32Math.cos(a)) << 1) == 0x100000000L) {
            s = 0L;
        } else {
            // series over odd terms until a term vanishes
            long t = 3L;
            // s0 starts as z = (q − 1)/(q + 1). Each pass adds z^t/t for odd t, which is the
            // artanh series, so doubling the sum gives ln q.
            for (; t < 200L && (s = ((((s1 = (((s1 >> 1) * (s2 >> 1) >> 30) >> 1) * (s2 >> 1) >> 30) << 31) / (t << 32)) << 1)) != 0L; t += 2L) {
                s0 = s0 + s;
            }

            s = s0 << 1;
        }

        long v = (s >> 1) * (2935890503282001226L >> (32 - c) >> 24) >> 8;
        long u = ((1L << (c + 31)) >> 1) - v;
        out[outOff] = (int) (u >> 31);
    }

    public static int pixelYToLatitude(long t, int precision) {
        long one = 1 << precision;
        long s = ((one << 30) - (t << 31) << 8) / (2935890503282001226L >> (32 - precision) >> 24);
        long v = expSeries(s << 1) - expSeries(-(s << 1)) >> 2;

        long sign = v < 0L ? -1L : 1L;
        long result = v * sign;

        for (int k = 31; k < 64; k++) {
            if (result >> k == 0L) {
                // Shifting by k fits the numerator into an int, while the denominator 2^(61−k)
                // keeps the ratio at result/2^31 for any k.
                result = sign * Fixed32Math.atan2((int) (result >> k - 30), (int) (1L << 61 - k));
                break;
            }
        }

        return ((int) result);
    }

    public static int pixelXToLongitude(int a, int b) {
        // Inverse of the x formula above: with b = 8, a = 128 gives 0.
        return ((int) (((long) a << (32 - b)) - 0x80000000L));
    }

    /**
     * Computes e^a by its Taylor series in the 1.0 = 2^32 format, stopping when a term rounds to
     * zero or after 48 terms. For a negative a it computes e^|a| and returns its reciprocal as
     * (2^63 − 1) divided by half of it.
     */
    private static long expSeries(long a) {
        long v = 0x100000000L;
        long x = a;

        if (x == 0L) {
            return 0x100000000L;
        }

        boolean negative = x < 0L;
        if (negative) {
            x = -x;
        }

        long term = x;
        for (int i = 2; i < 50; i++) {
            v += term;
            term = (term * (x >> 8) >> 24) / i;

            if (term == 0L) {
                break;
            }
        }

        if (negative) {
            return 0x7fffffffffffffffL / (v >> 1);
        }

        return v;
    }
}
