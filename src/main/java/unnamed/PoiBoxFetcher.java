/*
 * Caches place lists fetched around the map view and feeds the places inside the view into the
 * view's item list. onViewChanged decides whether a new fetch is wanted. onItemsUpdated copies
 * matching cached places and queues a background run on the ThreadPool with the latest bounds. run
 * searches a square box around the view center, puts the result at the front of poiList, evicts
 * older lists and asks the NavMapController to refresh. The poiList lock guards the cache, and
 * this object's lock guards the handoff of pending bounds.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;

import java.util.Hashtable;
import java.util.Vector;

public final class PoiBoxFetcher implements Runnable, ItemListener {

	/**
	 * This is the limit passed to every search; the same value appears as a literal for the
	 * half-width of the query box and for the largest view accepted.
	 */
	private static final int MUTE_AREA = 25000000;

	private long lastCheckTime;

	private boolean needsRefresh = false;

	/**
	 * Integer.MIN_VALUE means no center has been seen yet, which forces a refresh on the first
	 * view change.
	 */
	private int[] lastCenter;

	private NavMapController listener;

	private boolean fetching = false;

	private int[] pendingBounds;

	private ObjectMap poiList;

	public PoiBoxFetcher(NavMapController listener) {
		this.listener = listener;
		poiList = new ObjectMap();
		lastCenter = new int[2];
		lastCenter[0] = Integer.MIN_VALUE;
		lastCenter[1] = Integer.MIN_VALUE;
		lastCheckTime = System.currentTimeMillis();
	}

	private void evictStale() {
		synchronized (poiList) {
			PagedListView cl = (PagedListView) poiList.defaultValue;
			int sz = 0;
			while (cl != null) {
				PagedListView next = (PagedListView) cl.next;
				// The lists are walked front to back, with sz counting the entries of the lists
				// already passed; once 1024 entries are kept, each later list is removed. Sizes
				// 600, 500 and 10 keep the first two (sz reaches 1100) and remove the third, so
				// the list that crosses the limit survives.
				if (sz >= 1024) {
					((ListNode) cl).remove();
				}
				sz += PagedListView.getIndex(cl);
				cl = next;
			}
		}
	}

	public final void onItemsChanged(Vector v) {
	}

	public final void onViewChanged(int xMin, int zMin, int xMax, int zMax,
			long viewDuration) {
		long elapsed = viewDuration - lastCheckTime;
		int[] newValues = { xMin, zMin, xMax, zMax };
		// Halving each edge before adding keeps the center from overflowing int; 2,000,000,000 and
		// 2,100,000,000 give 2,050,000,000, while their plain sum would overflow.
		int newCenterX = (newValues[0] >> 1) + (newValues[2] >> 1);
		int newCenterZ = (newValues[1] >> 1) + (newValues[3] >> 1);
		// A refresh is wanted on the first call, when 300,000 or more has passed since
		// lastCheckTime, or when the center has moved 1,000,000 or more on either axis. The long
		// casts keep the differences from overflowing.
		if (lastCenter[0] == Integer.MIN_VALUE || lastCenter[1] == Integer.MIN_VALUE
				|| elapsed >= 300000
				|| Math.abs((long) newCenterX - lastCenter[0]) >= 1000000
				|| Math.abs((long) newCenterZ - lastCenter[1]) >= 1000000) {
			lastCenter[0] = newCenterX;
			lastCenter[1] = newCenterZ;
			// On a timeout, every cached list is dropped and the clock restarts from the current
			// time, so old places are fetched again.
			if (elapsed >= 300000) {
				lastCheckTime = System.currentTimeMillis();
				synchronized (poiList) {
					PagedListView cl = (PagedListView) poiList.defaultValue;
					while (cl != null) {
						PagedListView next = (PagedListView) ((PagedListView) cl).next;
						((PagedListView) cl).remove();
						cl = next;
					}
				}
			}
			needsRefresh = true;
		} else {
			// A small move within the timeout clears the flag, so onItemsUpdated queues no fetch.
			needsRefresh = false;
		}
	}

	public final void onItemsUpdated(Vector v, int xMin, int zMin, int xMax,
			int zMax, int numItems) {
		// A view wider or taller than 25,000,000, or one with more than 6 items, gets no cached
		// places and triggers no fetch.
		if ((long) xMax - (long) xMin > 25000000) {
			return;
		}
		if ((long) zMax - (long) zMin > 25000000) {
			return;
		}
		if (numItems > 6) {
			return;
		}
		synchronized (poiList) {
			PagedListView cl = (PagedListView) poiList.defaultValue;
			while (cl != null) {
				Vector entries = PagedListView.getEntries(cl);
				PagedListView next = (PagedListView) ((PagedListView) cl).next;
				((PagedListView) cl).moveToFront();
				int size = entries.size();
				for (int i = 0; i < size; i++) {
					MapPoi p = MapPoi.fromRecord((Place) entries.elementAt(i),
							null);
					int[] arr = p.getPosition();
					// Only places inside the view bounds, edges included, are added.
					if (arr[0] >= xMin && arr[0] <= xMax && arr[1] >= zMin
							&& arr[1] <= zMax) {
						v.addElement(p);
					}
				}
				cl = next;
			}
		}
		if (needsRefresh) {
			synchronized (this) {
				// Only the latest bounds are kept. If a run is already active, its finally block
				// picks them up and resubmits, so one run at a time is queued.
				pendingBounds = new int[] { xMin, zMin, xMax, zMax };
				if (!fetching) {
					fetching = true;
					ThreadPool.getInstance().execute(this);
				}
			}
		}
	}

	private boolean isCovered(int[] bounds) {
		synchronized (poiList) {
			for (PagedListView cl = (PagedListView) poiList.defaultValue; cl != null; cl = (PagedListView) cl.next) {
				if (PagedListView.getPage(cl).getLeft() <= bounds[0]
						&& PagedListView.getPage(cl).getRight() >= bounds[2]
						&& PagedListView.getPage(cl).getTop() <= bounds[1]
						&& PagedListView.getPage(cl).getBottom() >= bounds[3]) {
					return true;
				}
			}

			return false;
		}
	}

	public final void run() {
		try {
			int[] pendingBox;
			synchronized (this) {
				pendingBox = pendingBounds;
				pendingBounds = null;
			}
			if (pendingBox == null) {
				return;
			}
			int midX = (pendingBox[0] >> 1) + (pendingBox[2] >> 1);
			int midY = (pendingBox[1] >> 1) + (pendingBox[3] >> 1);
			int centerX = midX;
			int centerY = midY;
			// The guards equal Integer.MIN_VALUE + 25,000,000 and Integer.MAX_VALUE - 25,000,000,
			// so box edges near the int limits clamp to those limits instead of overflowing.
			int x1 = centerX > -2122483648 ? centerX - 25000000
					: Integer.MIN_VALUE;
			int x2 = centerY > -2122483648 ? centerY - 25000000
					: Integer.MIN_VALUE;
			int x3 = centerX < 2122483647 ? centerX + 25000000
					: Integer.MAX_VALUE;
			int x4 = centerY < 2122483647 ? centerY + 25000000
					: Integer.MAX_VALUE;
			int[] queryBounds = { x1, x2, x3, x4 };
			// No request is made when an already cached list's page fully contains the box.
			if (isCovered(queryBounds)) {
				fetching = false;
				return;
			}
			BlockingResult dl = new BlockingResult();
			Loadable job = ServerRequests.searchWithLimit(dl,
					Integer.toString(midX), Integer.toString(midY),
					MUTE_AREA);

			Vector poiData = (Vector) dl.await(job);
			// The first element of the result is removed, and the remaining elements are read as
			// Hashtables of place settings.
			poiData.removeElementAt(0);
			PagedListView newList;
			PagedListView.setEntries(
					newList = new PagedListView(this, poiList), new Vector());
			for (int i = 0; i < poiData.size(); i++) {
				Hashtable settings = (Hashtable) poiData.elementAt(i);
				// Each record is tagged with the TRAFFIC source and takes its name from the
				// location-name key before it becomes a Place.
				settings.put("locationSource", Place.TRAFFIC);
				settings.put("name", settings.get(RecordCodec.locationNameKey));
				Place place = new Place(settings);
				place.setSupplementalProps(settings);
				PagedListView.getEntries(newList).addElement(place);
			}

			PagedListView
					.setPage(
							newList,
							new SimpleRect(queryBounds[0], queryBounds[1],
									queryBounds[2], queryBounds[3]));
			// The index is set to the entry count, and evictStale sums these counts to cap the
			// cache.
			PagedListView.setIndex(newList,
					PagedListView.getEntries(newList).size());
			synchronized (poiList) {
				newList.moveToFront();
				evictStale();
			}
			listener.refresh();
		} catch (Throwable t) {
			try {
				// A failure waits five seconds before it is logged, which also delays the
				// resubmission in the finally block.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
			t.printStackTrace();
			Logger.getInstance().info(
					"Unable to fetch POI box: " + t);
			return;
		} finally {
			synchronized (this) {
				// This also runs after the early returns. If new bounds arrived during this run,
				// the runner is resubmitted; otherwise fetching ends.
				fetching = pendingBounds != null;
				if (fetching) {
					ThreadPool.getInstance().execute(this);
				}
			}
		}
	}

}
