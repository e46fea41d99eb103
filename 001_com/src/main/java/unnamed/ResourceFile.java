/*
 * Parses a resource stream: a 4-byte magic number, an 8-byte timestamp and a modified-UTF name are
 * read with DataInputStream, then TagStreamParser reads the rest into the new ResourceFile. Any
 * IOException, including a truncated header, surfaces as FormatException carrying the same
 * message.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceFile extends TileBundle {
    private long timestamp;

    private ResourceFile(long timestamp, String name) {
        this.timestamp = timestamp;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public static ResourceFile parse(InputStream input)
            throws FormatException {
        TagStreamParser parser = new TagStreamParser();
        try {
            DataInputStream dis = new DataInputStream(input);
            int magic = dis.readInt();
            // A stream not starting with the expected constant is rejected before anything else is
            // read.
            if (magic != -789913884) {
                throw new FormatException("Resource Magic Number not valid!");
            }
            long timestamp = dis.readLong();
            String name = dis.readUTF();
            ResourceFile resource = new ResourceFile(timestamp, name);
            parser.parse(resource, dis);
            return resource;
        } catch (IOException e) {
            throw new FormatException(e.getMessage());
        }
    }
}
