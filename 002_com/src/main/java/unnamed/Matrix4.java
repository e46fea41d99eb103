package unnamed;

/**
 * Simple 4x Matrix class for graphical work
 */
public final class Matrix4 {
	/**
	 * Sixteen 16.16 fixed point values in row-major order; 65536 is 1.0.
	 */
	int[] elements;
	
	/**
	 * Create an identity matrix
	 */
	public Matrix4() {
		setIdentity();
	}
	
	/**
	 * Create a copy of another matrix
	 * @param template Matrix to copy
	 */
	public Matrix4(Matrix4 template){
		// Copies the values, so later changes to the template do not reach this matrix.
		elements = new int[16];		
		template.copyTo(elements);		
	}
	
	/**
	 * Reset this matrix to the identity
	 */
	public final void setIdentity() {
		// A fresh array is used so an array shared through a copy is not altered.
		elements = new int[]{65536, 0, 0, 0, 0, 65536, 0, 0,
				0, 0, 65536, 0, 0, 0, 0, 65536};
	}
	
	
	/**
	 * Copy this matrix into an array
	 * @param target Array of at least 16 elements
	 */
	public final void copyTo(int[] target) {
		System.arraycopy(elements, 0, target, 0, 16);
	}
	
	
	/**
	 * Multiply by a rotation built from the angle and the x and z values; y is not used
	 */
	public final void rotateAbout(int rot, int x, int y, int z) {
		int cos = FixedPoint.cos(rot);
		int sin = FixedPoint.sin(rot);
		int l = FixedPoint.multiply(x, 65536 - cos);
		int m = FixedPoint.multiply(0, 65536 - cos);
		int o = FixedPoint.multiply(x, sin);
		int p = FixedPoint.multiply(0, sin);
		int q = FixedPoint.multiply(z, sin);

		// The y slots use 0, so the y argument has no effect.
		multiplyRaw(new int[] { FixedPoint.multiply(x, l) + cos,
				FixedPoint.multiply(l, 0) - q, FixedPoint.multiply(l, z) + p, 0,
				FixedPoint.multiply(0, l) + q, FixedPoint.multiply(0, m) + cos,
				FixedPoint.multiply(m, z) - o, 0, FixedPoint.multiply(l, z) - p,
				FixedPoint.multiply(m, z) + o, FixedPoint.multiply(z, FixedPoint.multiply(z, 65536 - cos)) + cos, 0, 0, 0, 0,
				65536 });
	}
	
	/**
	 * Translate this matrix by the given amount
	 * @param x Amount
	 * @param y Amount
	 * @param z Amount
	 */
	public final void translate(int x, int y, int z){
		// The translation sits in the last column and is applied as this times T.
		multiplyRaw(new int[] {65536, 0,0, x , 
									0, 65536, 0, y,
									0, 0, 65536, z,
									0, 0, 0, 65536
									});
	}
	
	/**
	 * Multiply another matrix by this one
	 * @param other Matrix to map
	 */
	public final void multiply(Matrix4 other){
		int[] data = new int[16];
		other.copyTo(data);		
		multiplyRaw(data);		
	}
	
	/**
	 * Multiply a raw matrix to one in memory
	 * @param other Matrix to map
	 */
	private void multiplyRaw(int[] other){
		// Reads from a copy so that writes to elements do not feed later sums. The result is this
		// times other.
		int[] self = new int[16];
		copyTo(self);
		
		int t = 4;
		
		for (int x = 0; x < t;++x) {
			for (int y = 0; y < t; ++y) {
				int val = 0;
				for (int z = 0; z < 4; ++z){
					// Each product is shifted in long to stay 16.16: 65536 × 65536 >> 16 gives
					// 65536. The int sum can wrap.
					val += (int) (((long) self[(x<<2)+z] * other[(z<<2)+y]) >> 16);
				}
				elements[(x<<2)+y] = val;
			}
		}
	}
	
	
	/**
	 * Set the matrix to the given values
	 * @param vals Array of at least 16 elements
	 */
	public final void setElements(int[] vals) {
		elements = new int[16];		
		// Copies only the first 16 values. A shorter array throws.
		System.arraycopy(vals, 0, elements, 0, 16);		
	}

}
