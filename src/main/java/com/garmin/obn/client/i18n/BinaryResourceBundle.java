package com.garmin.obn.client.i18n;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.ParseException;
import unnamed.SceneParser;
import unnamed.TileData;

/**
 * A binary resource bundle.
 * 
 */
public final class BinaryResourceBundle extends TileData {

    private long timestamp;

    private BinaryResourceBundle(final long creation, final String name) {
        this.timestamp = creation;
    }

    /**
     * @return the creation time stamp read from the bundle header.
     */
    public final long getTimestamp() {
        return timestamp;
    }
    
    /**
     * Parse the contents in a stream and create an object with this data.
     * 
     * <p>Format of the header:</p>
     * 
     * <pre>
     * int magicNumber;
     * long creationtimestamp;
     * String name; // in UTF format
     * </pre>
     * 
     * <p>The remaining data is read by the parser.</p>
     * 
     * @param is Stream with the data.
     * @return Parsed data.
     * @throws ParseException on failure to parse the input data.
     */
    public static BinaryResourceBundle load(final InputStream is) throws ParseException {

        final SceneParser parser = new SceneParser();
        
        try {
            
            final DataInputStream dis = new DataInputStream(is);
            
            // Any other leading int rejects the stream before the rest of the header is read.
            if (dis.readInt() != -789913884) {
                throw new ParseException("Resource Magic Number not valid!");
            }

            final long creation = dis.readLong();
            // DataInputStream.readUTF expects a two-byte length followed by modified UTF-8.
            final String name = dis.readUTF();
            
            BinaryResourceBundle bundle = new BinaryResourceBundle(creation, name);
            
            // The parser fills the bundle from the rest of the stream.
            parser.parse(bundle, dis);

            return bundle;

        } catch (IOException e) {
            // I/O failures, including a truncated header, surface as ParseException, so callers
            // handle a single type. The stream is not closed here.
            throw new ParseException(e.getMessage());
        }
    }
}
