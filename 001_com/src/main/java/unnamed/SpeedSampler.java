package unnamed;

/**
 * A SpeedSampler accepts continuous input of GPS samples and estimates the
 * current speed from consecutive samples. Keeps up to 100 samples of 6 values
 * each in a cyclic array.
 */
public final class SpeedSampler {

	/**
	 * Reused buffer. getSnapshot() hands back this same array on every call.
	 */
	private int[] snapshot = new int[6];

	// samples is a circular queue, last update is fetched at lastIndex
	private int[] samples;
	private int sampleCount;
	private int writeIndex;
	private int lastIndex;
	private int lastLat;
	private int lastLon;
	private long lastSampleTime;
	private int validCount;
	private long speed;

	public SpeedSampler() {
		this.samples = new int[100 * 6];
		this.sampleCount = 0;
		this.writeIndex = 0;
		this.lastIndex = 0;
		this.validCount = 0;

		lastSampleTime = System.currentTimeMillis();
	}

	/**
	 * Copies the stored samples, most recent first.
	 * @return samples of 6 values each
	 */
	public final int[] getSamples() {
		int[] arr = new int[validCount * 6];
		for (int i = 0; i < validCount; i++) {
			int x = (writeIndex - 1 - i) < 0 ? (100 + (writeIndex - 1 - i))
					: writeIndex - 1 - i;
			System.arraycopy(samples, x * 6, arr, i * 6, 6);
		}

		return arr;
	}

	/**
	 * Adds a GPS sample to the cyclic array and calculates speed from the
	 * distance to the previous sample and the time elapsed since it.
	 * @param lat
	 * @param lon
	 * @param hdg
	 * @param acc
	 * @param sat
	 */
	public final synchronized void addSample(int lat, int lon, int hdg, int acc,
			int sat) {

		long timeNow = System.currentTimeMillis();
		long elapsed;

		// A zero lat or lon counts as no previous fix. Zero elapsed time keeps the previous speed.
		if (lastLat != 0 && lastLon != 0
				&& (elapsed = timeNow - lastSampleTime) > 0) {
			// Distance times 1000 over milliseconds gives distance per second. For example, 5
			// units in 1000 ms gives 5.
			speed = (UnitFormat.estimateDistance(lastLat, lastLon, lat,
					lon) * 1000L) / elapsed;
		}

		// store only while fewer than 100 samples are unread
		if (sampleCount < 100) {
			samples[writeIndex * 6] = lat;
			samples[writeIndex * 6 + 1] = lon;
			samples[writeIndex * 6 + 2] = hdg;
			samples[writeIndex * 6 + 3] = acc;
			samples[writeIndex * 6 + 4] = 0;
			// Field 5 holds the ms since the previous stored sample. Field 4 is always 0 here;
			// getSnapshot sets its top bit for a stale sample.
			samples[writeIndex * 6 + 5] = (int) (timeNow - lastSampleTime);

			lastIndex = writeIndex;
			// write index wraps after 100 iterations
			writeIndex = (writeIndex + 1) % 100;

			// sampleCount limits the number of samples we can provide
			sampleCount++;
			validCount = ((validCount + 1) < 100) ? validCount + 1 : 100;

			lastSampleTime = timeNow;
			lastLat = lat;
			lastLon = lon;
		}

		// wake a caller waiting in getSnapshot
		synchronized (samples) {
			samples.notify();
		}
	}

	/**
	 * Waits up to a second for a new sample and returns the latest one.
	 * @return the latest sample, or a stale one from the position source
	 * @throws InterruptedException
	 */
	public final int[] getSnapshot() throws InterruptedException {
		// Waits only when nothing is unread. The wait ends on notify or after 1 s; if still empty,
		// a stale sample is returned.
		if (sampleCount == 0)
			synchronized (samples) {
				samples.wait(1000);
			}

		synchronized (this) {
			if ( sampleCount > 0 ) {
				System.arraycopy(samples, lastIndex * 6, snapshot, 0, 6);
				// Marks everything as read, which lets addSample store again.
				sampleCount = 0;	
			} else {
				// return a stale sample
				
				snapshot[0] = Navigator.pvtSource.getLatitude();
				snapshot[1] = Navigator.pvtSource.getLongitude();
				snapshot[2] = Navigator.pvtSource.getHeading();
				snapshot[3] = Navigator.pvtSource.getAccuracy();
				snapshot[4] |= 0x80000000; // make type stale
				
				return snapshot;
			}
		}

		return snapshot;
	}

	public final long getSpeed() {
		return speed;
	}
}
