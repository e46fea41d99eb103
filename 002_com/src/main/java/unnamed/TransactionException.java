package unnamed;

public final class TransactionException extends Exception {
    // transaction error code
    private int code = -1;
    
    //--- constructor ---
    public TransactionException (int code) {
        // The message carries the code. For example, code 5 reads "transaction exception [5]".
        super("transaction exception [" + code + "]");
        this.code = code;
    }
    
    /** Returns the transaction error code. */
    public final int getCode () {
        return code;
    }
}
