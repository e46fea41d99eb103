/*
 * Declares the two calls a paged list source answers: a total count and a Vector of items for a
 * position.
 */
package com.garmin.obn.client.menu;

import java.util.Vector;

public interface PagedListModel
{
	public abstract int getCount();
	
	public abstract Vector getItems(int pos);
}
