/*
 * Mutable holder for three int values, x, y and z. Each starts at zero and is read and written
 * through its own getter and setter.
 */
package com.garmin.obn.client.menu;

public final class IntTriple {
    private int x = 0;
    private int y = 0;
    private int z = 0;

    public final int getX() {
        return this.x;
    }

    public final void setX(int val) {
        this.x = val;
    }

    public final int getY() {
        return this.y;
    }

    public final void setY(int val) {
        this.y = val;
    }

    public final int getZ() {
        return this.z;
    }

    public final void setZ(int val) {
        this.z = val;
    }
}
