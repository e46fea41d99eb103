/*
 * Stand-in for javax.microedition.m3g.Loader (JSR-184, Mobile 3D Graphics), which MicroEmulator
 * does not provide. Only load(byte[], int) is here, the one member the program calls (device
 * M3gHttpConnection unpacks server replies sent with "compress: m3g").
 *
 * It reads the M3G file format as far as that use needs: the file identifier, sections (plain or
 * zlib-compressed, Adler-32 checked, little-endian), the header object, and the Object3D part of
 * every other object (user id, animation track references, user parameters); the rest of each
 * object is skipped by its length. Every object that is not the header comes back as an Object3D
 * whose user object is a Hashtable of Integer parameter id to byte[] value.
 */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Adler32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class Loader {

    private static final byte[] FILE_ID = {
        (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A
    };

    private Loader() {
    }

    public static Object3D[] load(byte[] data, int offset) throws IOException {
        if (data == null) {
            throw new NullPointerException();
        }
        if (offset < 0 || offset + FILE_ID.length > data.length) {
            throw new IOException("not an M3G file");
        }
        for (int i = 0; i < FILE_ID.length; i++) {
            if (data[offset + i] != FILE_ID[i]) {
                throw new IOException("not an M3G file");
            }
        }
        int pos = offset + FILE_ID.length;
        boolean headerSeen = false;
        Vector roots = new Vector();
        while (pos < data.length) {
            if (pos + 13 > data.length) {
                throw new IOException("truncated section");
            }
            int scheme = data[pos] & 0xFF;
            long total = u32(data, pos + 1);
            long uncompressed = u32(data, pos + 5);
            if (total < 13 || pos + total > data.length) {
                throw new IOException("bad section length");
            }
            int end = (int) (pos + total);
            Adler32 sum = new Adler32();
            sum.update(data, pos, end - 4 - pos);
            if (sum.getValue() != u32(data, end - 4)) {
                throw new IOException("section checksum mismatch");
            }
            byte[] objects;
            if (scheme == 0) {
                objects = new byte[end - 4 - (pos + 9)];
                System.arraycopy(data, pos + 9, objects, 0, objects.length);
            } else if (scheme == 1) {
                objects = inflate(data, pos + 9, end - 4 - (pos + 9), (int) uncompressed);
            } else {
                throw new IOException("unknown compression scheme " + scheme);
            }
            if (objects.length != uncompressed) {
                throw new IOException("section length mismatch");
            }
            int p = 0;
            while (p < objects.length) {
                if (p + 5 > objects.length) {
                    throw new IOException("truncated object");
                }
                int type = objects[p] & 0xFF;
                long len = u32(objects, p + 1);
                int start = p + 5;
                if (start + len > objects.length) {
                    throw new IOException("bad object length");
                }
                if (!headerSeen) {
                    if (type != 0) {
                        throw new IOException("header object missing");
                    }
                    headerSeen = true;
                } else if (type == 0xFF) {
                    throw new IOException("external references are not supported");
                } else if (type != 0) {
                    // Every object after the header is returned, and each is a plain Object3D
                    // carrying only its user parameters. The JSR-184 Loader returns only
                    // root-level objects, those that no other loaded object references, as
                    // instances of their own classes such as World or Mesh. Their animation tracks
                    // and other references are resolved there, not skipped.
                    roots.addElement(readObject3D(objects, start, (int) (start + len)));
                }
                p = (int) (start + len);
            }
            pos = end;
        }
        if (!headerSeen) {
            throw new IOException("empty M3G file");
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private static Object3D readObject3D(byte[] b, int p, int end) throws IOException {
        if (p + 8 > end) {
            throw new IOException("truncated Object3D");
        }
        p += 4; // user id
        long tracks = u32(b, p);
        p += 4 + 4 * (int) tracks;
        if (p + 4 > end) {
            throw new IOException("truncated Object3D");
        }
        long count = u32(b, p);
        p += 4;
        Hashtable params = null;
        for (long i = 0; i < count; i++) {
            if (p + 8 > end) {
                throw new IOException("truncated user parameter");
            }
            int id = (int) u32(b, p);
            int len = (int) u32(b, p + 4);
            p += 8;
            if (len < 0 || p + len > end) {
                throw new IOException("truncated user parameter");
            }
            byte[] value = new byte[len];
            System.arraycopy(b, p, value, 0, len);
            p += len;
            if (params == null) {
                params = new Hashtable();
            }
            params.put(new Integer(id), value);
        }
        Object3D o = new Object3D() {
        };
        o.setLoadedUserObject(params);
        return o;
    }

    private static byte[] inflate(byte[] b, int off, int len, int expected) throws IOException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(b, off, len);
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(expected, 16));
            byte[] buf = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("truncated zlib data");
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new IOException("bad zlib data: " + e.getMessage());
        } finally {
            inflater.end();
        }
    }

    private static long u32(byte[] b, int p) {
        return (b[p] & 0xFFL) | (b[p + 1] & 0xFFL) << 8 | (b[p + 2] & 0xFFL) << 16 | (b[p + 3] & 0xFFL) << 24;
    }
}
