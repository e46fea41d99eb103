package unnamed;

/**
 * A <code>Feature</code> record that compares as zero to everything.  To be
 * used whenever a <code>Feature</code> is required to be provided but
 * the underlying key is irrelevant.
 *
 * @see Feature
 *
 **/
public final class ZeroValueKeyer implements Feature {

	/**
	 * Constructs a <code>ZeroValueKeyer</code>.
	 *
	 **/
	public ZeroValueKeyer(short type, byte[] data) {
	}


	/**
	 * Returns zero.
	 *
	 * @param de Ignored.
	 * @return Zero.
	 *
	 **/
	public final int compareTo(Object de) {
        // Every object, including null, compares as 0.
        return 0;
	}
    
}
