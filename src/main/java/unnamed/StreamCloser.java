/*
 * Three overloads, one each for input streams, output streams and HTTP connections, share one
 * pattern: close the argument once and turn an IOException into the return value, so callers can
 * close several resources in a row and check each result.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Close helpers that return the IOException instead of throwing it; null means the close
 * succeeded.
 */
public final class StreamCloser {

    public static IOException closeQuietly(InputStream in) {
        try {
            // Only IOException is caught; a null argument makes close throw NullPointerException,
            // which reaches the caller.
            in.close();
            return null;
        } catch (IOException e) {
            return e;
        }
    }

    public static IOException closeQuietly(OutputStream out) {
        try {
            out.close();
            return null;
        } catch (IOException e) {
            return e;
        }
    }

    public static IOException closeQuietly(HttpConnection conn) {
        try {
            conn.close();
            return null;
        } catch (IOException e) {
            return e;
        }
    }
}
