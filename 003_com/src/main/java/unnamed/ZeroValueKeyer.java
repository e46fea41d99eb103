package unnamed;

/**
 * A <code>Keyed</code> implementation that always generates zero.  To be
 * used whenever the <code>Keyed</code> is required to be provided but
 * the underlying key is irrelevant.
 *
 * @see Keyed
 *
 **/
public final class ZeroValueKeyer implements Keyed {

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
	public final int keyFor(Object de) {
        // Every object, including null, gets key 0.
        return 0;
	}
    
}
