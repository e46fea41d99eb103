package unnamed;

/**
 * Methods for fixed point math
 */
public final class FixedMath {
	/**
	 * Base angles for the segments in atanCorrection, indexed by offset minus 1. The second one
	 * equals what atan2 returns when n equals d.
	 */
	private static final int[] ATAN_OFFSETS = new int[]{316933405,536870912};
	
	
	/**
	 * Convert an integral number into a fixed point representation
	 * @param value Number to be converted
	 * @return Fixed point number
	 */
	public static long toFixed(long value) {
		// 32.32 format. Values beyond the int range lose their high bits.
		return value << 32;
	}
	

	/**
	 * Divide fixed point numbers
	 * @param numerator Numerator
	 * @param denominator Denominator
	 * @return Quotient
	 */
	public static long divideFixed(long numerator, long denominator) {
		// Shifts by 31 and truncates to int. atan2 passes only the smaller value over the larger,
		// keeping the quotient under 2^31; 1 over 2 gives 2^30.
		numerator = numerator << 31;
		numerator = numerator / denominator;
		return (int)numerator;
	}
	
	
	/**
	 * Rational approximation used by the arctangent
	 * @param angle Fixed point ratio
	 * @return Approximated angle
	 */	
	private static int sinCorrection(int angle) {
		
		int x2 = (int) (((long) angle * (long) angle) >> 30);
		int x4 = (int) (((long) x2 * (long) x2) >> 30);
		
		int quotient = (int) (((long) (1981808640 + (int) ((1541406720L * (long) x2) >> 34) + (x4 >> 11)) << 30)
				/ (1981808640 + (int) ((1101004800L * (long) x2) >> 33) + (int) ((471859200L * (long) x4) >> 38)));
		int scaled = (int) (((long) angle * quotient) >> 30);
		
		return (int) ((1367130550L * scaled) >> 32);
	}

	
	/**
	 * Get the inverse tangent of an expression
	 * @param n Numerator
	 * @param d Denominator
	 * @return Angle in fixed point
	 */
	public static int atan2(int n, int d) {
		boolean negD = (d < 0);
		boolean negN = (n < 0);
		
		// Math.abs leaves Integer.MIN_VALUE negative. Subtracting 1 wraps it to Integer.MAX_VALUE
		// instead.
		if (d == Integer.MIN_VALUE)
			d = d - 1;
		else
			d = Math.abs(d);
		
		if (n == Integer.MIN_VALUE)
			n = n - 1;
		else
			n = Math.abs(n);
		
		int angle = 0;
		// Checked first to avoid dividing by zero, so atan2(0, 0) returns 1073741824.
		if (d == 0) {
			angle = 1073741824;
		} else  if (n == 0) {
			angle = 0;
		} else  if (d == n) {
			angle = 536870912;
		} else  if (d > n) {
			angle = atanCorrection((int) divideFixed(n, d));
		}  else {
			angle = 1073741824 - atanCorrection((int) divideFixed(d, n));
		}
		
		
		// A negative denominator reflects the angle, and a negative numerator then negates it.
		if (negD)
			angle = Integer.MIN_VALUE - angle;
		
		if (negN)
			angle = -angle;
		
		// Keeps the result off Integer.MIN_VALUE so that negating it stays in range.
		if (angle == Integer.MIN_VALUE) {
			angle = angle + 1;
		}		
		return angle;
	}
	

	/**
	 * Arctangent of a fixed point ratio between 0 and 1
	 */
	private static int atanCorrection(int input) {
		int adder = 0;		
		
		// For inputs in [0, 2^31), offset is 0, 1 or 2. Nonzero offsets index ATAN_OFFSETS at
		// offset minus 1.
		short offset = (short) (((input + 536870912) >> 30) & 3);
		if (offset == 0)
		{
			adder = sinCorrection(input * 2) / 2;
		}
		else
		{
			int fVal = (int) divideFixed(
					(long) (input - (offset << 30)), 1073741824 + (input >> (3 - offset)));
			int sVal = sinCorrection(fVal);
			int correction = ATAN_OFFSETS[offset - 1];
			adder = (correction + (sVal / 2));
		}
		return adder;

	}

	/**
	 * Get the sine of an angle
	 * @param angle Angle in fixed point
	 * @return Sine in fixed point
	 */	
	public static int sin(int angle) {		
			
		// A full turn spans 2^32, so int wraparound wraps the angle. The top two bits pick the
		// quadrant. The low 30 bits minus 2^29 give an argument in [-2^29, 2^29).
		angle = angle + 536870912;
		
		short offset = (short) (((angle >> 30) & 3));
		switch (offset) {
		case 0:
			return sinPoly((angle & 0x3fffffff) - 536870912);
		case 1:
			return cosPoly((angle & 0x3fffffff) - 536870912);
		case 2:
			return - sinPoly((angle & 0x3fffffff) - 536870912);
		case 3:
			return - cosPoly((angle & 0x3fffffff) - 536870912);
		default:
			// Unreachable, since offset is masked to 0–3.
			return 0;
		}	
	}
	
	/**
	 * Get the rounded integer square root of a number
	 * @param value Number
	 * @return Root
	 */
	public static long sqrt (long value)
	  {
	    // The result is rounded to nearest: 8 gives 3 and 6 gives 2. A negative input returns 0.
	    long root = 0;
	    long bitsel=4611686018427387904L;

	    do {
	        long next_bit = root + bitsel;
	        if (next_bit <= value) {
	            value -= next_bit;
	            root = bitsel + next_bit;
	        }
	        root >>= 1;
	        bitsel >>= 2;
		   } while (bitsel!=0);

	    if (value > root) { root++; }
	    return root;
	  }	
	

	/**
	 * Get cosine
	 * @param angle Angle in fixed point
	 * @return Cosine as fixed point
	 */
	public static int cos(int angle) {
		// Adding 2^30 shifts the angle by a quarter of the 2^32 turn.
		return sin(angle + 1073741824);
	}
	
	private static int sinPoly(int x) {

		int x2 = (int) (((long) x * (long) 1686629713) >> 29);
		int x4 = (int) (((long) x2 * (long) x2) >> 31);

		int step1 = (Integer.MAX_VALUE - (int) (((long) x4 * 1762037865L) >> 38));
		int step2 = (int) (((long) x4 * (long) step1) >> 31);
		int step3 = (int) (((long) x4 * (long) (Integer.MAX_VALUE - (int) ((step2 * 1249445031L) >> 37))) >> 31);
		int step4 = (int) (((long) x4 * (long) (Integer.MAX_VALUE - (int) ((step3 * 1908874353L) >> 37))) >> 31);
		int step5 = (int) (((long) x4 * (long) (Integer.MAX_VALUE - (int) ((step4 * 1636178017L) >> 36))) >> 31);
		int step6 = (int) (((long) x4 * (long) (Integer.MAX_VALUE - (int) ((step5 * 1717986918L) >> 35))) >> 31);
		
		int left = (int)((step6 * 1431655765L) >> 33);
		int additional = ((int) (((long) x2 * (long) (Integer.MAX_VALUE - left)) >> 31));

		return additional;
	}
	

	/**
	 * cosPoly returns Integer.MAX_VALUE at 0, so that value stands for 1.
	 */
	private static int cosPoly(int x) {
		
		int x2 = (int) (((long) x * (long) 1686629713) >> 29);
		int x4 = (int) (((long) x2 * (long) x2) >> 31);
		
		int step1 = (Integer.MAX_VALUE - (int) (((long) x4 * 2082408386L) >> 38));
		int step2 = (int) (((long) x4 * (long) step1) >> 31);
		int step3 = (int) (((long) x4 * (long) (Integer.MAX_VALUE - (int) ((step2 * 1527099483L) >> 37))) >> 31);
		int step4 = (int) (((long) x4 * (long) (Integer.MAX_VALUE - (int) ((step3 * 1227133513L) >> 36))) >> 31);
		int step5 = (int) (((long) x4 * (long) (Integer.MAX_VALUE - (int) ((step4 * 1145324612L) >> 35))) >> 31);
		
		int left = (int)((step5 * 1431655765L) >> 34);
		int additional = ((int) (((long) x4 * (long) (Integer.MAX_VALUE - left)) >> 32));
		
		return Integer.MAX_VALUE - additional;
	}
	
}
