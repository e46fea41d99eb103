package com.garmin.obn.client.mpm.threed;

import com.garmin.obn.client.sys.ManagedModule;

/**
 * This is the expected entry point for MPM3D.
 *
 */
public abstract class MpmThreedModule implements ManagedModule {
	/*
	 * Anything that extends this *must* be uniquely defined and must be the one and only 
	 * definition (one per project)
	 */
	
	private static MpmThreedModule instance;
	
	/**
	 * Creates a model through the registered module instance.
	 */
	protected static MapRenderer getModel() {
		// Uses whichever module last ran init. Until one has, instance is null and this
		// throws.
		return instance.createModel();
	}
	
	public void init() {
		// Registers this module; a later call replaces any earlier one.
		instance = this;
	}

	public final void pause() {}
	public final void resume() {}
	public final void stop() {}
	
	protected abstract MapRenderer createModel();
}
