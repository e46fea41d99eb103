/*
 * Holds one cached map result with its fallback, kind, priority and creation time, and keeps its
 * serialized bytes as a record in the shared cache store. An entry stops covering any region once
 * it is more than a day old. Creation times are kept distinct per cache store. Static accessors
 * expose the fields to the rest of the package.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

final class TimedCacheEntry {

	private int recordId;

	private MapData content;
	private MapData fallback;
	private long timestamp;
	private int size;
	private int kind;

	/**
	 * Maximum age of an entry, in seconds.
	 */
	final static long MAX_AGE_SECONDS = 24 * 60 * 60;

	private int retries;
	private boolean stored;

	/**
	 * Determine the priority order
	 */
	private int priority;

	private static final int MAX_RETRIES = 8;

	public TimedCacheEntry(
			CacheStore cacheStore,
			MapData content,
			int kind,
			int priority,
			MapData fallback
	) {
		this.content = content;
		this.kind = kind;
		this.retries = MAX_RETRIES;
		this.fallback = fallback;

		// Priorities 1 to 4 are kept; any other value, e.g. 0 or 7, becomes 1.
		switch (priority) {
		case 1:
		case 2:
		case 3:
		case 4:
			this.priority = priority;
			break;
		default:
			this.priority = 1;
			break;
		}
		// If the clock still reads the store's last stamp, sleeps 2 ms so this entry's timestamp
		// differs from the previous one; the new stamp then becomes the store's last.
		if (System.currentTimeMillis() == CacheStore.getLastTimestamp(cacheStore)) {
			// to ensure unique timing
			try {
				Thread.sleep(2);
			} catch (final InterruptedException e) {
			}
		}
		timestamp = System.currentTimeMillis();
		CacheStore.setLastTimestamp(cacheStore, timestamp);
	}

	public boolean coversRegion(Bounds requestedRegion) {

		boolean rc = true;

		// More than 86,400,000 ms since creation means the entry covers nothing.
		if ((System.currentTimeMillis() - timestamp) > (MAX_AGE_SECONDS * 1000)) {
			return false;
		}

		// 0:left,1:top,2:right,3:bottom
		final int[] contentRegion = content.getBounds();

		// Summed as long so two large coordinates cannot overflow int before halving, e.g. left
		// 100 and right 300 give 200. The centre must lie strictly inside the content bounds.
		final int centerLon = (int) (
			((long) requestedRegion.getLeft() + requestedRegion.getRight()) >> 1);
		final int centerLat = (int) (
			((long) requestedRegion.getBottom() + requestedRegion.getTop()) >> 1);

		rc = !(centerLon <= contentRegion[0]
				|| centerLat <= contentRegion[1]
				|| centerLon >= contentRegion[2]
				|| centerLat >= contentRegion[3]);

		if (!rc) {
			return false;
		}

		// Each of the four corners must then lie within the content bounds, edges included.
		final int left = requestedRegion.getLeft();
		final int top = requestedRegion.getTop();
		final int right = requestedRegion.getRight();
		final int bottom = requestedRegion.getBottom();

		rc = (left >= contentRegion[0] && top >= contentRegion[1]
				&& left <= contentRegion[2] && top <= contentRegion[3]);

		if (!rc) {
			return false;
		}

		rc = (left >= contentRegion[0] && bottom >= contentRegion[1]
				&& left <= contentRegion[2] && bottom <= contentRegion[3]);

		if (!rc) {
			return false;
		}

		rc = (right >= contentRegion[0] && top >= contentRegion[1]
				&& right <= contentRegion[2] && top <= contentRegion[3]);

		if (!rc) {
			return false;
		}

		rc = (right >= contentRegion[0] && bottom >= contentRegion[1]
				&& right <= contentRegion[2] && bottom <= contentRegion[3]);

		return rc;
	}

	public void decrementRetries() {
		// Never goes below zero.
		if (retries > 0) {
			--retries;
		}
	}

	public void resetRetries() {
		retries = MAX_RETRIES;
	}

	public void store(byte[] contentBytes) {

		// Writes only once. A failed write leaves stored false, so a later call tries again.
		if (stored) {
			return;
		}

		try {
			recordId = CacheStore.getStorage().addRecord(contentBytes, 0, contentBytes.length);
			stored = true;

		} catch (RecordStoreException e) {

			e.printStackTrace();
		}

		return;
	}

	public byte[] load() {

		// Returns null when nothing was stored or the read fails.
		if (!stored) {
			return null;
		}

		byte[] contentBytes = null;
		try {
			contentBytes = CacheStore.getStorage().getRecord(recordId);
		} catch (RecordStoreException e) {

			e.printStackTrace();
		}

		return contentBytes;
	}

	public void delete() {

		if (!stored) {
			return;
		}

		// If the delete fails, stored stays true and the record id is kept.
		try {
			CacheStore.getStorage().deleteRecord(recordId);
			stored = false;

		} catch (RecordStoreException e) {

			e.printStackTrace();
		}
	}

	public boolean isStored() {
		return stored;
	}

	static int getPriority(TimedCacheEntry entry) {
		return entry.priority;
	}

	static int getRetries(TimedCacheEntry entry) {
		return entry.retries;
	}

	static long getTimestamp(TimedCacheEntry entry) {
		return entry.timestamp;
	}

	/**
	 * Returns the size it stores, so callers can use the value inline.
	 */
	static int setSize(TimedCacheEntry entry, int size) {
		entry.size = size;
		return size;
	}

	static MapData getContent(TimedCacheEntry entry) {
		return entry.content;
	}

	static MapData getFallback(TimedCacheEntry entry) {
		return entry.fallback;
	}

	static int getKind(TimedCacheEntry entry) {
		return entry.kind;
	}

	static int getSize(TimedCacheEntry entry) {
		return entry.size;
	}

}
