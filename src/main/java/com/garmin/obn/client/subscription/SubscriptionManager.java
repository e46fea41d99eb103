package com.garmin.obn.client.subscription;

import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.device.ResponseException;
import com.garmin.obn.client.device.StatusException;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.rms.Preferences;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import unnamed.CodedException;
import com.garmin.obn.client.sys.Logger;
import unnamed.ResourceUtil;
import unnamed.ServerRequests;
import unnamed.StreamCloser;

/**
 * Abstract base class for managers of subscription services.
 */
public abstract class SubscriptionManager {

	/**
	 * Assigned once by the static initializer, after the manager is registered for server requests
	 * and the position listener is added.
	 */
	private static final SubscriptionManager instance;

	/**
	 * A slot holds null, one provider ID as a String, or a Vector of IDs, and both forms are
	 * checked. providerId must not be null. Slots outside 0 to 11 count as not subscribed.
	 */
	public static boolean isSubscribedTo (int featureId, final String providerId) {
		Object p = getInstance ().getProviderSlot (featureId);

		if (p == null) {
			return false;
		}
		if (p instanceof Vector) {
			Vector v = (Vector) p;
			for (int i = 0, cnt = v.size (); i < cnt; ++i) {
				if (providerId.equals (v.elementAt (i))) {
					return true;
				}
			}
			return false;
		}

		return providerId.equals (p);
	}

	static {
		// load the configured implementation and register it for server requests
		SubscriptionManager manager =
				(SubscriptionManager) ResourceUtil.loadInstance ("com.garmin.obn.client.subscription.SubscriptionManager");
		ServerRequests.setSubscriptionManager (manager);

		PvtService.getInstance ().addListener (new ProviderInfoFetcher ());
		instance = manager;
	}

	private final String fallbackName = null;

	/**
	 * Indexed by feature ID. getProviderSlot returns null outside 0 to 11.
	 */
	private final Object[] providerSlots = new Object[12];

	/**
	 * This is static, so every instance shares it. It guards subscriptionData, loading, loadError
	 * and expiryTime.
	 */
	private static final byte[] lock = {};
	private String subscriptionData;
	/**
	 * Starts true so that callers arriving before the first response wait instead of seeing no
	 * data.
	 */
	private boolean loading = true;
	private Throwable loadError;
	private long expiryTime;

	protected SubscriptionManager () {
		// no-op
	}

	public static synchronized SubscriptionManager getInstance () {
		return instance;
	}

	public abstract void releaseSession ();

	public abstract int getState ();

	/**
	 * subscriptionType is not used here. This waits for one load result, then allows any feature
	 * when data exists. An interrupt ends the wait early.
	 */
	public boolean isAllowed (int subscriptionType) {
		synchronized (lock) {
			// synchronously wait for data if necessary
			if (loading) {
				try {
					lock.wait ();
				}
				catch (InterruptedException e) {
					// do nothing
				}
			}
			return (subscriptionData != null);
		}
	}

	public void showRestrictedActivity () {
		PagedListPanel panel = new PagedListPanel (
				Resources.translate ("TXT_SUB_RESTRICTED_ACTIVITY"),
				10, null, true);
		PageManager.pushPage (panel);
	}

	/**
	 * Authenticates first, then restores the slots saved by ProviderInfoFetcher: an int count,
	 * then for each slot its index, an ID count and that many UTF strings. A count of 1 is
	 * restored as a String, any other count as a Vector.
	 */
	final void loadThirdPartyProviders () {
		authenticate ();

		byte[] data = Preferences.readBytes ("subscription.providers");
		if (data == null) {
			Logger.getInstance ().info ("No third-party provider info available.");
			return;
		}

		ByteArrayInputStream baos = new ByteArrayInputStream (data);
		DataInputStream dis = new DataInputStream (baos);
		try {
			int n = dis.readInt ();
			for (int i = 0; i < n; ++i) {
				int slot = dis.readInt ();
				int cnt = dis.readInt ();
				Object value;
				if (cnt == 1) {
					value = dis.readUTF ();
				}
				else {
					Vector v = new Vector (cnt);
					for (int j = 0; j < cnt; ++j) {
						v.addElement (dis.readUTF ());
					}
					value = v;
				}
				setProviderSlot (slot, value);
			}
		}
		catch (IOException e) {
			Logger.getInstance ().error ("Failed to load third-party provider info: " +
					e.toString ());
		}
		finally {
			StreamCloser.closeQuietly (dis);
		}

	}

	protected abstract void authenticate ();

	public final Object getProviderSlot (int slot) {
		return ((slot < 0 || slot >= providerSlots.length)) ? null : providerSlots[slot];
	}

	/**
	 * Gets an array of integers representing the indices of the list of slots
	 * that have values.
	 */
	public final int[] getActiveSlots () {
		Vector activeIndices = new Vector ();
		for (int i = 0; i < providerSlots.length; ++i) {
			if (providerSlots[i] != null) {
				activeIndices.addElement (new Integer (i));
			}
		}
		int n = activeIndices.size ();
		int[] slots = new int[n];
		for (int i = 0; i < n; ++i) {
			slots[i] = ((Integer) activeIndices.elementAt (i)).intValue ();
		}
		return slots;
	}

	/**
	 * slot must be 0 to 11, because unlike getProviderSlot no range check is made.
	 */
	final void setProviderSlot (int slot, Object value) {
		providerSlots[slot] = value;
	}

	/**
	 * Blocks until the subscription data has been loaded.
	 * 
	 * @return the subscription data for this manager
	 * @throws IOException if the subscription data cannot be loaded
	 */
	public final String getTransactionKey () {
		try {
			synchronized (lock) {
				if (subscriptionData == null) {
					reload ();
				}

				// block until the load completes
				if (loading) {
					try {
						lock.wait ();
					}
					catch (InterruptedException e) {
						e.printStackTrace ();
					}
					if (subscriptionData == null) {
						if (loadError instanceof IOException) {
							throw (IOException) loadError;
						}
						if (loadError instanceof ResponseException) {
							throw (ResponseException) loadError;
						}
						if (loadError instanceof CodedException) {
							throw (CodedException) loadError;
						}
						throw new StatusException (5);
					}
				}

				// Expired data is still returned after a new request is started.
				if (System.currentTimeMillis () >= expiryTime) {
					getInstance ().requestSubscriptionInfo ();
				}

			}
			return subscriptionData;
		}
		catch (Throwable t) {
			// Rethrows the checked exception without a throws clause, so callers can receive an
			// undeclared IOException.
			throw sneakyThrow (t);
		}
	}

	protected final void setSubscriptionData (String data) {
		int timeout = -1;

		if (data != null && !data.equals (null)) {
			// drop everything from the first underscore
			int sep = data.indexOf ('_');
			if (sep > 0) {
				data = data.substring (0, sep);
			}

			int pos = 0;
			// data is a sequence of hex byte pairs; skip the pairs whose MSB is set
			while (pos < data.length ()) {
				int pairValue = Integer.parseInt (data.substring (pos, pos + 2), 16);
				pos += 2;
				if ((pairValue & 0x80) == 0) {
					break;
				}
			}

			// the following pair scales the refresh timeout
			int n = Integer.parseInt (data.substring (pos, pos + 2), 16);
			// For example, with the pairs 81 05 03, 81 has bit 7 set and is skipped, 05 ends the
			// loop, and n = 3 gives 10,260,000 ms.
			if (n > 0) {
				// 57 minutes per unit
				timeout = n * 3420000;
			}
			else {
				// otherwise, the timeout is 60 seconds
				timeout = 60000;
			}
		}

		synchronized (lock) {
			if (timeout != -1) {
				expiryTime = System.currentTimeMillis () + timeout;
			}
			// Only the part before the first underscore is stored.
			subscriptionData = data;
			// Clearing loading and then calling notifyAll releases the threads blocked in
			// isAllowed and getTransactionKey.
			loading = false;
			lock.notifyAll ();
		}
	}

	public final void reload () {
		synchronized (lock) {
			if (!loading) {
				loading = true;
				requestSubscriptionInfo ();
			}
		}
	}

	protected final void setLoadError (Throwable error) {
		synchronized (lock) {
			this.loadError = error;
			loading = false;
			lock.notifyAll ();
		}
	}

	protected abstract void requestSubscriptionInfo ();

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
		throw (T) thrown;
	}

}
