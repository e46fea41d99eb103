/*
 * Integer fixed-point maths: sine and cosine of angles where 2^32 is one full turn, so int
 * overflow wraps angles, an atan2 returning such angles, and a rounded 64-bit square root. sin
 * shifts by an eighth turn and picks a sine or cosine polynomial by quadrant. atan2 folds its
 * inputs onto a ratio below one, approximates that through atanFixed and atanSeries, and then
 * restores the signs.
 */
package unnamed;

/**
* 静态定点数运算函数。
*/
public final class Fixed32Math {
	private static final int[] atanCoefficients = new int[] {
			316933405, 536870912 };

	/**
	 * 将整数左移 32 位转为定点数。
	 */
	public static long toFixed(long value) {
		// Bits of value above the low 32 are lost.
		return value << 32;
	}

	public static long divideFixed(long numerator, long denominator) {
		// Returns the quotient scaled by 2^31 and cut to int, so the ratio must stay below one:
		// divideFixed(1, 2) is 2^30. A zero denominator throws ArithmeticException.
		return (int) ((numerator << 31) / denominator);
	}

	/**
	 * 有理函数近似 arctan(x)。
	 */
	private static int atanSeries(int x) {
		int x2;
		int x4 = (int) ((long) (x2 = (int) ((long) x * (long) x >> 30)) * (long) x2 >> 30);
		return (int) (1367130550L * (long) ((int) ((long) x * (long) ((int) (((long) (1981808640 + (int) ((long) x2 * 1541406720L >> 34) + (x4 >> 11)) << 30) / (long) (1981808640 + (int) ((long) x2 * 1101004800L >> 33) + (int) ((long) x4 * 471859200L >> 38)))) >> 30)) >> 32);
	}

	/**
	 * 由 numerator 与 denominator 求角度，2^32 为一整圈。
	 */
	public static int atan2(int numerator, int denominator) {
		int denominatorNegative = denominator < 0 ? 1 : 0;
		int numeratorNegative = numerator < 0 ? 1 : 0;
		// Integer.MIN_VALUE has no positive int, so it is stepped to Integer.MAX_VALUE instead of
		// going through Math.abs.
		if (denominator == Integer.MIN_VALUE) {
			denominator--;
		} else {
			denominator = Math.abs(denominator);
		}

		if (numerator == Integer.MIN_VALUE) {
			numerator--;
		} else {
			numerator = Math.abs(numerator);
		}

		int result;
		// Axis and diagonal cases skip the approximation: a zero denominator, atan2(0, 0)
		// included, gives a quarter turn, and equal magnitudes give an eighth.
		if (denominator == 0) {
			result = 1073741824;
		} else if (numerator == 0) {
			result = 0;
		} else if (denominator == numerator) {
			result = 536870912;
		} else if (denominator > numerator) {
			result = atanFixed(
					(int) divideFixed(numerator, denominator));
		} else {
			// Above the diagonal, the result is a quarter turn minus the angle of the inverted
			// ratio.
			result = 1073741824
					- atanFixed((int) divideFixed(denominator, numerator));
		}

		if (denominatorNegative != 0) {
			// Integer.MIN_VALUE stands for a half turn here, so this mirrors the angle: atan2(1,
			// -1) wraps to 2^31 - 2^29, three eighths of a turn.
			result = Integer.MIN_VALUE - result;
		}

		if (numeratorNegative != 0) {
			result = -result;
		}

		// A half turn, as from atan2(0, -5), comes out as Integer.MIN_VALUE + 1.
		if (result == Integer.MIN_VALUE) {
			result++;
		}

		return result;
	}

	private static int atanFixed(int x) {
		short quadrant;
		int result;
		// Quadrant 0 covers x below 2^29; the & 3 keeps the index at 2 for x near 2^31, where the
		// sum wraps negative.
		if ((quadrant = (short) (x + 536870912 >> 30 & 3)) == 0) {
			result = atanSeries(x * 2) / 2;
		} else {
			int ratio = (int) divideFixed(
					x - (quadrant << 30),
					1073741824 + (x >> 3 - quadrant));
			result = atanCoefficients[quadrant - 1]
					+ atanSeries(ratio) / 2;
		}

		return result;
	}

	/**
	 * 定点 sine，角度以 2^32 为一整圈。
	 */
	public static int sin(int angle) {
		int shifted;
		// Adding an eighth turn centres each quadrant on its axis, and inner is the offset from
		// that axis, from -2^29 to 2^29 - 1; a quarter turn lands in quadrant 1 with inner 0.
		int quadrant = (shifted = angle + 536870912) >> 30 & 3;
		int inner = (shifted & 1073741823) - 536870912;
		switch (quadrant) {
		case 0:
			return sinPolynomial(inner);
		case 1:
			return cosPolynomial(inner);
		case 2:
			return -sinPolynomial(inner);
		case 3:
			return -cosPolynomial(inner);
		default:
			return 0;
		}
	}

	/**
	 * 逐位求 64 位整数的平方根，结果四舍五入。
	 */
	public static long sqrt(long value) {
		long result = 0L;
		// bit starts at 2^62 and shrinks by a factor of four; a negative value never passes the
		// test and gives 0.
		long bit = 4611686018427387904L;
		do {
			long trial;
			if ((trial = result + bit) <= value) {
				value -= trial;
				result = trial + bit;
			}
			result >>= 1;
		} while ((bit >>= 2) != 0L);

		// 13 gives 4 and 12 gives 3.
		if (value > result) {
			++result;
		}

		return result;
	}

	public static int cos(int angle) {
		return sin(angle + 1073741824);
	}

	/**
	 * 多项式近似 sine。
	 */
	private static int sinPolynomial(int x) {
		int u;
		int u2;
		int w0 = Integer.MAX_VALUE - (int) ((long) (u2 = (int) (((long) (u = (int) (((long) x * 1686629713L) >> 29))
				* (long) u) >> 31)) * 1762037865L >> 38);
		int w1, w2, w3, w4, w5;
		return (int) ((long) u * (long) (Integer.MAX_VALUE - (int) ((long) (w5 =
				(int) ((long) u2 * (long) (Integer.MAX_VALUE - (int) ((long) (w4 =
				(int) ((long) u2 * (long) (Integer.MAX_VALUE - (int) ((long) (w3 =
				(int) ((long) u2 * (long) (Integer.MAX_VALUE - (int) ((long) (w2 =
				(int) ((long) u2 * (long) (Integer.MAX_VALUE - (int) ((long) (w1 =
				(int) ((long) u2 * (long) w0 >> 31))
				* 1249445031L >> 37)) >> 31))
				* 1908874353L >> 37)) >> 31))
				* 1636178017L >> 36)) >> 31))
				* 1717986918L >> 35)) >> 31))
				* 1431655765L >> 33)) >> 31);
	}

	/**
	 * 多项式近似 cosine。
	 */
	private static int cosPolynomial(int x) {
		int u;
		int u2;
		int w0 = Integer.MAX_VALUE - (int) ((long) (u2 = (int) (((long) (u = (int) (((long) x * (long) 1686629713) >> 29))
				* (long) u) >> 31)) * (long) 2082408386 >> 38);
		int w1, w2, w3, w4;
		// cos(0) arrives here with x 0 and returns Integer.MAX_VALUE.
		return Integer.MAX_VALUE - (int) ((long) u2 * (long) (Integer.MAX_VALUE - (int) ((long) (w4 =
				(int) ((long) u2 * (long) (Integer.MAX_VALUE - (int) ((long) (w3 =
				(int) ((long) u2 * (long) (Integer.MAX_VALUE - (int) ((long) (w2 =
				(int) ((long) u2 * (long) (Integer.MAX_VALUE - (int) ((long) (w1 =
				(int) ((long) u2 * (long) w0 >> 31))
				* 1527099483L >> 37)) >> 31))
				* 1227133513L >> 36)) >> 31))
				* 1145324612L >> 35)) >> 31))
				* 1431655765L >> 34)) >> 32);
	}
}
