package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.MidpGfx;

/**
 * Drawable element that also reports its height; implementers define what draw returns.
 */
public interface Renderable {

    public abstract int draw(MidpGfx g, int x, int y);

    public abstract int getHeight();

}
