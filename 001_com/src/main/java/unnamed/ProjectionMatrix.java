package unnamed;

public final class ProjectionMatrix {
    private Matrix4 matrix;

    public final void configure(int halfFov, int aspectRatio, int nearPlane, int farPlane) {
        // fixed-point cotangent of a constant field-of-view angle
        long scaleY = ((long) FixedMath.cos(5461) << 32) / FixedMath.sin(5461) >> 16;
        long scaleX = (long) aspectRatio * scaleY >> 16;
        long range = 0L;

        if (nearPlane < farPlane) {
            range = farPlane - nearPlane;
        } else if (nearPlane > farPlane) {
            range = nearPlane - farPlane;
        }

        // 2^48 divided by a 16.16 value, then shifted right 16, gives its 16.16 reciprocal.
        long m0 = 281474976710656L / scaleX >> 16;
        long m5 = 281474976710656L / scaleY >> 16;
        // The shift to 16.16 runs before the division, so the fraction is kept. Equal planes leave
        // range 0 and throw ArithmeticException.
        long m10 = (-((long) nearPlane + farPlane) << 16) / range;
        long m11 = ((long) nearPlane * -2 * farPlane << 16) / range;

        int[] elements = new int[]{
            (int) m0, 0, 0, 0,
            0, (int) m5, 0, 0,
            0, 0, (int) m10, (int) m11,
            0, 0, -65536, 0
        };

        this.matrix = new Matrix4();
        this.matrix.setElements(elements);
    }

    /**
     * Throws if configure has not run, since matrix is still null.
     */
    public final void applyTo(Matrix4 target) {
        Matrix4 source;
        Matrix4 dest;

        source = this.matrix;
        dest = target;
        target.setElements(source.elements);
    }
}
