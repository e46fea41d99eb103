package unnamed;

import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.GfxModule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Load PNG into {@link GfxImage}.
 */
public final class PngImageLoader {

    /**
     * This is the standard eight-byte PNG file signature.
     */
    private static final int[] PNG_SIGNATURE = {137,80,78,71,13,10,26,10};

    /**
     * Determine whether stream starts with specified bytes, without disturbing
     * the stream.
     * 
     * @param v stream
     * @param bytes sequence of bytes to check
     * @return true if stream starts with specified bytes
     */
    private static boolean startsWith(ByteArrayInputStream v, int[] bytes) {
    	if (!v.markSupported()) {
        	throw new RuntimeException("can't mark stream");
    	}

    	// The 1024-byte mark limit covers the signature. The reset in finally rewinds after a
    	// match, a mismatch or an error, so loadImage starts at the first byte.
    	v.mark(1024);
    	try {
    		for (int i = 0; i < bytes.length; i++) {
    			if (v.read() != bytes[i]) {
    				return false;
    			}
    		}
    		return true;
    	} catch (Exception e) {
    		return false;
    	} finally {
    		v.reset();
    	}
    }

    /**
     * Load a PNG image; an empty array gives a blank 128x128 image.
     *
     * @param bytes image data
     * @return GfxImage containing image data
     */
    public static GfxImage load(byte[] bytes) throws IOException {
        // A null array throws here, before the empty check.
        ByteArrayInputStream v = new ByteArrayInputStream(bytes);

        // Handle empty array as special case
        if (bytes.length == 0) {
            return GfxModule.createBlankImage(128, 128);
        }

        // Branch on image type
        if (startsWith(v, PNG_SIGNATURE)) {
            return GfxModule.loadImage(v);
        }

        // Unknown image type
        throw new IllegalArgumentException("unknown image format");
    }
}
