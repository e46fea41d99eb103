package com.garmin.obn.client.nav;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.RecordCodec;
import unnamed.ResultCallback;

/**
 * Asynchronous handler that schedules the next traffic probe from the server's response.
 */
public final class UpdateCheckHandler implements ResultCallback {
	
	private static int updateMarginSeconds = 100;//give the user 100 more seconds than the server said before we check in.

	/**
	 * Parses the traffic status response and sets the countdown to the next traffic probe.
	 */
	public final void onSuccess(Object value) {
		try{
			Vector responses = (Vector)value;
			// The first element is the query status; removing it changes the caller's vector and
			// makes the traffic status element 0.
			Hashtable queryStatus = (Hashtable)responses.elementAt(0);
			responses.removeElementAt(0);
			String resultListMode = (String)queryStatus.get(RecordCodec.queryStatusKey);
			// A null or different mode, a non-zero status or a non-positive next update all end in
			// onError.
			if (!resultListMode.equalsIgnoreCase(RecordCodec.resultsFollowKey)){
				throw new Exception();
			}
			Hashtable trafficStatus = (Hashtable)responses.elementAt(0);
			String sStatus = (String)trafficStatus.get("status");
			int status = Integer.parseInt(sStatus);
			if (status!=0){
				throw new Exception();
			}
			String nextUpdateTime = (String)trafficStatus.get("nextupdate");
			int sNextUpdate = Integer.parseInt(nextUpdateTime);
			if (sNextUpdate <= 0){
				throw new Exception();
			}
			// A server value of 300 gives a countdown of 400 seconds.
			int nextUpdate = sNextUpdate + updateMarginSeconds;
			Nav.setTrafficProbeCountdown(nextUpdate);
		} catch (Exception e){
			this.onError(e);
		} finally {
			// Probes are re-enabled on both paths; on failure onError has already set the
			// 420-second countdown.
			Nav.trafficProbeEnabled = true;
		}
	}
	
	/**
	 * Error handler that will enable traffic probes after 7 minutes
	 */
	public final void onError(Throwable e) {
		// 420 seconds is the 7 minutes stated above.
		Nav.setTrafficProbeCountdown(420);
		Nav.trafficProbeEnabled = true;
	}
}
