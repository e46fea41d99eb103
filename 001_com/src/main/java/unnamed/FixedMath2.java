package unnamed;

/**
 * Fixed-point trigonometry. Angles span the whole int range for a full
 * turn, so 0x40000000 is a quarter turn.
 */
public final class FixedMath2 {

	// angle offsets added after range reduction
	private static final int [] fixedConstants={
		 316933405,
		 0x20000000
	};

	
	/**
	 * Scale input long value by 2^32
	 */
    public static long toFixed(long l) {
    	// For example, 3 becomes 3 * 4294967296.
    	return l<<32;
    }

    /**
     * Compute (l1 << 31) / l2, truncated to an int.
     */
    public static long divide(long l1, long l2) {
    	// With 0 <= l1 < l2, the result is the ratio scaled by 2^31. For example, divide(1, 2) =
    	// 0x40000000.
    	return (int)((l1<<31)/l2);
    }
    
    

	private static int halfPolynomial(int a){
	   int aSquare= (int)(((long)a*a)>>30);
	   int aFourth= (int)(((long)aSquare*aSquare)>>30);
	   int quotient= (int)((((long)(1981808640+(int)((1541406720L*aSquare)>>34)+
				(aFourth>>11)))<<30)/
		( 1981808640+(int)((1101004800L*aSquare)>>33)+
			(int)((471859200L*aFourth)>>38)));
	   return (int) ((1367130550L*
				 (int)(((long)a*quotient)>>30))>>32);
	}
	

	/**
	 * Computes the angle of the vector (x, y), using the signs of both
	 * arguments to determine the quadrant of the result.
	 */
	public static int atan2(int y, int x) {
		int phi = 0;
		boolean isXNeg = (x < 0); // negative x
		boolean isYNeg = (y < 0); // negative y
		
		// workaround for Integer.MIN_VALUE sign absence
		x=(x==Integer.MIN_VALUE)?x-1:Math.abs(x);
		y=(y==Integer.MIN_VALUE)?y-1:Math.abs(y);
		
		
		if (x == 0)
			phi = 0x40000000;//Pi/2;
		else if (y == 0){
			phi = 0;
		} else if (x == y){
			phi = 0x20000000;//Pi/4;;
		}else if (x > y){ // 1 > ratio
			// Here y < x, so the scaled ratio is below 1. The other branch takes the complement of
			// the angle for x/y.
			phi = reduceQuadrant((int)divide(y,x));
		}else { // 
			phi = 0x40000000 - reduceQuadrant((int)divide(x,y));
		}

		// sign inversion respect x coordinate
		if (isXNeg)
			phi = Integer.MIN_VALUE - phi;
		
		
		if (isYNeg)
			phi = -phi;
		// A half turn (MIN_VALUE) is returned as MIN_VALUE + 1, so every result can be negated
		// without overflow.
		if (phi==Integer.MIN_VALUE) return (phi+1);
		return phi;
	}
	
	


	/**
	 * Splits the tangent range into bands. Band 0 is evaluated directly; the other bands are
	 * shifted and offset by the angle in fixedConstants.
	 */
	private static int reduceQuadrant(int ratio){
		int answer;
		short phi=(short)((ratio+0x20000000)>>30 & 3);
		
		if (phi==0) {
			answer=halfPolynomial(ratio*2)/2;
		}else{
			//range reductions
			int a=ratio-(phi<<30);
			int b=(int)divide(a,0x40000000+(ratio>>(3-phi)));
			answer=fixedConstants[phi-1]+halfPolynomial(b)/2;
		}
		
		return answer;
	}
	
	 /**
	 * Computes sin(arg).
	 */
	public static int sin(int arg) {

		// For example, arg 0x40000000 (a quarter turn) gives angle 0x60000000 and quadrant 1. The
		// centred angle is 0, so cosPoly(0) is returned, about MAX_VALUE.
		int angle = arg + 0x20000000; // shift by Pi/4
		// get quadrant
		int quadrant = (angle >> 30) & 3;
		
		// remove quadrant
		angle &= 0x3fffffff;
		// center on zero: (-Pi/4...Pi/4)
		angle = (angle - 0x20000000);
		
		switch (quadrant) {
		case 0:
			return sinPoly(angle);
		case 1:
			return cosPoly(angle);
		case 2:
			return -sinPoly(angle);
		case 3:
			return -cosPoly(angle);
		}

		return 0;
	}

	
	
	
	/**
	 * Scaling unsupported for this function.
	 * 
	 * @return sqrt(l), rounded to the nearest integer
	 */
	public static long sqrt(long l) {
		// Bitwise integer square root, rounded to nearest. For example, 13 gives 3 with remainder
		// 4; 4 > 3, so the result is 4. A negative input returns 0.
		long res = 0;
		long bit = 1L<<62;
		do {
			long sum = res + bit;
			if (sum <= l) {
				l -= sum;
				res = sum + bit;
			}
			res >>= 1;
		} while (( bit >>= 2) != 0);
		if (l > res)
			res++;
		return res;
	}
	
	
	/**
	 * Computes cos(arg).
	 */
	public static int cos(int arg) {
		return sin(arg+0x40000000);
	}

	
	
	/**
	 * Takes a centred angle within +/- an eighth turn. The result is scaled so 1.0 is about
	 * Integer.MAX_VALUE.
	 */
	private static int sinPoly(int arg){
		int a=(int)(((long)arg*1686629713L)>>29);
		int aSquare=(int)(((long)a*a)>>31);
		int term=Integer.MAX_VALUE-(int)((aSquare*1762037865L)>>38);
		term=(int)(((long)aSquare*term)>>31);
		term=(int)(((long)aSquare*(Integer.MAX_VALUE-(int)((term*1249445031L)>>37)))>>31);
		term=(int)(((long)aSquare*(Integer.MAX_VALUE-(int)((term*1908874353L)>>37)))>>31);
		term=(int)(((long)aSquare*(Integer.MAX_VALUE-(int)((term*1636178017L)>>36)))>>31);
		term=(int)(((long)aSquare*(Integer.MAX_VALUE-(int)((term*1717986918L)>>35)))>>31);
		   	   
		return  (int)(((long)a*(Integer.MAX_VALUE-(int)((term*1431655765L)>>33)))>>31);
	}	
	
	private static int cosPoly(int arg){	   
		int a=(int)(((long)arg*1686629713L)>>29);
		int aSquare=(int)(((long)a*a)>>31);
		int term=Integer.MAX_VALUE-(int)((aSquare*2082408386L)>>38);
		term=(int)(((long)aSquare*term)>>31);
		term=(int)(((long)aSquare*(Integer.MAX_VALUE-(int)((term*1527099483L)>>37)))>>31);
		term=(int)(((long)aSquare*(Integer.MAX_VALUE-(int)((term*1227133513L)>>36)))>>31);
		term=(int)(((long)aSquare*(Integer.MAX_VALUE-(int)((term*1145324612L)>>35)))>>31);
		   
		return Integer.MAX_VALUE-
			(int)(((long)aSquare*(Integer.MAX_VALUE-(int)((term*1431655765L)>>34)))>>32);
	}	
}
