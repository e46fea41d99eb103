package com.garmin.obn.client.nav;

import unnamed.PoolTask;
import unnamed.ResultCallback;
import unnamed.ServerRequests;
import unnamed.ThreadPool;

/**
 * Pool task that will update the server side nav state indepedant of the main tracking < - > guidance loop.
 */
public final class AsyncNavUpdater extends PoolTask {
	
	private ResultCallback callback;
	public AsyncNavUpdater(ResultCallback callback){
		super(1, false);
		this.callback = callback;
	}
	/**
	 * Only the latest request is kept; a submit before the previous one was sent replaces it, and
	 * the replaced one is never sent.
	 */
	private RouteLabeled pendingRequest;
	public final void run(){
		//take a ptr to the pending request, reset the "pending" and send the request.
		RouteLabeled req;
		// Taking and clearing under the lock means a submit during the send lands in a fresh slot
		// and is picked up below.
		synchronized(this){
			req = pendingRequest;
			pendingRequest = null;
		}
		if (req==null){
			return;
		}
		try{
			ServerRequests.sendRequest(req, req.getLabel(), false);
		}catch(Exception e){
			callback.onError(e);
		}
		//now that we're done, if a new request is pending, re-post
		synchronized(this){
			// A run posted by submit that finds nothing pending returns early, so an extra execute
			// only costs an empty run.
			if (pendingRequest != null){
				ThreadPool.getInstance().execute(this);
			}
		}
	}
	public final void submit(RouteLabeled req){
		//set the pending request and post the task.
		synchronized(this){
			pendingRequest = req;
			ThreadPool.getInstance().execute(this);
		}
	}
}
