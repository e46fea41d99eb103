package unnamed;

/**
 * <code>BinaryPayload</code> wraps binary data as a
 * <code>Feature</code>.
 */
public final class BinaryPayload implements Feature
{
    private byte[] data;
    
    public BinaryPayload(byte[] data)
    {
        // The array is stored as given, so later changes by the caller are visible here.
        this.data = data;
    }

    public final byte[] getData()
    {
        return data;
    }
    
    // Interface override; always -1
    public final int compareTo(Object other)
    {
        // Payloads have no order, so every comparison reports -1.
        return -1;
    }
}
