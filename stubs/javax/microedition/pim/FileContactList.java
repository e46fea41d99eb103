/*
 * Part of the stand-in for the JSR-75 PIM optional package (not a JSR-75 class): the contact
 * list kept in a text file, and its contacts.
 *
 * File format (a small vCard-like text, UTF-8, one value per line):
 *
 *   BEGIN:VCARD
 *   FN:Anna Berg
 *   N:Berg;Anna;;;
 *   ORG:Example Pty Ltd
 *   TEL;TYPE=MOBILE,PREF:0400 000 001
 *   ADR;TYPE=HOME:;;12 Example St;Springfield;VIC;3000;Australia
 *   NOTE:any text
 *   END:VCARD
 *
 * Fields: FN (FORMATTED_NAME), N (NAME: family;given;other;prefix;suffix), ORG, TEL,
 * ADR (ADDR: pobox;extra;street;locality;region;postalcode;country), NOTE.
 * Attributes after TYPE=, comma separated: ASST AUTO FAX HOME MOBILE OTHER PAGER PREF SMS WORK.
 * In values, "\\" is a backslash, "\n" a line break and "\;" a semicolon inside an element.
 * Lines starting with '#' and blank lines are ignored (and not kept when the list is written
 * back). A sample file: stubs/data/contacts.vcf.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

final class FileContactList implements ContactList {

    private static final String[] ATTR_NAMES = { "ASST", "AUTO", "FAX", "HOME", "MOBILE",
            "OTHER", "PAGER", "PREF", "SMS", "WORK" };
    private static final int[] ATTR_BITS = { Contact.ATTR_ASSISTANT, Contact.ATTR_AUTO,
            Contact.ATTR_FAX, Contact.ATTR_HOME, Contact.ATTR_MOBILE, Contact.ATTR_OTHER,
            Contact.ATTR_PAGER, Contact.ATTR_PREFERRED, Contact.ATTR_SMS, Contact.ATTR_WORK };

    private static final int ADDR_ATTRS = Contact.ATTR_HOME | Contact.ATTR_WORK
            | Contact.ATTR_OTHER | Contact.ATTR_PREFERRED;
    private static final int TEL_ATTRS = Contact.ATTR_ASSISTANT | Contact.ATTR_AUTO
            | Contact.ATTR_FAX | Contact.ATTR_HOME | Contact.ATTR_MOBILE | Contact.ATTR_OTHER
            | Contact.ATTR_PAGER | Contact.ATTR_PREFERRED | Contact.ATTR_SMS
            | Contact.ATTR_WORK;

    private final String path;
    private final int mode;
    private final List<Item> items = new ArrayList<Item>();
    private boolean closed;

    FileContactList(String path, int mode) throws PIMException {
        this.path = path;
        this.mode = mode;
        load();
    }

    // ---------------------------------------------------------------- field tables

    private static String tag(int field) {
        switch (field) {
            case Contact.FORMATTED_NAME: return "FN";
            case Contact.NAME: return "N";
            case Contact.ORG: return "ORG";
            case Contact.TEL: return "TEL";
            case Contact.ADDR: return "ADR";
            case Contact.NOTE: return "NOTE";
            default: return null;
        }
    }

    private static int fieldOf(String tag) {
        if (tag.equals("FN")) return Contact.FORMATTED_NAME;
        if (tag.equals("N")) return Contact.NAME;
        if (tag.equals("ORG")) return Contact.ORG;
        if (tag.equals("TEL")) return Contact.TEL;
        if (tag.equals("ADR")) return Contact.ADDR;
        if (tag.equals("NOTE")) return Contact.NOTE;
        return -1;
    }

    public boolean isSupportedField(int field) {
        return tag(field) != null;
    }

    public int getFieldDataType(int field) {
        checkField(field);
        return (field == Contact.ADDR || field == Contact.NAME) ? PIMItem.STRING_ARRAY
                : PIMItem.STRING;
    }

    public int maxValues(int field) {
        checkField(field);
        switch (field) {
            case Contact.ADDR: return 3;
            case Contact.TEL: return 5;
            default: return 1;
        }
    }

    public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
        if (stringArrayField != Contact.ADDR && stringArrayField != Contact.NAME) {
            return false;
        }
        return arrayElement >= 0 && arrayElement < stringArraySize(stringArrayField);
    }

    public boolean isSupportedAttribute(int field, int attribute) {
        if (!isSupportedField(field)) {
            return false;
        }
        return (attribute & ~supportedMask(field)) == 0;
    }

    public int stringArraySize(int stringArrayField) {
        if (stringArrayField == Contact.ADDR) {
            return 7;
        }
        if (stringArrayField == Contact.NAME) {
            return 5;
        }
        throw new IllegalArgumentException("Not a string array field: " + stringArrayField);
    }

    public int[] getSupportedAttributes(int field) {
        checkField(field);
        int mask = supportedMask(field);
        int n = 0;
        for (int i = 0; i < ATTR_BITS.length; i++) {
            if ((mask & ATTR_BITS[i]) != 0) {
                n++;
            }
        }
        int[] result = new int[n];
        n = 0;
        for (int i = 0; i < ATTR_BITS.length; i++) {
            if ((mask & ATTR_BITS[i]) != 0) {
                result[n++] = ATTR_BITS[i];
            }
        }
        return result;
    }

    private static int supportedMask(int field) {
        if (field == Contact.ADDR) {
            return ADDR_ATTRS;
        }
        if (field == Contact.TEL) {
            return TEL_ATTRS;
        }
        return 0;
    }

    private void checkField(int field) {
        if (!isSupportedField(field)) {
            // The Item getters and setters reach this check too. In JSR-75 they throw
            // UnsupportedFieldException for an unsupported field, but here every caller gets
            // IllegalArgumentException.
            throw new IllegalArgumentException("Unsupported field: " + field);
        }
    }

    // ---------------------------------------------------------------- list

    public synchronized Enumeration items() throws PIMException {
        checkOpen();
        if (mode == PIM.WRITE_ONLY) {
            throw new SecurityException("List opened write-only");
        }
        return new Vector<Item>(items).elements();
    }

    public synchronized void close() throws PIMException {
        checkOpen();
        closed = true;
    }

    private void checkOpen() throws PIMException {
        if (closed) {
            throw new PIMException("List is closed");
        }
    }

    synchronized void commit(Item item) throws PIMException {
        checkOpen();
        if (mode == PIM.READ_ONLY) {
            throw new SecurityException("List opened read-only");
        }
        item.saved = copy(item.values);
        save();
    }

    // ---------------------------------------------------------------- file

    private void load() throws PIMException {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            Item current = null;
            String line;
            int lineNo = 0;
            while ((line = in.readLine()) != null) {
                lineNo++;
                String trimmed = line.trim();
                if (trimmed.length() == 0 || trimmed.startsWith("#")) {
                    continue;
                }
                if (trimmed.equalsIgnoreCase("BEGIN:VCARD")) {
                    current = new Item(this);
                    continue;
                }
                if (trimmed.equalsIgnoreCase("END:VCARD")) {
                    if (current != null) {
                        current.saved = copy(current.values);
                        items.add(current);
                    }
                    current = null;
                    continue;
                }
                int colon = line.indexOf(':');
                if (current == null || colon < 0) {
                    throw new PIMException(path + ":" + lineNo + ": bad line: " + line);
                }
                String head = line.substring(0, colon).trim();
                String body = line.substring(colon + 1);
                int attrs = 0;
                int semi = head.indexOf(';');
                String tag = (semi < 0 ? head : head.substring(0, semi)).toUpperCase();
                if (semi >= 0) {
                    attrs = parseAttributes(head.substring(semi + 1));
                }
                int field = fieldOf(tag);
                if (field < 0) {
                    continue; // unknown fields are not supported by this list
                }
                Object value;
                if (getFieldDataType(field) == PIMItem.STRING_ARRAY) {
                    value = splitArray(body, stringArraySize(field));
                } else {
                    value = unescape(body);
                }
                current.valuesOf(field).add(new Value(attrs, value));
            }
        } catch (IOException e) {
            throw new PIMException("Cannot read " + path + ": " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }

    private void save() throws PIMException {
        File file = new File(path);
        File tmp = new File(file.getPath() + ".tmp");
        Writer out = null;
        try {
            out = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                if (item.saved == null) {
                    continue; // never committed
                }
                out.write("BEGIN:VCARD\n");
                for (Map.Entry<Integer, List<Value>> e : item.saved.entrySet()) {
                    int field = e.getKey().intValue();
                    for (int k = 0; k < e.getValue().size(); k++) {
                        Value v = e.getValue().get(k);
                        out.write(tag(field));
                        if (v.attrs != 0) {
                            out.write(";TYPE=" + formatAttributes(v.attrs));
                        }
                        out.write(':');
                        if (v.data instanceof String[]) {
                            String[] arr = (String[]) v.data;
                            for (int j = 0; j < arr.length; j++) {
                                if (j > 0) {
                                    out.write(';');
                                }
                                out.write(escape(arr[j]));
                            }
                        } else {
                            out.write(escape((String) v.data));
                        }
                        out.write('\n');
                    }
                }
                out.write("END:VCARD\n");
            }
            out.close();
            out = null;
            if (file.exists() && !file.delete()) {
                throw new IOException("cannot replace " + path);
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot rename " + tmp + " to " + path);
            }
        } catch (IOException e) {
            throw new PIMException("Cannot write " + path + ": " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }

    private static int parseAttributes(String params) {
        int attrs = 0;
        String p = params.toUpperCase();
        if (p.startsWith("TYPE=")) {
            p = p.substring(5);
        }
        String[] names = p.split("[,;]");
        for (int i = 0; i < names.length; i++) {
            String name = names[i].trim();
            if (name.startsWith("TYPE=")) {
                name = name.substring(5);
            }
            for (int j = 0; j < ATTR_NAMES.length; j++) {
                if (ATTR_NAMES[j].equals(name)) {
                    attrs |= ATTR_BITS[j];
                }
            }
        }
        return attrs;
    }

    private static String formatAttributes(int attrs) {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < ATTR_BITS.length; j++) {
            if ((attrs & ATTR_BITS[j]) != 0) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(ATTR_NAMES[j]);
            }
        }
        return sb.toString();
    }

    private static String[] splitArray(String body, int size) {
        String[] result = new String[size];
        StringBuilder cur = new StringBuilder();
        int idx = 0;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '\\' && i + 1 < body.length()) {
                cur.append(c).append(body.charAt(++i));
            } else if (c == ';') {
                if (idx < size) {
                    result[idx] = emptyToNull(unescape(cur.toString()));
                }
                idx++;
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (idx < size) {
            result[idx] = emptyToNull(unescape(cur.toString()));
        }
        return result;
    }

    private static String emptyToNull(String s) {
        return s.length() == 0 ? null : s;
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                // dropped
            } else if (c == ';') {
                sb.append("\\;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 'n' || n == 'N' ? '\n' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static Map<Integer, List<Value>> copy(Map<Integer, List<Value>> from) {
        Map<Integer, List<Value>> to = new LinkedHashMap<Integer, List<Value>>();
        for (Map.Entry<Integer, List<Value>> e : from.entrySet()) {
            List<Value> list = new ArrayList<Value>();
            for (int i = 0; i < e.getValue().size(); i++) {
                list.add(e.getValue().get(i).copy());
            }
            to.put(e.getKey(), list);
        }
        return to;
    }

    // ---------------------------------------------------------------- items

    private static final class Value {
        int attrs;
        Object data;

        Value(int attrs, Object data) {
            this.attrs = attrs;
            this.data = data;
        }

        Value copy() {
            Object d = data instanceof String[] ? ((String[]) data).clone() : data;
            return new Value(attrs, d);
        }
    }

    /** A contact of the file-backed list. */
    static final class Item implements Contact {
        private final FileContactList list;
        final Map<Integer, List<Value>> values = new LinkedHashMap<Integer, List<Value>>();
        Map<Integer, List<Value>> saved;

        Item(FileContactList list) {
            this.list = list;
        }

        List<Value> valuesOf(int field) {
            List<Value> l = values.get(Integer.valueOf(field));
            if (l == null) {
                l = new ArrayList<Value>();
                values.put(Integer.valueOf(field), l);
            }
            return l;
        }

        private Value value(int field, int index) {
            list.checkField(field);
            List<Value> l = values.get(Integer.valueOf(field));
            if (l == null || index < 0 || index >= l.size()) {
                throw new IndexOutOfBoundsException("No value " + index + " in field " + field);
            }
            return l.get(index);
        }

        private void checkType(int field, int type) {
            list.checkField(field);
            if (list.getFieldDataType(field) != type) {
                throw new IllegalArgumentException("Field " + field + " has another data type");
            }
        }

        private void checkRoom(int field) {
            if (valuesOf(field).size() >= list.maxValues(field)) {
                // JSR-75 throws javax.microedition.pim.FieldFullException here. This stub throws
                // its own nested FileContactList.FieldFullException instead, a different type, so
                // only a catch of that class or of RuntimeException catches it.
                throw new FieldFullException("Field " + field + " is full");
            }
        }

        private String[] checkArray(int field, String[] value) {
            if (value == null) {
                throw new NullPointerException();
            }
            if (value.length != list.stringArraySize(field)) {
                throw new IllegalArgumentException("Wrong array size for field " + field);
            }
            return (String[]) value.clone();
        }

        private int attrs(int field, int attributes) {
            return attributes & supportedMask(field);
        }

        public PIMList getPIMList() {
            return list;
        }

        public int countValues(int field) {
            list.checkField(field);
            List<Value> l = values.get(Integer.valueOf(field));
            return l == null ? 0 : l.size();
        }

        public String getString(int field, int index) {
            checkType(field, PIMItem.STRING);
            return (String) value(field, index).data;
        }

        public String[] getStringArray(int field, int index) {
            checkType(field, PIMItem.STRING_ARRAY);
            return (String[]) ((String[]) value(field, index).data).clone();
        }

        public int getAttributes(int field, int index) {
            return value(field, index).attrs;
        }

        public void addString(int field, int attributes, String value) {
            checkType(field, PIMItem.STRING);
            if (value == null) {
                throw new NullPointerException();
            }
            checkRoom(field);
            valuesOf(field).add(new Value(attrs(field, attributes), value));
        }

        public void addStringArray(int field, int attributes, String[] value) {
            checkType(field, PIMItem.STRING_ARRAY);
            String[] v = checkArray(field, value);
            checkRoom(field);
            valuesOf(field).add(new Value(attrs(field, attributes), v));
        }

        public void setString(int field, int index, int attributes, String value) {
            checkType(field, PIMItem.STRING);
            if (value == null) {
                throw new NullPointerException();
            }
            Value v = value(field, index);
            v.attrs = attrs(field, attributes);
            v.data = value;
        }

        public void setStringArray(int field, int index, int attributes, String[] value) {
            checkType(field, PIMItem.STRING_ARRAY);
            String[] arr = checkArray(field, value);
            Value v = value(field, index);
            v.attrs = attrs(field, attributes);
            v.data = arr;
        }

        public void commit() throws PIMException {
            list.commit(this);
        }
    }

    /** JSR-75 throws FieldFullException (a RuntimeException) when a field is full. */
    static final class FieldFullException extends RuntimeException {
        FieldFullException(String message) {
            super(message);
        }
    }
}
