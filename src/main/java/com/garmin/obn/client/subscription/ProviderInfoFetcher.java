/*
 * Fetches the service-provider IDs that apply at the device's current position and saves them in
 * the subscription manager's numbered provider slots and in preferences. It listens for position
 * updates, and on the first update with service state 0 it stores the coordinates, stops listening
 * and queues itself on the thread pool. run sends a "subInfo" query with those coordinates, and
 * the reply comes back to onSuccess or onError on this object. onSuccess checks the reply header,
 * maps each service's IDs to a slot, and writes every filled slot under "subscription.providers",
 * the key the manager's loader reads.
 */
package com.garmin.obn.client.subscription;

import com.garmin.obn.client.pvt.PvtListener;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.rms.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import com.garmin.obn.client.sys.Logger;
import unnamed.RecordCodec;
import unnamed.ResultCallback;
import unnamed.ServerRequestTask;
import unnamed.ServerRequests;
import unnamed.StreamCloser;
import unnamed.ThreadPool;
import unnamed.TransactionException;

/**
 * Attempts to fetch information about service providers for a current position.
 */
final class ProviderInfoFetcher implements ResultCallback, PvtListener, Runnable {

	/**
	 * Set by paint before run is queued, and sent as text in the query.
	 */
	private String latitude;
	private String longitude;
	/**
	 * Every failure path uses this counter, including a bad status in onSuccess. Starting at 3,
	 * the first two failures leave 2 and 1 and each queues another attempt, while the third leaves
	 * 0 and stops, so there are at most three attempts.
	 */
	private int retriesLeft = 3;

	public final void run () {
		// If feature 0 is refused, run returns without calling back, so no retry is scheduled.
		if (!SubscriptionManager.getInstance ().isAllowed (0)) {
			return;
		}

		Hashtable activityData = new Hashtable ();
		activityData.put (RecordCodec.activityTypeKey, "subInfo");
		activityData.put ("lat", latitude);
		activityData.put ("lon", longitude);

		ServerRequestTask request =
				ServerRequests.createQueryRequest (activityData, this);
		// The request runs on the thread that called run, which is a pool thread when paint or
		// onError queued this object.
		request.run ();
	}

	public final void onError (Throwable error) {
		Logger.getInstance ().error ("Failed to get subscription info: " +
				error.toString ());

		if (--retriesLeft > 0) {
			// schedule the request for another time
			ThreadPool.getInstance ().execute (this);
		}
	}

	public final void onSuccess (Object results) {
		Vector records = (Vector) results;
		// The first record is the reply header, and its activityStatus must parse to 0.
		Hashtable header = (Hashtable) records.firstElement ();

		try {
			// A missing status makes parseInt throw NumberFormatException, which is also handled
			// as an error that uses up a retry.
			int status = Integer.parseInt ((String) header.get ("activityStatus"));
			if (status != 0) {
				onError (new TransactionException (20));
				return;
			}
		}
		catch (NumberFormatException e) {
			onError (e);
			return;
		}

		// Once the header is removed, n counts only the service records.
		records.removeElementAt (0);
		int n = records.size ();

		SubscriptionManager manager = SubscriptionManager.getInstance ();

		for (int i = 0; i < n; ++i) {
			Hashtable record = (Hashtable) records.elementAt (i);

			String serviceName = (String) record.get ("serviceName");
			if (serviceName == null || serviceName.length () == 0) {
				// skip records without a service name
				continue;
			}

			Vector idList = (Vector) record.get ("vendor");
			int numberOfIds = idList.size ();
			if (numberOfIds == 0) {
				continue;
			}

			// get all the provider IDs in this service category
			Object value;
			// A single usable ID is stored as a String, and several IDs are stored as a Vector. An
			// ID that is null, empty or "$N/A$" is dropped.
			if (numberOfIds == 1) {
				String id = (String) ((Hashtable) idList.firstElement ()).get ("id");
				if (id != null && id.length () > 0 && !"$N/A$".equals (id)) {
					value = id;
				}
				else {
					// If the only ID is unusable, the slot is left as it was.
					continue;
				}
			}
			else {
				Vector list = new Vector (numberOfIds);
				for (int j = 0; j < numberOfIds; ++j) {
					String id =
							(String) ((Hashtable) idList.elementAt (j)).get ("id");
					if (id == null || id.length () <= 0 || "$N/A$".equals (id)) {
						continue;
					}
					list.addElement (id);
				}
				// For example, IDs "a", "$N/A$" and "b" give the Vector [a, b]. If every ID is
				// dropped, the slot still gets an empty Vector.
				value = list;
			}

			// put the list in the proper slot
			if ("Photo Navigation".equals (serviceName)) {
				// Services map to slots 6, 2, 4, 7, 5 and 3 in the order tested here. Any other
				// service name is ignored.
				manager.setProviderSlot (6, value);
			}
			else if ("Traffic: US".equals (serviceName) ||
					"Traffic: Europe".equals (serviceName)) {
				// Both traffic regions share slot 2, so the later record in the reply overwrites
				// the earlier one.
				manager.setProviderSlot (2, value);
			}
			else if ("Fuel Prices: U.S.".equals (serviceName)) {
				manager.setProviderSlot (4, value);
			}
			else if ("Flight Status".equals (serviceName)) {
				manager.setProviderSlot (7, value);
			}
			else if ("Local Search".equals (serviceName)) {
				manager.setProviderSlot (5, value);
			}
			else if ("Weather".equals (serviceName)) {
				manager.setProviderSlot (3, value);
			}
		}

		// The save covers every filled slot, including slots this reply did not change.
		saveProviders (manager);
	}

	private static void saveProviders (SubscriptionManager manager) {
		int[] activeSlots = manager.getActiveSlots ();

		// The layout is the slot count, then for each slot its index, its ID count and that many
		// UTF strings. The loader reads a count of 1 back as a single String.
		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		DataOutputStream dos = new DataOutputStream (baos);
		try {
			int size = activeSlots.length;
			dos.writeInt (size);
			for (int i = 0; i < size; ++i) {
				dos.writeInt (activeSlots[i]);
				Object value = manager.getProviderSlot (activeSlots[i]);
				if (value instanceof Vector) {
					Vector v = (Vector) value;
					int cnt = v.size ();
					dos.writeInt (cnt);
					for (int j = 0; j < cnt; ++j) {
						dos.writeUTF ((String) v.elementAt (j));
					}
				}
				else {
					dos.writeInt (1);
					dos.writeUTF ((String) value);
				}
			}
		}
		catch (IOException e) {
			Logger.getInstance ().error ("Failed to write third-party providers: " +
					e.toString ());
			// After a write failure the stored bytes are left unchanged, and the finally block
			// still closes the stream.
			return;
		}
		finally {
			StreamCloser.closeQuietly (dos);
		}

		// This replaces the whole stored record.
		Preferences.writeBytes ("subscription.providers",
				baos.toByteArray ());
	}

	public final void paint (PvtService sender) {
		// Removing the listener before queuing means later updates cannot start another fetch.
		if (sender.getState () == 0) {
			// stop listening and fetch the provider info for this position
			sender.removeListener (this);
			latitude = String.valueOf (sender.getLatitude ());
			longitude = String.valueOf (sender.getLongitude ());
			ThreadPool.getInstance ().execute (this);
		}
	}

	public final void onStateChanged (int newState) {
		// no-op
	}

}
