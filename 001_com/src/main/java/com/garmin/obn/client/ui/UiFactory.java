package com.garmin.obn.client.ui;

import java.util.Vector;

import unnamed.Bitmap;
import unnamed.SpriteWrapper;

/**
 * A factory class for creating UI components and resources.
 * The actual creation logic is handled by a concrete factory set via {@link #setInstance}.
 */
public abstract class UiFactory {

	/**
	 * Null until setInstance runs. Every static getter dereferences it, so calling one earlier
	 * throws NullPointerException.
	 */
	private static UiFactory instance;

	/**
	 * Sets the concrete factory instance.
	 */
	static void setInstance(UiFactory factory) {
		// Replaces any earlier factory; all later getters use the latest one.
		instance = factory;
	}

	/**
	 * Retrieves a component by its identifier.
	 */
	public static SpriteWrapper getComponent(int componentId) {
		return instance.createComponent(componentId);
	}

	/**
	 * Retrieves a control by its identifier.
	 */
	public static Bitmap getControl(int controlId) {
		return instance.createControl(controlId);
	}

	/**
	 * Retrieves a menu screen for the specified items.
	 */
	public static MenuScreen getMenuItem(Vector items, MessageBox callback) {
		return instance.createMenuItem(items, callback);
	}

	/**
	 * Retrieves a command by its identifier.
	 */
	public static MenuScreenCommand getCommand(boolean hasAction, int commandId) {
		return instance.createCommand(hasAction, commandId);
	}

	/**
	 * Retrieves an item renderer.
	 */
	public static ItemRenderer getNavigator() {
		return instance.createNavigator();
	}

	// Abstract methods to be implemented by a concrete factory
	protected abstract SpriteWrapper createComponent(int componentId);
	protected abstract Bitmap createControl(int controlId);
	protected abstract MenuScreen createMenuItem(Vector items, MessageBox callback);
	protected abstract MenuScreenCommand createCommand(boolean hasAction, int commandId);
	protected abstract ItemRenderer createNavigator();
}
