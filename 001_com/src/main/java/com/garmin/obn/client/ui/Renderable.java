package com.garmin.obn.client.ui;

import unnamed.Graphics2;

/**
 * Interface used to represent objects that can draw themselves
 * 
 */
public interface Renderable {
	/**
	 * Implementations draw themselves at the given x and y position and return an int.
	 */
	int render(Graphics2 g, int x, int y);
}
