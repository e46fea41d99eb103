/*
 * Base for drawable elements with a position, a size and an optional ItemActionHandler. Subclasses
 * must implement paint, and may override the key hooks, which return 1 by default, and the focus
 * hooks, which do nothing. There are no size setters, so subclasses assign width and height
 * directly.
 */
package com.garmin.obn.client.ui;

import unnamed.Graphics;

public abstract class Widget {
    protected ItemActionHandler listener = null;
    protected int x;
    protected int y;

    protected int width;

    protected int height;

    public final void setListener(ItemActionHandler handler) {
        this.listener = handler;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setX(int i) {
        this.x = i;
    }

    public final void setY(int i) {
        this.y = i;
    }

    protected int keyPressed(int i) {
        return 1;
    }

    public int keyReleased(int i) {
        return 1;
    }

    protected abstract void paint(Graphics dg, boolean z);

    /**
     * Defaults to one row unless a subclass overrides it.
     */
    public int getPreferredRows() {
        return 1;
    }

    public void onFocus() {
    }

    public void onBlur() {
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }
}
