package com.garmin.obn.client.mpm.threed;

/**
 * MPM3D module that uses ThreeDMpmState as its model.
 */
public final class SimpleSimpleMpmThreedModule extends MpmThreedModule {
	public SimpleSimpleMpmThreedModule() {
	}
	
	/**
	 * @see com.garmin.obn.client.mpm.threed.MpmThreedModule#createModel()
	 */
	protected final MapRenderer createModel() {
		return new ThreeDMpmState();
	}

	/**
	 * @see com.garmin.obn.client.mpm.threed.MpmThreedModule#getHeight2()
	 */
	public final void getHeight2() {
		/*
		 * Disable all features
		 */
		ThreeDMpmState.disableAll();
		// disableAll has already run by the time getModel can first reach this module.
		super.getHeight2();
	}
}
