/*
 * 16.16 fixed-point helpers in which sine and cosine take angles with 65536 as a full turn. sin
 * folds each angle into one of four quarter-turn sectors centered on the axes. It then evaluates a
 * Q15 polynomial sine or cosine over plus or minus 45 degrees.
 */
package unnamed;

public final class Fixed16Math {
    
    private final static int FULL_CIRCLE = (1<<16);
    
    public static int sin(int v) {
        v += FULL_CIRCLE >> 3; // shift by 45 degrees
        
        // For example, v = 16384 (90 degrees) becomes 24576, giving sector 1 and angle 0, so
        // cosApprox returns 32767 and the final divide maps that to 65536, which is 1.0.
        int sector = (v >> 14) & 3;
        int angle = (v & ((1<<14) - 1)) - (FULL_CIRCLE >> 3);
        
        long sinV = 0;
        
        switch(sector) {
            case 0:
                sinV = sinApprox(angle);
                break;
            case 1:
                sinV = cosApprox(angle);
                break;
            case 2:
                sinV = -sinApprox(angle);
                break;
            case 3:
                sinV = -cosApprox(angle);
                break;                      
        }
        // convert sin value to the -1 <= x <= 1 range
        return divide ((int)(sinV << 16), 0x7fff0000);
    }
    
    
    // valid for -pi/4 <= x <= pi/4
    private static long cosApprox(long x) {
        // a1 is the angle in radians in Q15: 8192 (45 degrees) gives 25736, about 0.785 × 32768.
        int a1 = (int) ((x * 25736) >> 13);
        int a2 = (int) (((long)a1 * a1) >> 15);
        int a3 = 32767 - (int) ((a2 * 17476L) >> 19);
        int a4 = (int) (((long)a2 * a3) >> 15);
        return 32767 - (int) (((long)a2 * (32767 - (int) ((a4 * 21845L) >> 18))) >> 16);
    }
    
    // valid for -pi/4 <= x <= pi/4
    private static int sinApprox(int x) {
        int a1 = (int) ((x * 25736L) >> 13);
        int a2 = (int) (((long)a1 * a1) >> 15);
        int a3 = 32767 - (int) ((a2 * 24966L) >> 20);
        int a4 = (int) (((long)a2 * a3) >> 15);
        int a5 = (int) (((long)a2 * (32767 - (int) ((a4 * 26214L) >> 19))) >> 15);
        return (int) (((long)a1 * (32767 - (int) ((a5 * 21845L) >> 17))) >> 15);
    }
    
    public static int cos(int v) {
        v += FULL_CIRCLE >> 2; // shift by 90 degrees
        return sin(v);
    }
    
    public static int multiply(int a, int b) {
        long r = (long) a * (long) b;
        // Drops 16 fraction bits from the product, so 2.0 × 1.5 (131072 × 98304) gives 196608,
        // which is 3.0.
        return (int) (r >> 16);
    }
    
    public static int divide(int a, int b) {
        // Gives a/b in 16.16, so 65536 / 131072 yields 32768 (0.5); a b of zero throws
        // ArithmeticException.
        long r = (((long)a << 32) / b);
        return (int)(r >> 16);
    }
    
    public static final int sqrt(int a) {

        long rem = a, root = 0L, place = 0x40000000l;
      
        do {
            if (rem >= root + place) {
                rem -= root + place;
                root += place << 1;
            }
            root >>= 1;
            place >>= 2;
        } while(place != 0);
        // Rounds to the nearest integer root: rem is a minus root squared, so 13 gives root 3 and
        // rem 4, which is above 3, and the result is 4.
        if(rem > root) {
            root++;
        }
        return (int) root;
      }
}
