/*
 * Computes sunrise and sunset for a position in semicircles and a Unix time in ms. sunriseSunset
 * finds the start of the local day, derives the sun's angles for it, turns the half-day length and
 * a correction into seconds around noon, and returns both times as Unix ms. normalizeAngle, arctan
 * and the time zone helpers serve only that path.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class SolarCalculator
{
	// pi / 2^31: converts semicircles to radians
	private static final double SEMICIRCLES_TO_RADIANS = 1.4629180792671596e-09D;
	// base of the seconds count, in Unix milliseconds
	private static final long EPOCH_OFFSET_MILLIS = 631152000336L;
	private static final double solarDelta = 0.017202792393721557D;
	private static final double solarTimeDiff = -1.3882348870362897D;
	private static final double lunarTimeDiff = -0.04314453910929983D;
	private static final double TWO_PI = 6.283185307179586D;
	private static final double cosOne12th = 0.9174841046333313D;
	private static final double lunarDelta = 0.017201970343643867D;
	private static final double sinOne12th = 0.39777249097824097D;
	private static final double arcDelta = -6.981317007977318E-9D;
	private static final double shift = -3653.5D;
	private static final double something = 204D;
	private static final double localStandardTimeSecs = 43200D;
	private static final long SECS_PER_DAY = 86400L;
	private static final double gamma = 1.5707963267948966D;
	// seconds per radian of hour angle (43200 / pi)
	private static final double MAGIC_NUMBER = 13750.9873046875D;

	public static long[] sunriseSunset(int lat, int longitude, long timeInMs)
    {
    		long result[] = new long[2];
            // Seconds since the base epoch, truncated toward zero.
            long epoch = (timeInMs - EPOCH_OFFSET_MILLIS)/1000L;
            
            double params[] = new double[2];
            params[0] = (double)lat * SEMICIRCLES_TO_RADIANS;
            params[1] = (double)longitude * SEMICIRCLES_TO_RADIANS;
            // start of the local day, as UTC seconds
            long time = epoch == -1L ? -1L : toUtcTime((toLocalTime(epoch) / SECS_PER_DAY) * SECS_PER_DAY);
    		double lat_r, long_r;
    		double ft;
    		double Ms, Ls, Mm, dL;
    		double sL, cosL;
    		double ob, cosE, sinE;
    		double ra, x, y;
    		double cosTerm, sinTerm, lower, upper;
    		// Calculations use radians.  
    		lat_r = params[0];
    		long_r = params[1];
    		double sinLat = Math.sin(lat_r);
    		double cosLat = Math.cos(lat_r);
    		// days relative to the reference date; whole days use integer division
    		ft = shift + long_r/TWO_PI + time/SECS_PER_DAY;
    		Ms = normalizeAngle(solarTimeDiff + ft*solarDelta);
    		Mm = normalizeAngle(lunarTimeDiff + ft*lunarDelta);
    		// sun's ecliptic longitude
    		Ls = Ms + Math.sin(Mm)*(0.03342305517569141D + Math.cos(Mm)*6.981317007977319E-4D);
    		sL = Math.sin(Ls);
    		cosL = Math.cos(Ls);
    		// obliquity of ecliptic, adjusted over time
    		ob = ft*arcDelta;
    		cosE = cosOne12th - ob*sinOne12th;
    		sinE = sinOne12th + ob*cosOne12th;
    		// the calculated right ascension 
    		x = cosL;
    		y = sL*cosE;
            // With x zero the angle is plus or minus pi/2 by the sign of y, or 0 when both are
            // zero; otherwise arctan gives an angle between -pi/2 and pi/2, and a negative x moves
            // it to the opposite half-plane by adding pi before normalizing.
            if(x == 0D)
                ra = y == 0D ? 0D : (y > 0D ? 1.5707963705062866D : -1.5707963705062866D);
            else
            {
                ra = arctan(y / x);
                if(x < 0D)
                    ra = normalizeAngle(ra + 3.141592653589793D);
            }
    		// sine of the declination
    		dL = sinE*sL;
    		// sqrt(1 - dL*dL) is the cosine of the declination, so lower and upper are
    		// cos(lat)cos(dec) minus and plus sin(lat)sin(dec).
    		cosTerm = cosLat*Math.sqrt(1.0D - dL*dL);
    		sinTerm = sinLat*dL;
    		lower = cosTerm - sinTerm;
    		upper = cosTerm + sinTerm;
    		// no sunrise or sunset when the sun stays above or below the horizon
    		if(lower > 3.919639857218495E-6D && upper > 3.919639857218495E-6D)
            {
                // Rise and set are placed around 43200 s, noon of the day: halfDay is half the
                // daylight span in seconds, and correction shifts both by the same amount.
                double halfDay = localStandardTimeSecs*(1.0D - arctan(Math.sqrt(lower/upper))/gamma) + something/Math.sqrt(upper*lower);
                double correction = (ra - Ms - long_r)*MAGIC_NUMBER;
                long rise = (long)(localStandardTimeSecs - halfDay + correction);
                long set = (long)(halfDay + localStandardTimeSecs + correction);
                // dayStart snaps time down to a multiple of 86400 s before the offsets are added;
                // the sums then pass to local time and back to UTC before becoming ms.
                long dayStart = time - time % SECS_PER_DAY;
                long localRise = toLocalTime(rise + dayStart);
                long localSet = toLocalTime(set + dayStart);
                result[0] = toEpochMillis(toUtcTime(localRise));
                result[1] = toEpochMillis(toUtcTime(localSet));
            } else
            {
                // Both entries are -1 when there is no rise or set that day.
                result[0] = -1L;
                result[1] = -1L;
            }
    		return result;
    }

	/**
	 * range reduce angle in radians 
	 */
	private static double normalizeAngle(double angle) {
		// Subtracts whole turns, truncating toward zero, then shifts by one turn to land in (-pi,
		// pi]; for example 7.0 becomes 0.7168 and 4.0 becomes -2.2832.
		angle -= (int) (angle / TWO_PI) * TWO_PI;
		if (angle > 3.141592653589793D) {
			return angle - 6.2831854820251465D;
		} else if (angle <= -3.1415927410125732D) {
			return angle + 6.2831854820251465D;
		} else {
			return angle;
		}
	}
	
	/**
	 * convert seconds since the base epoch to Unix time in ms
	 */
	private static long toEpochMillis(long la) {
		return la * 1000 + EPOCH_OFFSET_MILLIS;
	}
        
	/**
	 * Reduces the argument before a rational approximation: a negative input is negated, one above
	 * 1 inverted, one above tan(pi/12) shifted by pi/6 with the tangent subtraction formula, and
	 * these steps are undone in reverse. For 2: inverting gives 0.5, shifting about -0.0601, the
	 * approximation plus pi/6 about 0.4636, and pi/2 minus that about 1.1071.
	 */
	private static final double arctan(double d)
        {
            boolean flag = false;
            boolean flag1 = false;
            boolean flag2 = false;
            double d1 = Math.tan(PI_TWELFTH);
            double d2 = Math.tan(PI_SIXTH);
            if(d < 0.0D)
            {
                d = -d;
                flag2 = true;
            }
            if(d > 1.0D)
            {
                d = 1.0D / d;
                flag1 = true;
            }
            if(d > d1)
            {
                d = (d - d2) / (1.0D + d2 * d);
                flag = true;
            }
            double d3 = d;
            d3 = (d * (A1 + (d * d) * B1)) / (A2 + d * d);
            if(flag)
                d3 += PI_SIXTH;
            if(flag1)
                d3 = 1.5707963267948966D - d3;
            if(flag2)
                d3 = -d3;
            return d3;
        }

        private static final double PI_TWELFTH = 0.2617993877991494D;
        private static final double A1 = 1.6867629106D;
        private static final double A2 = 1.6867633134D;
        private static final double B1 = 0.4378497304D;
        private static final double PI_SIXTH = 0.5235987755982988D;
        
	private static final long toLocalTime(long timeInSecs) {
		Calendar cal = null;
		TimeZone tz = null;
		tz = TimeZone.getDefault();
		cal = Calendar.getInstance();
		cal.setTime(new Date());
		// The offset is taken from the default time zone at the current date and time, not at
		// timeInSecs, and is in ms, hence the division by 1000.
		int offset = tz.getOffset(1, cal.get(Calendar.YEAR), cal
				.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), millisOfDay(cal));
		return timeInSecs + (offset / 1000);
	}
	
	private static final long toUtcTime(long timeInSecs) {
		Calendar cal = null;
		TimeZone tz = null;
		tz = TimeZone.getDefault();
		cal = Calendar.getInstance();
		cal.setTime(new Date());
		int offset = tz.getOffset(1, cal.get(Calendar.YEAR), cal
				.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), millisOfDay(cal));
		// Inverse of toLocalTime, using the same current offset.
		return timeInSecs - (offset / 1000);
	}

	/**
	 * For 01:02:03.004 this gives (62*60+3)*1000+4 = 3723004 ms.
	 */
	private static int millisOfDay(Calendar cal) {
		return ((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60
				+ cal.get(Calendar.SECOND)) * 1000 + cal.get(Calendar.MILLISECOND);
	}
}
