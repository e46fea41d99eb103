package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A Loadable is a request whose data is loaded from an input stream.
 */
public interface Loadable {

    /**
     * Performs loading of data from an input stream.
     *
     * @param is the input stream
     * @throws IOException if an I/O error occurs
     * @throws FormatException if the data cannot be parsed
     * @throws StatusException if the request fails
     */
    public void load(InputStream is) throws IOException, FormatException, StatusException;

    /**
     * Returns true if the request is active.
     *
     * @return true if the request is active
     */
    public boolean isActive();

    /**
     * Cancels this request.
     */
    public void cancel();

    /**
     * Submits this request for processing.
     */
    public void submit();
}
