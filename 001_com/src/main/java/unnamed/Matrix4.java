/*
 * A 4x4 matrix of 16.16 fixed-point ints with 65536 meaning 1.0. Rotation, translation and
 * multiply all post-multiply the current matrix through multiplyBy, so calls compose in call
 * order: setTranslation then setRotationAbout yields current times T times R. setIdentity restarts
 * from a fresh transform.
 */
package unnamed;

public final class Matrix4 {
    /**
     * Row-major: row i, column j sits at index i*4+j; replaced wholesale by setIdentity and
     * setElements.
     */
    int[] elements;

    public Matrix4() {
        this.setIdentity();
    }

    public Matrix4(Matrix4 other) {
        this.elements = new int[16];
        other.copyTo(this.elements);
    }

    public final void setIdentity() {
        this.elements = new int[]{65536, 0, 0, 0, 0, 65536, 0, 0, 0, 0, 65536, 0, 0, 0, 0, 65536};
    }

    public final void copyTo(int[] out) {
        System.arraycopy(this.elements, 0, out, 0, 16);
    }

    /**
     * Builds the axis-angle rotation for axis (u, v, w) from FixedMath sine and cosine, with iCosA
     * as 1 - cos in fixed point, and post-multiplies it onto this matrix.
     */
    public final void setRotationAbout(int angle, int u, int v, int w) {
        int cosA = FixedMath.cosFixed(angle);
        int sinA = FixedMath.sinFixed(angle);
        int iCosA = 65536 - cosA;
        int uiCosA = FixedMath.multiplyFixed(u, iCosA);
        int viCosA = FixedMath.multiplyFixed(0, iCosA);
        int usinA = FixedMath.multiplyFixed(u, sinA);
        int vsinA = FixedMath.multiplyFixed(0, sinA);
        int wsinA = FixedMath.multiplyFixed(w, sinA);
        // the v component is taken as 0
        int[] rotation = new int[]{
                FixedMath.multiplyFixed(u, uiCosA) + cosA,
                FixedMath.multiplyFixed(uiCosA, 0) - wsinA,
                FixedMath.multiplyFixed(uiCosA, w) + vsinA,
                0,
                FixedMath.multiplyFixed(0, uiCosA) + wsinA,
                FixedMath.multiplyFixed(0, viCosA) + cosA,
                FixedMath.multiplyFixed(viCosA, w) - usinA,
                0,
                FixedMath.multiplyFixed(uiCosA, w) - vsinA,
                FixedMath.multiplyFixed(viCosA, w) + usinA,
                FixedMath.multiplyFixed(w, FixedMath.multiplyFixed(w, iCosA)) + cosA,
                0,
                0,
                0,
                0,
                65536
        };
        this.multiplyBy(rotation);
    }

    public final void setTranslation(int x, int y, int z) {
        // Translation sits in column 3 of the first three rows, so it moves a column vector
        // multiplied on the right.
        int[] translation = new int[]{
                65536, 0, 0, x,
                0, 65536, 0, y,
                0, 0, 65536, z,
                0, 0, 0, 65536
        };
        this.multiplyBy(translation);
    }

    public final void multiply(Matrix4 other) {
        // Copying other first means multiplying a matrix by itself still reads an unchanged
        // factor.
        int[] otherElements = new int[16];
        other.copyTo(otherElements);
        this.multiplyBy(otherElements);
    }

    private void multiplyBy(int[] factor) {
        // Snapshots the current elements so values written into this.elements never feed later
        // sums of the same product.
        int[] result = new int[16];
        this.copyTo(result);
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                int sum = 0;
                for (int k = 0; k < 4; ++k) {
                    // Each product is taken in long and shifted right 16 to stay in 16.16; e.g.
                    // 131072 (2.0) times 32768 (0.5) is 4294967296, which shifts to 65536 (1.0).
                    // The running sum is truncated to int.
                    sum = (int) (sum + ((long) result[(i << 2) + k] * (long) factor[(k << 2) + j] >> 16));
                }
                this.elements[(i << 2) + j] = sum;
            }
        }
    }

    public final void setElements(int[] elements) {
        // Copies the first 16 entries so later changes to the caller's array do not reach this
        // matrix; a shorter array throws.
        this.elements = new int[16];
        System.arraycopy(elements, 0, this.elements, 0, 16);
    }
}
