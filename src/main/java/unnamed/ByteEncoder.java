package unnamed;

/**
 * Turns binary data into printable text for request parameters (nav.RouteEncoder's encoded route,
 * sent as "oldRoute:"). The text uses the Base64 alphabet A-Z a-z 0-9 + / with '=' padding.
 */
public final class ByteEncoder {

    private static final char[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private ByteEncoder() {
    }

    /**
     * Encodes the low bitsPerByte bits of every byte, most significant first, six bits to a
     * character; the last character is filled with zero bits and the text is padded with '=' to a
     * multiple of four characters. With bitsPerByte 8 this is plain Base64.
     */
    public static String encode(byte[] data, int bitsPerByte) {
        StringBuffer sb = new StringBuffer((data.length * bitsPerByte + 5) / 6 + 3);
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < data.length; i++) {
            buffer = (buffer << bitsPerByte) | (data[i] & ((1 << bitsPerByte) - 1));
            bits += bitsPerByte;
            while (bits >= 6) {
                bits -= 6;
                sb.append(ALPHABET[(buffer >> bits) & 0x3f]);
            }
            buffer &= (1 << bits) - 1;
        }
        if (bits > 0) {
            sb.append(ALPHABET[(buffer << (6 - bits)) & 0x3f]);
        }
        while (sb.length() % 4 != 0) {
            sb.append('=');
        }
        return sb.toString();
    }
}
