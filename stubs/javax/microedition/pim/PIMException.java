/*
 * Stand-in for javax.microedition.pim.PIMException (JSR-75 PIM optional package), which
 * MicroEmulator 2.0.4 does not provide. Only what the program uses.
 */
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException() {
        super();
    }

    public PIMException(String detailMessage) {
        super(detailMessage);
    }
}
