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
	 * @see com.garmin.obn.client.mpm.threed.MpmThreedModule#init()
	 */
	public final void init() {
		ThreeDMpmState.initialize();
		// initialize has already run by the time getModel can first reach this module.
		super.init();
	}
}
