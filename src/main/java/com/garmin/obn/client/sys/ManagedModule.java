package com.garmin.obn.client.sys;

/**
 * Lifecycle interface for modules managed by the ModuleManager.
 */
public interface ManagedModule {

	/**
	 * Called right after the module has been created.
	 */
	void init();

	/**
	 * Called when the application is paused.
	 */
	void pause();

	/**
	 * Called when the application starts running or resumes after a pause.
	 */
	void resume();

	/**
	 * Called when the application is shut down.
	 */
	void stop();
}
