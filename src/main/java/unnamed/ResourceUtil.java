package unnamed;

import com.garmin.obn.client.sys.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

public final class ResourceUtil {
    /**
     * Locates the file at the given path, reads the name of a class from its
     * first line, and attempts to instantiate that class.
     */
    public static Object loadInstance(String path) {
        String resourcePath = path;
        // Resource paths are made absolute. An empty path makes charAt(0) throw
        // StringIndexOutOfBoundsException.
        if (path.charAt(0) != '/') resourcePath = '/' + path;
        InputStream inputStream = Platform.getResourceStream(resourcePath);
        if (inputStream == null)
            throw new NoSuchElementException("File " + path
                            + " not found.");
        try {
            LineBufferedInputStream r = new LineBufferedInputStream(inputStream);
            // Only the first line is used. trim also strips a trailing '\r' from CRLF files. An
            // empty file raises EOFException, reported below as a read failure.
            String className = r.readLine().trim();
            try {
                Class objectClass = Class.forName(className);
                // The named class needs an accessible no-argument constructor.
                return objectClass.newInstance();
            } catch (ClassNotFoundException cnfe) {
                throw new IllegalStateException("Missing class " + className);
            } catch (InstantiationException ie) {
                throw new IllegalStateException("Could not create " + className);
            } catch (IllegalAccessException iae) {
                throw new IllegalStateException("Could not create " + className);
            }
        } catch (IOException ioe) {
            // Every read failure surfaces as an unchecked IllegalStateException naming the
            // absolute path.
            throw new IllegalStateException("Failed to read " + resourcePath);
        } finally {
            StreamCloser.closeQuietly(inputStream);
        }
    }

    /**
     * Removes every character except digits and the plus sign from the given String.
     *
     * @param in the string to clean
     * @return the string containing only digits and the plus sign
     */
    public static String digitsOnly(String in) {
        if (in == null)
            return null;

        try {
            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < in.length(); i++) {
                char c = in.charAt(i);
                // '+' is kept so a leading prefix survives; "+1 (555) 010" becomes "+1555010".
                // Character.isDigit also accepts non-ASCII digits.
                if (Character.isDigit(c) || '+' == c)
                    sb.append(c);
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
