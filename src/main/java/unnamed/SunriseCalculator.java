/*
 * Estimates the sunrise and sunset of one day from a position and a moment, using a closed-form
 * solar model. computeSunTimes rounds the moment down to a day start. It then derives the sun's
 * mean longitude, anomaly, ecliptic longitude, right ascension and declination sine. From the
 * horizon geometry it gets a half-day length and an equation-of-time offset. normalizeAngle and
 * arcTangent provide angle wrapping and an approximate arctangent, while toLocalSeconds and
 * toUtcSeconds shift times by the default time zone's current offset.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class will compute sunrise and sunset given a date and location.
 */
   public final class SunriseCalculator
{
	/**
	 * Computes sunrise and sunset time given a date and location.
	 *
	 * @param lat latitude in units of 2*Pi / 2^32 radians
	 * @param lon longitude in units of 2*Pi / 2^32 radians
	 * @param unixTime time in milliseconds of any moment on the day to compute sunrise/sunset for
	 * @return sunrise and sunset in milliseconds, both -1 when the sun does not rise or set
	 */
  public static long[] computeSunTimes(int lat, int lon, long unixTime)
    {
        long[] sunTimes = new long[2];
        // Seconds are counted from the epoch that epochToMillis reverses, so both conversions must
        // use the same constant.
        long seconds = (unixTime - 631152000336L) / 1000L;
        double[] radLocation = new double[2];
        // The values are radians. For example, lat 1073741824 (2^30) times 2*Pi / 2^32 gives about
        // 1.5708, which is Pi/2.
        radLocation[0] = lat * 1.4629180792671596e-09;
        radLocation[1] = lon * 1.4629180792671596e-09;
        long dTime;  // 00:00 LOCAL time
        // A seconds value of -1 is passed through as -1 instead of being rounded to a day start.
        if (seconds == -1L)
        {
            dTime = -1L;
        }
        else
        {
            // Integer division floors the value to a whole number of days in local seconds. For
            // example, a local value of 100000 becomes 86400, which is then shifted back by the
            // zone offset.
            dTime = toUtcSeconds(toLocalSeconds(seconds) / 86400L * 86400L);
        }

        double latitude = radLocation[0];
        double longitude = radLocation[1];

        double sinlat = Math.sin(latitude);
        double coslat = Math.cos(latitude);

        // Day count from the day start, plus the longitude as a fraction of a full turn. The next
        // two lines advance the mean longitude and anomaly linearly with it and wrap them into
        // (-Pi, Pi].
        double julian = -3653.5 + longitude / 6.283185307179586 + dTime / 86400L;
        double meanLongitude = normalizeAngle(-1.3882348870362897 + julian * 0.017202792393721557);
        double meanAnomaly = normalizeAngle(-0.04314453910929983 + julian * 0.017201970343643867);
        double eclipticLongitude = meanLongitude + Math.sin(meanAnomaly)
                * (0.03342305517569141 + Math.cos(meanAnomaly) * 0.0006981317007977319);
        double sinEcliptic = Math.sin(eclipticLongitude);
        double cosEcliptic = Math.cos(eclipticLongitude);

        double obliquityDrift = julian * -6.981317007977318e-09;
        double cosObliquity = 0.9174841046333313 - obliquityDrift * 0.39777249097824097;
        double sinObliquity = 0.39777249097824097 + obliquityDrift * 0.9174841046333313;

        // right ascension as atan2(sinEcliptic * cosObliquity, cosEcliptic)
        double raY = sinEcliptic * cosObliquity;
        double rightAscension;
        // When cosEcliptic is zero the division is skipped, and the angle is set to plus or minus
        // a right angle according to the sign of raY.
        if (cosEcliptic == 0.0)
        {
            rightAscension = raY == 0.0 ? 0.0 : raY > 0.0 ? 1.5707963705062866 : -1.5707963705062866;
        }
        else
        {
            double angle = arcTangent(raY / cosEcliptic);
            // arcTangent only returns values in (-Pi/2, Pi/2), so a negative cosine moves the
            // angle into the opposite half-plane.
            if (cosEcliptic < 0.0)
            {
                angle = normalizeAngle(angle + 3.141592653589793);
            }
            rightAscension = angle;
        }

        double solardec = sinObliquity * sinEcliptic; // sine of the solar declination
        double cosTerm = coslat * Math.sqrt(1.0 - solardec * solardec);
        double sinTerm = sinlat * solardec;
        double lower = cosTerm - sinTerm;
        double upper = cosTerm + sinTerm;
        // Both terms must stay above a small positive bound for the sun to cross the horizon.
        // Otherwise both times are -1 and no day shift is applied.
        if (lower > 3.919639857218495e-06 && upper > 3.919639857218495e-06)
        {
            // 43200 is half a day in seconds. halfDay scales that by the arctangent ratio and adds
            // a correction that grows as the product of the two terms shrinks.
            double halfDay = 43200.0 * (1.0 - arcTangent(Math.sqrt(lower / upper)) / 1.5707963267948966)
                    + 204.0 / Math.sqrt(upper * lower);
            double eqtime = (rightAscension - meanLongitude - longitude) * 13750.9873046875;
            // Rise and set lie halfDay before and after noon, and both are moved by the same
            // eqtime.
            long riseSeconds = (long) (43200.0 - halfDay + eqtime);
            long setSeconds = (long) (halfDay + 43200.0 + eqtime);
            long dayStart = dTime - dTime % 86400L;
            long unixSunrise = riseSeconds + dayStart;
            long unixSunset = setSeconds + dayStart;

            long unixLocalSunrise = toLocalSeconds(unixSunrise);
            long unixLocalSunset = toLocalSeconds(unixSunset);

            sunTimes[0] = epochToMillis(toUtcSeconds(unixLocalSunrise));
            sunTimes[1] = epochToMillis(toUtcSeconds(unixLocalSunset));

            // Keeps the pair close to unixTime. If both times have already passed, both move a day
            // later; otherwise, if the sunset is more than a day away, both move a day earlier.
            // For example, with sunrise at 06:00, sunset at 23:00 and unixTime at 23:30, the next
            // day's pair is returned.
            if((sunTimes[0] < unixTime) && (sunTimes[1] < unixTime)){
            	sunTimes[0] = sunTimes[0] + 86400000L;
            	sunTimes[1] = sunTimes[1] + 86400000L;
            }else if(sunTimes[1] - unixTime > 86400000L){
            	sunTimes[0] = sunTimes[0] - 86400000L;
            	sunTimes[1] = sunTimes[1] - 86400000L;
            }
        }
        else
        {
            sunTimes[0] = -1L; //No sunrise
            sunTimes[1] = -1L; //No sunset
        }

        return sunTimes;
    }

   // brings an angle in radians into the range (-Pi, Pi]
   private static double normalizeAngle(double gammarad)
    {
            	     double reduced;
            	     // Subtracting whole turns leaves a remainder with the input's sign in (-2*Pi,
            	     // 2*Pi), and one more turn is then added or removed to reach (-Pi, Pi].
            	     if ((reduced = gammarad - (int) (gammarad / 6.283185307179586) * 6.283185307179586) > 3.141592653589793)
            	     	return reduced - 6.2831854820251465;
            	     if (reduced <= -3.1415927410125732)
            	     	return reduced + 6.2831854820251465;
            	     return reduced;
    }

   private static long epochToMillis(long seconds) {
		return (seconds*1000L + 631152000336L);
	}

	/**
	 * Approximates the arctangent by reducing its range. It uses odd symmetry for negative inputs,
	 * atan(x) = Pi/2 - atan(1/x) for inputs above 1, and a 30 degree shift above tan 15 degrees,
	 * so the rational formula only sees small arguments.
	 */
	private static final double arcTangent(double angle)
    {
       int angGTone = 0;
       int minval = 0;
       int isNegative = 0;
       double retVal;

        double tan15 = Math.tan(15*Math.PI/180);
        double tan30 = Math.tan(30*Math.PI/180);
        if(angle < 0)
        {
            angle = -angle;
            isNegative = 1;
        }

        if(angle > 1)
        {
            angle = 1/angle;
            angGTone = 1;
        }

        if(angle > tan15)
        {
            angle = (angle - tan30)/(1+tan30*angle);
            minval = 1;
        }

        retVal = angle*(1.6867629106 + angle*angle*(0.4378497304))/(1.6867633134 + angle*angle);

        // 0.5235987755982988 is Pi/6, which puts back the 30 degrees removed by the shift. The
        // remaining steps are undone in the reverse order of the reduction.
        if(minval != 0)
            retVal += 0.5235987755982988;

        if(angGTone != 0)
            retVal = (Math.PI/2) - retVal;

        if(isNegative != 0)
            retVal = - retVal;

        return retVal;
    }

	/**
	 * Adds the default zone's offset for the current date and time, not for the given moment. Era
	 * 1 is passed together with today's calendar fields, and the millisecond offset is cut to
	 * whole seconds.
	 */
	private static final long toLocalSeconds(long unixTime)
    {
			TimeZone tz = TimeZone.getDefault();
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());

			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DATE);
			int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
			int millisOfDay = ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000 + c.get(Calendar.MILLISECOND);

			int offset = tz.getOffset(1,year,month,day,dayOfWeek,millisOfDay);
        return unixTime + offset/1000L;
    }

    /**
     * Undoes toLocalSeconds by subtracting the same current offset, so the two mirror each other
     * only while that offset stays the same between calls.
     */
    private static final long toUtcSeconds(long localTime)
    {
			TimeZone tz = TimeZone.getDefault();
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());

			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DATE);
			int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
			int millisOfDay = ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000 + c.get(Calendar.MILLISECOND);

			int offset = tz.getOffset(1,year,month,day,dayOfWeek,millisOfDay);
        return localTime - offset/1000L;
    }
}
