/*
 * Measures elapsed intervals: start sets the reference time, each lap records the milliseconds
 * since that time, and toString joins the laps with slashes, so laps of 120 and 45 give "120/45".
 */
package unnamed;

import java.util.Vector;

public final class Stopwatch
{
	private Vector laps;
	private long startTime;

	public Stopwatch()
	{
		laps = new Vector();
		startTime = 0;
	}

	public final void start()
	{
		startTime = System.currentTimeMillis();
	}

	public final void recordLap()
	{
		// If start was never called, startTime is 0 and the lap holds the absolute clock value.
		laps.addElement(new Long(System.currentTimeMillis() - startTime));
	}

	/**
	 * Restarting after recording makes the next lap measure only the time since this one.
	 */
	public final void lapAndRestart()
	{
		recordLap();
		startTime = System.currentTimeMillis();
	}

	public final String toString()
	{
		StringBuffer sb = new StringBuffer();
		int i = 0;
		for (int n = laps.size(); i < n; i++)
		{
			if (i > 0)
				sb.append("/");
			sb.append((Long) laps.elementAt(i));
		}

		return sb.toString();
	}
}
