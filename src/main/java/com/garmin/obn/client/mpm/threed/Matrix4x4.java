/*
 * Holds a 4x4 transform as sixteen row-major ints in 16.16 fixed point, where 65536 is 1.0.
 * rotate, translate and multiply each post-multiply the current matrix by another matrix through
 * multiplyBy. The last call made therefore applies first to a column vector: translate then rotate
 * gives T*R, which rotates a point before moving it. copyTo and setElements move the sixteen
 * values in and out.
 */
package com.garmin.obn.client.mpm.threed;

import unnamed.Fixed16Math;

public final class Matrix4x4 {
    int[] elements;

    public Matrix4x4() {
        this.setIdentity();
    }

    /**
     * Fills a freshly allocated array, so later changes to either matrix leave the other
     * untouched.
     */
    public Matrix4x4(final Matrix4x4 matrix4x4) {
        this.elements = new int[16];
        matrix4x4.copyTo(this.elements);
    }

    public final void setIdentity() {
        this.elements = new int[] { 65536, 0, 0, 0, 0, 65536, 0, 0, 0, 0, 65536, 0, 0, 0, 0, 65536 };
    }

    public final void copyTo(final int[] array) {
        System.arraycopy(this.elements, 0, array, 0, 16);
    }

    /**
     * Builds the axis-angle rotation matrix with c = cos and s = sin: diagonal entries are
     * axis*axis*(1-c)+c and off-diagonal ones are pairs such as x*y*(1-c) minus or plus z*s. The
     * result is a pure rotation only when the axis has unit length in 16.16. For cos 0, sin 65536
     * and axis (0,0,65536), the rows come out as (0,-1,0), (1,0,0) and (0,0,1).
     */
    public final void rotate(final int angle, final int axisX, final int axisY, final int axisZ) {
        final int cos = Fixed16Math.cos(angle);
        final int sin = Fixed16Math.sin(angle);
        final int xC = Fixed16Math.multiply(axisX, 65536 - cos);
        final int yC = Fixed16Math.multiply(axisY, 65536 - cos);
        final int zC = Fixed16Math.multiply(axisZ, 65536 - cos);
        final int xS = Fixed16Math.multiply(axisX, sin);
        final int yS = Fixed16Math.multiply(axisY, sin);
        final int zS = Fixed16Math.multiply(axisZ, sin);
        this.multiplyBy(new int[] { Fixed16Math.multiply(axisX, xC) + cos, Fixed16Math.multiply(xC, axisY) - zS, Fixed16Math.multiply(xC, axisZ) + yS, 0, Fixed16Math.multiply(axisY, xC) + zS, Fixed16Math.multiply(axisY, yC) + cos, Fixed16Math.multiply(yC, axisZ) - xS, 0, Fixed16Math.multiply(xC, axisZ) - yS, Fixed16Math.multiply(yC, axisZ) + xS, Fixed16Math.multiply(axisZ, zC) + cos, 0, 0, 0, 0, 65536 });
    }

    public final void translate(final int x, final int y, final int z) {
        // The offsets go in the last column, at elements 3, 7 and 11, matching the column-vector
        // convention used by rotate.
        this.multiplyBy(new int[] { 65536, 0, 0, x, 0, 65536, 0, y, 0, 0, 65536, z, 0, 0, 0, 65536 });
    }

    public final void multiply(final Matrix4x4 matrix4x4) {
        final int[] values = new int[16];
        matrix4x4.copyTo(values);
        this.multiplyBy(values);
    }

    /**
     * Computes this = this * values. Each product is formed in long and shifted right 16 before
     * being summed, so 65536*65536 contributes 65536, that is 1.0. The current values are copied
     * first because elements is overwritten while its rows are still being read.
     */
    private void multiplyBy(final int[] values) {
        final int[] current = new int[16];
        this.copyTo(current);
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 4; ++col) {
                int sum = 0;
                for (int k = 0; k < 4; ++k) {
                    sum = (int)(sum + ((long)current[(row << 2) + k] * values[(k << 2) + col] >> 16));
                }
                this.elements[(row << 2) + col] = sum;
            }
        }
    }

    public final void setElements(final int[] values) {
        // Reads the first 16 entries of values into a new array, so the caller's array is not
        // kept.
        System.arraycopy(values, 0, this.elements = new int[16], 0, 16);
    }
}
