package com.garmin.obn.client.mpm.threed;

import unnamed.Fixed16Math;

/**
 * Builds a row-major perspective projection in 16.16; setViewport must run before multiplyInto.
 */
public final class ViewportMatrix {
    private Matrix4x4 matrix;

    // the first argument is ignored; the half field of view is fixed at 5461 (1/12 turn)
    public final void setViewport(int fieldOfView, int aspect, int near, int far) {
        long tan = ((long)Fixed16Math.sin(5461) << 32) / Fixed16Math.cos(5461) >> 16;
        long aspectTan = aspect * tan >> 16;
        long delta = 0L;
        if (near < far) {
            delta = far - near;
        } else if (near > far) {
            delta = near - far;
        }

        // 2^48 / v >> 16 gives the 16.16 reciprocal of v. For example, tan = 37837 (about 0.577)
        // gives about 1.732.
        long scaleX = 281474976710656L / aspectTan >> 16;
        long scaleY = 281474976710656L / tan >> 16;
        // Shifts to 16.16 before dividing, so the fraction is kept. For example, near 100 and
        // far 3000 give about -1.069, that is -70055.
        long wx = (-((long) near + far) << 16) / delta;
        long wy = ((long) near * -2 * far << 16) / delta;
        int[] e = new int[]{(int)scaleX, 0, 0, 0, 0, (int)scaleY, 0, 0, 0, 0, (int)wx, (int)wy, 0, 0, -65536, 0};
        this.matrix = new Matrix4x4();
        this.matrix.setElements(e);
    }

    /**
     * Overwrites dstM with this projection rather than multiplying into it.
     */
    public final void multiplyInto(Matrix4x4 dstM) {
        dstM.setElements(this.matrix.elements);
    }
}
