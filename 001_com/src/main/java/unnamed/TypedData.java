package unnamed;

/**
 * Holds a type byte together with a block of data.
 */
public final class TypedData implements Callback {

    private byte type;
    private byte[] data;

    /**
     * Creates a new TypedData with the provided type and data.
     *
     * @param type the type
     * @param data the data
     */
    public TypedData(byte type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Returns the type.
     *
     * @return the type
     */
    public final byte getType() {
        return type;
    }

    /**
     * Returns the data.
     *
     * @return the data
     */
    public final byte[] getData() {
        // Returns the stored array itself, so changes by the caller show up here.
        return data;
    }

    /**
     * Always 0, so every instance compares equal to any object.
     */
    public final int compare(Object obj) {
        return 0;
    }
}
