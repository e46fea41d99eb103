package unnamed;

/**
 * <code>FieldTriple</code> holds a field code, a flag and a count.
 */
public final class FieldTriple
{
    /**
     * The field code.
     */
    private short code;

    
    /**
     * The flag byte.
     */
    private byte flag;

    /**
     * The count value.
     */
    private int count;

    
    /**
     * Values are fixed at construction; the class has no setters.
     */
    public FieldTriple(short code, byte flag, int count)
    {
        this.code = code;
        this.flag = flag;
        this.count = count;
    }

    public final short getCode()
    {
	return code;
    }

    public final byte getFlag()
    {
        return flag;
    }

    public final int getCount()
    {
        return count;
    }
}
