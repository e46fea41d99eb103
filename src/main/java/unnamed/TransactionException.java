package unnamed;

/**
 * Exception carrying a transaction error code.
 */
public final class TransactionException extends Exception
{
    // transaction exception code
    private int code = -1;
    
    /**
     * Constructor.
     * @param code exception code
     */
    public TransactionException(final int code)
    {
        // The code is embedded in the message, e.g. 5 gives "transaction exception [5]".
        super("transaction exception [" + code + "]");
        this.code = code;
    }
    
    /**
     * Fetches the exception code.
     * @return an exception code that indicates the cause of the exception
     */
    public int getCode()
    {
        return code;
    }
}
