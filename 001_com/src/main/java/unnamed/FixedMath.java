/*
 * Fixed-point trigonometry and arithmetic in 16.16 format, where 65536 is 1.0. Angles use 65536
 * units per full turn. sinFixed shifts the angle by an eighth turn, takes bits 14 and 15 as the
 * quadrant and folds the angle into the range -8192 to 8191. It then picks one of two polynomials
 * with a sign and scales their 15-bit result to 16.16 through divideFixed.
 */
package unnamed;

public final class FixedMath {
	public static int sinFixed(int angle) {
		angle += 8192;
		// For example, angle 16384 becomes 24576, giving quadrant 1 and folded angle 0. sinPoly(0)
		// is 32767, and 32767<<16 divided by 2147418112 gives 65536, so the sine of a quarter turn
		// is 1.0.
		final int quadrant2 = angle >> 14 & 3;
		angle &= 16383;
		angle -= 8192;
		long sin2 = 0L;
		switch (quadrant2) {
			case 0: {
				sin2 = cosPoly(angle);
				break;
			}
			case 1: {
				sin2 = sinPoly(angle);
				break;
			}
			case 2: {
				sin2 = -cosPoly(angle);
				break;
			}
			case 3: {
				sin2 = -sinPoly(angle);
				break;
			}
		}
		sin2 = (int) sin2 << 16;
		final int sin3 = divideFixed((int) sin2, 2147418112);
		return sin3;
	}

	private static long sinPoly(final long x) {
		final int x2 = (int) (x * 25736L >> 13);
		final int x3 = (int) (x2 * (long) x2 >> 15);
		final int term6 = 32767 - (int) (x3 * 17476L >> 19);
		final int term4 = (int) (x3 * (long) term6 >> 15);
		return 32767 - (int) (x3 * (long) (32767 - (int) (term4 * 21845L >> 18)) >> 16);
	}

	private static int cosPoly(final int x) {
		final int x2 = (int) (x * 25736L >> 13);
		final int x3 = (int) (x2 * (long) x2 >> 15);
		final int term4 = 32767 - (int) (x3 * 24966L >> 20);
		final int term3 = (int) (x3 * (long) term4 >> 15);
		final int term2 = (int) (x3 * (long) (32767 - (int) (term3 * 26214L >> 19)) >> 15);
		final int output = (int) (x2 * (long) (32767 - (int) (term2 * 21845L >> 17)) >> 15);
		return output;
	}

	public static int cosFixed(final int angle) {
		return sinFixed(angle + 16384);
	}

	public static int multiplyFixed(final int a, final int b) {
		return (int) (a * (long) b >> 16);
	}

	public static int divideFixed(final int a, final int b) {
		return (int) (((long) a << 32) / b >> 16);
	}

	/**
	 * Bit-by-bit integer square root whose last step rounds to nearest; for example, 8 gives 3
	 * because the remainder 4 exceeds the floor root 2.
	 */
	public static final int isqrt(int n) {
		long result = 0L;
		for (long bit = 1073741824L; bit != 0L; bit >>= 2) {
			final long result2;
			if ((result2 = result + bit) <= n) {
				n -= result2;
				result = result2 + bit;
			}
			result >>= 1;
		}
		if (n > result) {
			++result;
		}
		return (int) result;
	}
}
