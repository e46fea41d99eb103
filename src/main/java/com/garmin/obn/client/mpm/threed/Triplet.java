/*
 * Holds three public mutable ints, x, y and z, with no methods.
 */
package com.garmin.obn.client.mpm.threed;

final class Triplet {
    public int x;
    public int y;
    public int z;
}
