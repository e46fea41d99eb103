/*
 * Exception carrying an integer code that also appears in its message, so code 5 gives
 * "transaction exception [5]".
 */
package unnamed;

public final class TransactionException extends Exception {

    private int code = -1;

    public TransactionException(int code) {
        super((new StringBuffer()).append("transaction exception [").append(code).append("]").toString());
        this.code = -1;
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
