/*
 * Stand-in online server (part of stubs/standin): the wire formats the program speaks.
 * CLD text records as the program's unnamed.RecordCodec reads and writes them, the form bodies
 * of "activity=" posts, the binary tag stream the program's unnamed.SceneParser reads, and the
 * M3G wrapping that device.M3gHttpConnection unpacks. Plain Java 8, no program classes.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.Deflater;

final class Wire {

    private Wire() {
    }

    // ---------------------------------------------------------------- CLD records

    /** Parses CLD text records (one a line, TAB-separated name=value pairs, dotted/indexed/+ keys). */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> readRecords(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        List<Map<String, Object>> records = new ArrayList<>();
        boolean escaped = false;
        int lineNo = 0;
        for (String raw : text.split("\n", -1)) {
            String line = raw.replace("\r", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            Map<String, Object> r = new LinkedHashMap<>();
            for (String pair : line.split("\t")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String value = pair.substring(eq + 1);
                if (escaped) {
                    value = unescape(value);
                }
                putPath(r, pair.substring(0, eq), value);
            }
            if (lineNo == 0 && "escape-simple".equals(r.get("contentType"))) {
                escaped = true;
            }
            records.add(r);
            lineNo++;
        }
        return records;
    }

    @SuppressWarnings("unchecked")
    private static void putPath(Map<String, Object> r, String key, String value) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            if (key.charAt(0) == '+') {
                List<Object> list = (List<Object>) r.get(key.substring(1));
                if (list == null) {
                    list = new ArrayList<>();
                    r.put(key.substring(1), list);
                }
                list.add(value);
            } else {
                r.put(key, value);
            }
            return;
        }
        String head = key.substring(0, dot);
        String rest = key.substring(dot + 1);
        int colon = head.indexOf(':');
        if (colon > 0) {
            int index;
            try {
                index = Integer.parseInt(head.substring(colon + 1));
            } catch (NumberFormatException e) {
                return;
            }
            List<Object> list = (List<Object>) r.get(head.substring(0, colon));
            if (list == null) {
                list = new ArrayList<>();
                r.put(head.substring(0, colon), list);
            }
            while (list.size() <= index) {
                list.add(new LinkedHashMap<String, Object>());
            }
            putPath((Map<String, Object>) list.get(index), rest, value);
        } else {
            Map<String, Object> next = (Map<String, Object>) r.get(head);
            if (next == null) {
                next = new LinkedHashMap<>();
                r.put(head, next);
            }
            putPath(next, rest, value);
        }
    }

    /** Writes records; record 0 is written plain and its contentType governs the later ones. */
    static byte[] writeRecords(List<Map<String, Object>> records) {
        StringBuilder sb = new StringBuilder();
        boolean escaped = false;
        for (int i = 0; i < records.size(); i++) {
            String line = format(records.get(i), null, escaped);
            if (line != null) {
                sb.append(line).append('\n');
            }
            if (i == 0 && "escape-simple".equals(records.get(0).get("contentType"))) {
                escaped = true;
            }
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static String format(Map<String, Object> record, String parent, boolean escaped) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : record.entrySet()) {
            String name = parent == null ? e.getKey() : parent + "." + e.getKey();
            Object o = e.getValue();
            if (o instanceof String) {
                sb.append(name).append('=').append(escaped ? escape((String) o) : (String) o).append('\t');
            } else if (o instanceof List) {
                List<Object> list = (List<Object>) o;
                for (int i = 0; i < list.size(); i++) {
                    Object item = list.get(i);
                    if (item instanceof Map) {
                        String inner = format((Map<String, Object>) item, name + ":" + i, escaped);
                        if (inner != null) {
                            sb.append(inner).append('\t');
                        }
                    } else {
                        String v = String.valueOf(item).trim();
                        sb.append('+').append(name).append('=').append(escaped ? escape(v) : v).append('\t');
                    }
                }
            } else if (o instanceof Map) {
                String inner = format((Map<String, Object>) o, name, escaped);
                if (inner != null) {
                    sb.append(inner).append('\t');
                }
            } else if (o != null) {
                sb.append(name).append('=').append(escaped ? escape(o.toString()) : o.toString()).append('\t');
            }
        }
        if (sb.length() == 0) {
            return null;
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    static String escape(String v) {
        StringBuilder sb = new StringBuilder();
        for (char c : v.toCharArray()) {
            if (c == '&') {
                sb.append("&#38;");
            } else if (c == '\t') {
                sb.append("&#09;");
            } else if (c == '\n') {
                sb.append("&#10;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static String unescape(String v) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '&' && i + 1 < v.length() && v.charAt(i + 1) == '#') {
                int end = v.indexOf(';', i);
                if (end > 0 && end - i <= 5) {
                    try {
                        sb.append((char) Integer.parseInt(v.substring(i + 2, end)));
                        i = end;
                        continue;
                    } catch (NumberFormatException e) {
                        // kept as text
                    }
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- form bodies

    /** Splits "a=b&c=d" into name/value pairs, URL-decoded, in order (names may repeat). */
    static List<String[]> formPairs(String body) {
        List<String[]> out = new ArrayList<>();
        for (String part : body.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            out.add(new String[] { decode(name), value });
        }
        return out;
    }

    /** Parses one "activityType:x|key:value|..." group; values are URL-decoded. */
    static Map<String, String> activity(String group) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String part : group.split("\\|")) {
            int colon = part.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            m.put(part.substring(0, colon), decode(part.substring(colon + 1)));
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    // ---------------------------------------------------------------- tag stream

    /** Builds one tag stream: int 0xD15C0BAD, int total, then (u8 tag, u24 length, payload) records. */
    static final class TagStream {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        TagStream tag(int type, byte[] payload) {
            body.write(type & 0xFF);
            body.write((payload.length >> 16) & 0xFF);
            body.write((payload.length >> 8) & 0xFF);
            body.write(payload.length & 0xFF);
            body.write(payload, 0, payload.length);
            return this;
        }

        /** Tag 0xFE: u16 version, u16 reserved. */
        TagStream version(int version) {
            return tag(0xFE, new Payload().u16(version).u16(0).bytes());
        }

        /** Tag 4: modified-UTF strings ending with an empty one. */
        TagStream strings(List<String> strings) {
            Payload p = new Payload();
            for (String s : strings) {
                p.utf(s);
            }
            return tag(4, p.utf("").bytes());
        }

        byte[] bytes() {
            Payload p = new Payload().i32(0xD15C0BAD).i32(body.size());
            p.raw(body.toByteArray());
            return p.bytes();
        }
    }

    /** Big-endian payload writer. */
    static final class Payload {
        private final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bos);

        Payload u8(int v) {
            try {
                out.writeByte(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Payload u16(int v) {
            try {
                out.writeShort(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Payload i32(int v) {
            try {
                out.writeInt(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Payload i64(long v) {
            try {
                out.writeLong(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Payload utf(String s) {
            try {
                out.writeUTF(s);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Payload raw(byte[] b) {
            try {
                out.write(b);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        byte[] bytes() {
            return bos.toByteArray();
        }
    }

    // ---------------------------------------------------------------- M3G wrapping

    private static final byte[] M3G_ID = {
        (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A
    };

    /**
     * Wraps a reply body in an M3G file: the header section, then one zlib section holding a Group
     * whose user parameter 0 is the body (what M3gHttpConnection reads back).
     */
    static byte[] m3g(byte[] payload) {
        // Group object: Object3D (user id, no animation tracks, one user parameter),
        // Transformable (no transforms), Node (rendering and picking on, alpha 255, scope -1,
        // no alignment), Group (no children).
        LE group = new LE().u32(0).u32(0).u32(1).u32(0).u32(payload.length).raw(payload)
            .u8(0).u8(0)
            .u8(1).u8(1).u8(255).u32(-1).u8(0)
            .u32(0);
        byte[] groupObj = new LE().u8(9).u32(group.size()).raw(group.bytes()).bytes();

        byte[] author = "standin".getBytes(StandardCharsets.UTF_8);
        int headerDataLen = 2 + 1 + 4 + 4 + author.length + 1;
        int headerSectionLen = 9 + 5 + headerDataLen + 4;
        byte[] compressed = deflate(groupObj);
        int dataSectionLen = 9 + compressed.length + 4;
        int fileSize = M3G_ID.length + headerSectionLen + dataSectionLen;

        byte[] headerObj = new LE().u8(0).u32(headerDataLen)
            .u8(1).u8(0).u8(0).u32(fileSize).u32(fileSize + groupObj.length).raw(author).u8(0).bytes();
        LE out = new LE().raw(M3G_ID);
        out.raw(section(0, headerObj, headerObj));
        out.raw(section(1, compressed, groupObj));
        return out.bytes();
    }

    private static byte[] section(int scheme, byte[] stored, byte[] plain) {
        LE s = new LE().u8(scheme).u32(9 + stored.length + 4).u32(plain.length).raw(stored);
        byte[] head = s.bytes();
        Adler32 sum = new Adler32();
        sum.update(head, 0, head.length);
        return s.u32((int) sum.getValue()).bytes();
    }

    private static byte[] deflate(byte[] b) {
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        d.setInput(b);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) {
            out.write(buf, 0, d.deflate(buf));
        }
        d.end();
        return out.toByteArray();
    }

    /** Little-endian writer (M3G). */
    private static final class LE {
        private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

        LE u8(int v) {
            bos.write(v & 0xFF);
            return this;
        }

        LE u32(int v) {
            bos.write(v & 0xFF);
            bos.write((v >> 8) & 0xFF);
            bos.write((v >> 16) & 0xFF);
            bos.write((v >>> 24) & 0xFF);
            return this;
        }

        LE raw(byte[] b) {
            bos.write(b, 0, b.length);
            return this;
        }

        int size() {
            return bos.size();
        }

        byte[] bytes() {
            return bos.toByteArray();
        }
    }
}
