package tools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Build-time tool (plain Java 8, not part of the MIDlet): turns the readable text/menu bundle
 * source (res-src/bundle/&lt;locale&gt;.txt) into the binary bundle that i18n.Resources and
 * unnamed.MenuItemLoader read (/&lt;locale&gt;.tunick).
 *
 * <p>Source format (UTF-8, one statement a line):</p>
 * <pre>
 * # comment                      (also blank lines)
 * &#64;timestamp 1262304000000       bundle creation time in ms (header long); default 0
 * &#64;name en_GB                    bundle name (header UTF); default the file's base name
 * [strings]                      starts the text section
 * TXT_KEY = English text         \n in the text becomes a line break at run time, ${Prop}
 *                                is replaced by a system property, {0} by a format argument
 * [menu menu.id]                 starts a menu table (optional " style=N", default 0)
 * TXT_KEY | class.Name | frame | key=value; key:int=1; key:bool=true
 *                                one entry: label key, command class (full name, may be
 *                                empty), sprite frame index (may be empty: none), arguments
 *                                (string values unless typed :int or :bool)
 * </pre>
 *
 * <p>Binary layout (read by i18n.BinaryResourceBundle and unnamed.SceneParser):</p>
 * <pre>
 * int 0xD0EADEE4, long timestamp, UTF name,
 * int -782496851 (the tag-stream magic SceneParser checks), int total length of the tags,
 * tags: byte tag, 3-byte payload length, payload
 *   -2: u16 version (1), u16 0
 *    4: UTF strings, closed by an empty UTF
 *   26: key index, pairs of shorts [key string, text string] sorted by key (String.compareTo)
 *   25: one menu table: short id string, short 0, byte style, byte entry count, then per entry
 *       short label string, short class string (-1 none), byte frame (-1 none), byte argument
 *       count, then per argument short name string, byte kind (0 bool, 1 int, 2 string), int
 *       value (bool 1/0, the int, or the string's index)
 * </pre>
 *
 * <p>Command line: {@code java tools.BundleBuilder <source dir or .txt file> <output dir>}
 * writes &lt;output dir&gt;/&lt;base name&gt;.tunick for every .txt source.</p>
 */
public final class BundleBuilder {

    static final int BUNDLE_MAGIC = 0xD0EADEE4;
    static final int SCENE_MAGIC = -782496851;

    private BundleBuilder() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java tools.BundleBuilder <source dir|file.txt> <output dir>");
            System.exit(2);
        }
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        File[] sources = src.isDirectory() ? src.listFiles() : new File[] {src};
        if (sources == null) {
            throw new IOException("no sources in " + src);
        }
        int n = 0;
        for (File f : sources) {
            if (!f.isFile() || !f.getName().endsWith(".txt")) {
                continue;
            }
            byte[] data = build(f, -1L);
            File target = new File(out, baseName(f) + ".tunick");
            try (OutputStream os = new FileOutputStream(target)) {
                os.write(data);
            }
            System.out.println("BundleBuilder: " + f + " -> " + target + " (" + data.length + " bytes)");
            n++;
        }
        if (n == 0) {
            throw new IOException("no .txt bundle source in " + src);
        }
    }

    /**
     * Builds one bundle from a source file.
     *
     * @param source the .txt source
     * @param timestamp header timestamp; a negative value keeps the source's @timestamp
     */
    public static byte[] build(File source, long timestamp) throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(source), StandardCharsets.UTF_8)) {
            return build(r, baseName(source), timestamp);
        }
    }

    /** Builds one bundle from source text (see the class comment for the format). */
    public static byte[] build(String sourceText, String defaultName, long timestamp) throws IOException {
        return build(new StringReader(sourceText), defaultName, timestamp);
    }

    /**
     * Builds one bundle.
     *
     * @param source source text
     * @param defaultName header name when the source has no @name
     * @param timestamp header timestamp; a negative value keeps the source's @timestamp
     */
    public static byte[] build(Reader source, String defaultName, long timestamp) throws IOException {
        Source s = parse(source);
        String name = s.name != null ? s.name : defaultName;
        long ts = timestamp >= 0 ? timestamp : s.timestamp;

        // string table: every key, text, menu id, class name, argument name and string value
        StringTable table = new StringTable();
        TreeMap<String, String> sorted = new TreeMap<>(s.texts);
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            table.index(e.getKey());
            table.index(e.getValue());
        }
        for (Menu m : s.menus) {
            table.index(m.id);
            for (Entry en : m.entries) {
                table.index(en.label);
                if (en.className != null) {
                    table.index(en.className);
                }
                for (Arg a : en.args) {
                    table.index(a.name);
                    if (a.kind == 2) {
                        table.index(a.text);
                    }
                }
            }
        }

        ByteArrayOutputStream tags = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(tags);

        // -2: version
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(p);
        d.writeShort(1);
        d.writeShort(0);
        writeTag(t, -2, p.toByteArray());

        // 4: strings
        p = new ByteArrayOutputStream();
        d = new DataOutputStream(p);
        for (String str : table.list) {
            d.writeUTF(str);
        }
        d.writeUTF("");
        writeTag(t, 4, p.toByteArray());

        // 26: key index sorted by key text
        p = new ByteArrayOutputStream();
        d = new DataOutputStream(p);
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            d.writeShort(table.index(e.getKey()));
            d.writeShort(table.index(e.getValue()));
        }
        writeTag(t, 26, p.toByteArray());

        // 25: one per menu table
        for (Menu m : s.menus) {
            p = new ByteArrayOutputStream();
            d = new DataOutputStream(p);
            d.writeShort(table.index(m.id));
            d.writeShort(0);
            d.writeByte(m.style);
            checkByte(m.entries.size(), "entries in " + m.id);
            d.writeByte(m.entries.size());
            for (Entry en : m.entries) {
                d.writeShort(table.index(en.label));
                d.writeShort(en.className == null ? -1 : table.index(en.className));
                d.writeByte(en.frame);
                checkByte(en.args.size(), "arguments of " + en.label + " in " + m.id);
                d.writeByte(en.args.size());
                for (Arg a : en.args) {
                    d.writeShort(table.index(a.name));
                    d.writeByte(a.kind);
                    d.writeInt(a.kind == 2 ? table.index(a.text) : a.value);
                }
            }
            writeTag(t, 25, p.toByteArray());
        }
        t.flush();

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(all);
        o.writeInt(BUNDLE_MAGIC);
        o.writeLong(ts);
        o.writeUTF(name);
        o.writeInt(SCENE_MAGIC);
        o.writeInt(tags.size());
        tags.writeTo(o);
        o.flush();
        return all.toByteArray();
    }

    private static void writeTag(DataOutputStream out, int tag, byte[] payload) throws IOException {
        if (payload.length > 0xFFFFFF) {
            throw new IOException("tag " + tag + " too long");
        }
        out.writeByte(tag);
        out.writeByte(payload.length >>> 16);
        out.writeShort(payload.length & 0xFFFF);
        out.write(payload);
    }

    private static void checkByte(int n, String what) throws IOException {
        if (n > 127) {
            throw new IOException("too many " + what + ": " + n);
        }
    }

    private static String baseName(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    // ---- source parsing ----

    static final class Source {
        String name;
        long timestamp;
        final Map<String, String> texts = new HashMap<>();
        final List<Menu> menus = new ArrayList<>();
    }

    static final class Menu {
        String id;
        int style;
        final List<Entry> entries = new ArrayList<>();
    }

    static final class Entry {
        String label;
        String className;
        int frame = -1;
        final List<Arg> args = new ArrayList<>();
    }

    static final class Arg {
        String name;
        int kind;
        int value;
        String text;
    }

    static Source parse(Reader reader) throws IOException {
        Source s = new Source();
        BufferedReader in = new BufferedReader(reader);
        String line;
        int no = 0;
        Menu menu = null;
        boolean strings = false;
        while ((line = in.readLine()) != null) {
            no++;
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) {
                continue;
            }
            try {
                if (l.startsWith("@timestamp")) {
                    s.timestamp = Long.parseLong(l.substring(10).trim());
                } else if (l.startsWith("@name")) {
                    s.name = l.substring(5).trim();
                } else if (l.equals("[strings]")) {
                    strings = true;
                    menu = null;
                } else if (l.startsWith("[menu ") && l.endsWith("]")) {
                    strings = false;
                    String[] parts = l.substring(6, l.length() - 1).trim().split("\\s+");
                    menu = new Menu();
                    menu.id = parts[0];
                    for (int i = 1; i < parts.length; i++) {
                        if (parts[i].startsWith("style=")) {
                            menu.style = Integer.parseInt(parts[i].substring(6));
                        } else {
                            throw new IOException("unknown menu option " + parts[i]);
                        }
                    }
                    for (Menu m : s.menus) {
                        if (m.id.equals(menu.id)) {
                            throw new IOException("menu " + menu.id + " defined twice");
                        }
                    }
                    s.menus.add(menu);
                } else if (strings) {
                    int eq = l.indexOf('=');
                    if (eq < 0) {
                        throw new IOException("expected KEY = text");
                    }
                    String key = l.substring(0, eq).trim();
                    // the text keeps its edge spaces (" at ", "Wind "); only the one space after '=' goes
                    String text = line.substring(line.indexOf('=') + 1);
                    text = text.startsWith(" ") ? text.substring(1) : text;
                    if (key.isEmpty() || text.trim().isEmpty()) {
                        throw new IOException("empty key or text");
                    }
                    if (s.texts.put(key, text) != null) {
                        throw new IOException("key " + key + " defined twice");
                    }
                } else if (menu != null) {
                    menu.entries.add(parseEntry(l));
                } else {
                    throw new IOException("statement outside [strings] or [menu ...]");
                }
            } catch (RuntimeException | IOException e) {
                throw new IOException("line " + no + ": " + e.getMessage() + ": " + line, e);
            }
        }
        return s;
    }

    private static Entry parseEntry(String l) throws IOException {
        String[] f = l.split("\\|", -1);
        if (f.length > 4) {
            throw new IOException("more than 4 fields");
        }
        Entry e = new Entry();
        e.label = f[0].trim();
        if (e.label.isEmpty()) {
            throw new IOException("entry without label key");
        }
        if (f.length > 1 && !f[1].trim().isEmpty()) {
            e.className = f[1].trim();
        }
        if (f.length > 2 && !f[2].trim().isEmpty()) {
            e.frame = Integer.parseInt(f[2].trim());
            if (e.frame < -1 || e.frame > 127) {
                throw new IOException("frame out of range");
            }
        }
        if (f.length > 3 && !f[3].trim().isEmpty()) {
            for (String part : f[3].split(";")) {
                String a = part.trim();
                if (a.isEmpty()) {
                    continue;
                }
                int eq = a.indexOf('=');
                if (eq <= 0) {
                    throw new IOException("argument without '=': " + a);
                }
                Arg arg = new Arg();
                String name = a.substring(0, eq).trim();
                String value = a.substring(eq + 1).trim();
                if (name.endsWith(":int")) {
                    arg.kind = 1;
                    arg.value = Integer.parseInt(value);
                    name = name.substring(0, name.length() - 4);
                } else if (name.endsWith(":bool")) {
                    arg.kind = 0;
                    if (!value.equals("true") && !value.equals("false")) {
                        throw new IOException("bool argument must be true or false");
                    }
                    arg.value = value.equals("true") ? 1 : 0;
                    name = name.substring(0, name.length() - 5);
                } else {
                    arg.kind = 2;
                    if (value.isEmpty()) {
                        throw new IOException("empty string argument " + name);
                    }
                    arg.text = value;
                }
                arg.name = name.trim();
                e.args.add(arg);
            }
        }
        return e;
    }

    /** Deduplicating string table; indexes must fit a signed short. */
    static final class StringTable {
        final List<String> list = new ArrayList<>();
        final Map<String, Integer> map = new HashMap<>();

        int index(String s) throws IOException {
            Integer i = map.get(s);
            if (i == null) {
                if (s.isEmpty()) {
                    throw new IOException("empty string in table");
                }
                i = list.size();
                if (i > Short.MAX_VALUE) {
                    throw new IOException("string table too large");
                }
                list.add(s);
                map.put(s, i);
            }
            return i;
        }
    }
}
