/*
 * Decodes a binary stream into a caller-supplied TileBundle and returns that same bundle. The
 * stream starts with a fixed magic int and a 4-byte payload length, followed by tags. Each tag has
 * a 1-byte type and a 24-bit length, and a switch sends it to an inline case or a static read
 * helper. Each handler either adds a record to tileBundle.items or sets a bundle field such as
 * ints, strings, shortPairs, cursor, bounds or count/total. It returns the number of bytes it
 * consumed, and that number must equal the declared tag length or a FormatException is thrown. The
 * do/while body always ends in a break, so one call parses exactly one magic-prefixed block.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class TagStreamParser
{
    public final TileBundle parse(final TileBundle tileBundle, final InputStream inputStream) throws IOException, FormatException {
        final DataInputStream dataInputStream = new DataInputStream(inputStream);
        int magic = 0;
        do {
            // A magic value other than the expected constant is rejected before anything is read
            // into the bundle.
            if ((magic = dataInputStream.readInt()) != -782496851) {
                throw new FormatException("Bad Magic Number");
            }
            final int dataLength = dataInputStream.readInt();
            int bytesRead;
            // Each pass adds the payload size plus the 4 header bytes (type and 24-bit length).
            // The test is !=, so the tag sizes must add up exactly to dataLength for the loop to
            // end cleanly.
            for (int offset = 0; offset != dataLength; offset = offset + (bytesRead + 4)) {
                // each tag starts with a one-byte type and a three-byte length
                final byte tag = dataInputStream.readByte();
                // Builds the 24-bit length from a high byte and a low unsigned short; for example,
                // bytes 0x01 0x00 0x10 give 0x010010 = 65552.
                final int length = dataInputStream.readUnsignedByte() << 16 & 0xFF0000 | dataInputStream.readUnsignedShort();
                // Cases that don't set bytesRead leave it at 0, so the check after the switch
                // compares 0 with the declared length.
                bytesRead = 0;
                switch (tag) {
                    case 0:
                    case 22: {
                        bytesRead = length;
                        // A leading byte is skipped. Length 17 or more also means 16 bytes of
                        // bounds. Exactly 20 adds a short and a byte for count and total: 1 + 16 +
                        // 2 + 1 = 20.
                        dataInputStream.readUnsignedByte();
                        if (bytesRead >= 17) {
                            tileBundle.setBounds(dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt());
                        }
                        if (bytesRead == 20) {
                            final int count = dataInputStream.readUnsignedShort();
                            final int total = dataInputStream.readUnsignedByte();
                            tileBundle.count = count;
                            tileBundle.total = total;
                            break;
                        }
                        break;
                    }
                    case 10: {
                        bytesRead = length;
                        final byte[] array = new byte[bytesRead];
                        // The array is allocated before this check, so a zero length adds no
                        // ByteBlock but still passes the length check because bytesRead equals
                        // length.
                        if (bytesRead <= 0) {
                            break;
                        }
                        readFully(dataInputStream, array, bytesRead);
                        tileBundle.items.addElement(new ByteBlock(array));
                        break;
                    }
                    case 16: {
                        final int blockLength = dataInputStream.readInt();
                        // Tag 16 carries its own 4-byte length, which must equal the tag length
                        // minus those 4 bytes; for example, a tag length of 10 requires an inner
                        // length of 6.
                        if (blockLength < 0 || blockLength != length - 4) {
                            throw new FormatException("Tag length did not match data read");
                        }
                        final byte[] block = new byte[blockLength];
                        readFully(dataInputStream, block, blockLength);
                        tileBundle.items.addElement(new PrefixedBlock(block));
                        bytesRead = blockLength + 4;
                        break;
                    }
                    case 19: {
                        bytesRead = length;
                        final byte[] block = new byte[bytesRead];
                        readFully(dataInputStream, block, bytesRead);
                        tileBundle.items.addElement(new RawBlock(block));
                        break;
                    }
                    case 21: {
                        bytesRead = length;
                        // The first payload byte is a flag and the rest is the block. The flag is
                        // read before the length is checked, so a zero length fails only after one
                        // extra byte has been consumed.
                        final byte flag = dataInputStream.readByte();
                        if (bytesRead < 1) {
                            throw new FormatException("Tag length did not match data read");
                        }
                        final byte[] block = new byte[bytesRead - 1];
                        readFully(dataInputStream, block, bytesRead - 1);
                        tileBundle.items.addElement(new TaggedBlock(flag, block));
                        break;
                    }
                    case 2:
                    case 3:
                    case 9: {
                        // Types 2, 3 and 9 are known but refused outright, unlike unknown types,
                        // which reach the default case.
                        throw new FormatException("Unsupported Tag");
                    }
                    case -2: {
                        // A fixed 4 bytes: the cursor short, then a second short that is read and
                        // discarded.
                        bytesRead = 4;
                        final int cursor = dataInputStream.readUnsignedShort();
                        dataInputStream.readUnsignedShort();
                        tileBundle.cursor = cursor;
                        break;
                    }
                    case 33: {
                        // A fixed 10 bytes: one signed short followed by two ints.
                        bytesRead = 10;
                        tileBundle.items.addElement(new TimedRecord(dataInputStream.readShort(), dataInputStream.readInt(), dataInputStream.readInt()));
                        break;
                    }
                    case 32:
                    case 30:
                    case 29:
                    case 28:
                    case 27: {
                        bytesRead = length;
                        final byte[] data = new byte[bytesRead];
                        readFully(dataInputStream, data, data.length);
                        tileBundle.items.addElement(new TypedData(tag, data));
                        break;
                    }
                    case 8: {
                        // A fixed 22 bytes: six shorts (12), one int (4) and three shorts (6).
                        bytesRead = 22;
                        final int word0 = dataInputStream.readUnsignedShort();
                        final int word1 = dataInputStream.readUnsignedShort();
                        final int word2 = dataInputStream.readUnsignedShort();
                        final int word3 = dataInputStream.readUnsignedShort();
                        final int word4 = dataInputStream.readUnsignedShort();
                        final int word5 = dataInputStream.readUnsignedShort();
                        final int firstInt = dataInputStream.readInt();
                        final int word6 = dataInputStream.readUnsignedShort();
                        final int word7 = dataInputStream.readUnsignedShort();
                        final int word8 = dataInputStream.readUnsignedShort();
                        // The constructor order swaps word2/word3 and word4/word5. The slot that
                        // tags 13 and 23 fill from a second int is instead derived as firstInt /
                        // 25 (for example, 100 gives 4). The last five slots are filled with
                        // 65535.
                        tileBundle.items.addElement(new GuidancePoint(word0, word1, word3, word2, word5, word4, firstInt, word6, word7, word8, firstInt / 25, 65535, 65535, 65535, 65535, 65535));
                        break;
                    }
                    case 23: {
                        // A fixed 36 bytes: the 22-byte layout of tag 8, then an int (4) and five
                        // shorts (10).
                        bytesRead = 36;
                        final int word0 = dataInputStream.readUnsignedShort();
                        final int word1 = dataInputStream.readUnsignedShort();
                        final int word2 = dataInputStream.readUnsignedShort();
                        final int word3 = dataInputStream.readUnsignedShort();
                        final int word4 = dataInputStream.readUnsignedShort();
                        final int word5 = dataInputStream.readUnsignedShort();
                        final int firstInt = dataInputStream.readInt();
                        final int word6 = dataInputStream.readUnsignedShort();
                        final int word7 = dataInputStream.readUnsignedShort();
                        final int word8 = dataInputStream.readUnsignedShort();
                        final int secondInt = dataInputStream.readInt();
                        final int word9 = dataInputStream.readUnsignedShort();
                        final int word10 = dataInputStream.readUnsignedShort();
                        final int word11 = dataInputStream.readUnsignedShort();
                        final int word12 = dataInputStream.readUnsignedShort();
                        final int word13 = dataInputStream.readUnsignedShort();
                        // Beyond the swaps shared with tag 8, the last five words are passed in
                        // the order word9, word11, word12, word13, word10.
                        tileBundle.items.addElement(new GuidancePoint(word0, word1, word3, word2, word5, word4, firstInt, word6, word7, word8, secondInt, word9, word11, word12, word13, word10));
                        break;
                    }
                    case 24: {
                        bytesRead = length;
                        // A 2-byte signed short comes first and the rest is payload. A length
                        // under 2 is rejected only after that short has been read.
                        final short hashValue = dataInputStream.readShort();
                        if (bytesRead < 2) {
                            throw new FormatException("Tag length did not match data read");
                        }
                        final byte[] data = new byte[bytesRead - 2];
                        readFully(dataInputStream, data, data.length);
                        tileBundle.items.addElement(new ConstantHashFunction(hashValue, data));
                        break;
                    }
                    case 13: {
                        // A fixed 28 bytes: the 22-byte layout of tag 8, then an int (4) and one
                        // short (2). The remaining four slots are filled with 65535.
                        bytesRead = 28;
                        final int word0 = dataInputStream.readUnsignedShort();
                        final int word1 = dataInputStream.readUnsignedShort();
                        final int word2 = dataInputStream.readUnsignedShort();
                        final int word3 = dataInputStream.readUnsignedShort();
                        final int word4 = dataInputStream.readUnsignedShort();
                        final int word5 = dataInputStream.readUnsignedShort();
                        final int firstInt = dataInputStream.readInt();
                        final int word6 = dataInputStream.readUnsignedShort();
                        final int word7 = dataInputStream.readUnsignedShort();
                        final int word8 = dataInputStream.readUnsignedShort();
                        final int secondInt = dataInputStream.readInt();
                        final int word9 = dataInputStream.readUnsignedShort();
                        tileBundle.items.addElement(new GuidancePoint(word0, word1, word3, word2, word5, word4, firstInt, word6, word7, word8, secondInt, word9, 65535, 65535, 65535, 65535));
                        break;
                    }
                    case 26: {
                        bytesRead = readShortPairs(dataInputStream, tileBundle, length);
                        break;
                    }
                    case 5: {
                        bytesRead = readIndexedShorts(dataInputStream, tileBundle);
                        break;
                    }
                    case 18: {
                        bytesRead = readExtendedRecordB(dataInputStream, tileBundle);
                        break;
                    }
                    case 34: {
                        bytesRead = readExtendedRecordC(dataInputStream, tileBundle);
                        break;
                    }
                    case 25: {
                        bytesRead = readBranchTable(dataInputStream, tileBundle);
                        break;
                    }
                    case 11: {
                        bytesRead = readIndexedRecordC(dataInputStream, tileBundle);
                        break;
                    }
                    case 14: {
                        bytesRead = readPackedPairs(dataInputStream, tileBundle, length);
                        break;
                    }
                    case 4: {
                        bytesRead = readStringTable(dataInputStream, tileBundle, length);
                        break;
                    }
                    case 15: {
                        bytesRead = readExtendedRecordA(dataInputStream, tileBundle);
                        break;
                    }
                    case 17: {
                        bytesRead = readShortArray(dataInputStream, tileBundle, length);
                        break;
                    }
                    case 6: {
                        bytesRead = readIndexedShortsB(dataInputStream, tileBundle);
                        break;
                    }
                    case 12: {
                        // Tag 12 reads two unsigned bytes and an unsigned short (4 bytes) and
                        // fills the fourth AlertIcon slot with -1. Tag 20 reads that slot from a
                        // further short.
                        tileBundle.items.addElement(new AlertIcon(dataInputStream.readUnsignedByte(), dataInputStream.readUnsignedByte(), dataInputStream.readUnsignedShort(), -1));
                        bytesRead = 4;
                        break;
                    }
                    case 20: {
                        bytesRead = 6;
                        tileBundle.items.addElement(new AlertIcon(dataInputStream.readUnsignedByte(), dataInputStream.readUnsignedByte(), dataInputStream.readUnsignedShort(), dataInputStream.readUnsignedShort()));
                        break;
                    }
                    case 7: {
                        // A fixed 7 bytes: a short, a byte and two shorts, passed to RoutePoint in
                        // read order.
                        bytesRead = 7;
                        tileBundle.items.addElement(new RoutePoint(dataInputStream.readUnsignedShort(), dataInputStream.readUnsignedByte(), dataInputStream.readUnsignedShort(), dataInputStream.readUnsignedShort()));
                        break;
                    }
                    case 1: {
                        bytesRead = readIntPairs(dataInputStream, tileBundle, length);
                        break;
                    }
                    default: {
                        throw new FormatException("Illegal tag value");
                    }
                }
                // This single check guards every tag type, so a handler that returns a count
                // different from what it actually consumed hides any mismatch from it.
                if (bytesRead != length) {
                    throw new FormatException("Tag length did not match data read");
                }
            }
            break;
        } while (true);
        return tileBundle;
    }
    
    /**
     * Loops until length bytes have been copied into the array, advancing offset by each partial
     * read. When available() reports 0 it sleeps 500 ms before reading and ignores any exception
     * from the sleep. A read returning -1 throws EOFException. A length of 0 still performs one
     * read call, asking for 0 bytes.
     */
    private static void readFully(final DataInputStream dataInputStream, final byte[] array, final int length) throws IOException {
        int offset = 0;
        int read;
        do {
            if (dataInputStream.available() == 0) {
                try {
                    Thread.sleep(500L);
                }
                catch (final Exception ex) {}
            }
            read = dataInputStream.read(array, offset, length - offset);
            if (read >= 0) {
                continue;
            }
            throw new EOFException("read -1 from buffer");
        } while ((offset += read) < length);
    }
    
    /**
     * Reads length / 8 pairs of ints interleaved into one array and replaces tileBundle.ints. A
     * length of 20 gives 2 pairs and returns 16, which then fails the length check, so the length
     * must be a multiple of 8.
     */
    private static int readIntPairs(final DataInputStream dataInputStream, final TileBundle tileBundle, final int length) throws IOException {
        int bytesRead = 0;
        final int[] array = new int[length / 8 << 1];
        final int pairCount = length / 8;
        for (int i = 0; i < pairCount; ++i, bytesRead += 8) {
            final int first = dataInputStream.readInt();
            final int second = dataInputStream.readInt();
            array[i << 1] = first;
            array[(i << 1) + 1] = second;
        }
        tileBundle.ints = array;
        return bytesRead;
    }
    
    /**
     * Each 3-byte group yields two ints, and the array holds twice the group count; for example,
     * length 7 gives 2 groups, 4 ints and a return of 6.
     */
    private static int readPackedPairs(final DataInputStream dataInputStream, final TileBundle tileBundle, final int length) throws IOException {
        int bytesRead = 0;
        final int[] array = new int[length / 3 << 1];
        final int pairCount = length / 3;
        for (int i = 0; i < pairCount; ++i, bytesRead += 3) {
            // three bytes hold two 12-bit values, each stored in the top bits of an int
            final int high = 0xFF & dataInputStream.readUnsignedByte();
            final int middle = dataInputStream.readUnsignedByte();
            // Bytes 0xAB 0xCD 0xEF give packed 0xABCDEF. The first value is 0xABC << 20 =
            // 0xABC00000 and the second is 0xDEF << 20.
            final int packed = (high << 8 | middle) << 8 | dataInputStream.readUnsignedByte();
            final int first = (packed >> 12 & 0xFFF) << 20;
            final int second = (packed & 0xFFF) << 20;
            array[i << 1] = first;
            array[(i << 1) + 1] = second;
        }
        tileBundle.ints = array;
        return bytesRead;
    }
    
    /**
     * readUTF consumes a 2-byte length prefix plus the encoded bytes for each entry. This method
     * returns the declared length rather than the count of bytes consumed, so the check after the
     * switch always passes for tag 4.
     */
    private static int readStringTable(final DataInputStream dataInputStream, final TileBundle tileBundle, final int length) throws IOException {
        final Vector vector = new Vector();
        String entry;
        // the table ends with an empty string
        do {
            entry = dataInputStream.readUTF();
            if (entry.length() > 0) {
                vector.addElement(entry);
            }
        } while (entry.length() > 0);
        tileBundle.strings = new String[vector.size()];
        vector.copyInto(tileBundle.strings);
        return length;
    }
    
    /**
     * Layout: short, byte, short, then an unsigned byte count (0 to 255) of shorts. The 6 fixed
     * bytes plus 2 per entry give the return value; a count of 3 returns 12.
     */
    private static int readIndexedShorts(final DataInputStream dataInputStream, final TileBundle tileBundle) throws IOException {
        final int firstWord = dataInputStream.readUnsignedShort();
        final int markerByte = dataInputStream.readUnsignedByte();
        final int secondWord = dataInputStream.readUnsignedShort();
        final int count;
        final int[] array = new int[count = dataInputStream.readUnsignedByte()];
        for (int i = 0; i < count; ++i) {
            array[i] = dataInputStream.readUnsignedShort();
        }
        tileBundle.items.addElement(new RouteStartMarker(firstWord, markerByte, secondWord, array));
        return 6 + count * 2;
    }
    
    /**
     * Same layout and byte count as readIndexedShorts, but the values are wrapped in a
     * RouteEndMarker.
     */
    private static int readIndexedShortsB(final DataInputStream dataInputStream, final TileBundle tileBundle) throws IOException {
        final int firstWord = dataInputStream.readUnsignedShort();
        final int markerByte = dataInputStream.readUnsignedByte();
        final int secondWord = dataInputStream.readUnsignedShort();
        final int count;
        final int[] array = new int[count = dataInputStream.readUnsignedByte()];
        for (int i = 0; i < count; ++i) {
            array[i] = dataInputStream.readUnsignedShort();
        }
        tileBundle.items.addElement(new RouteEndMarker(firstWord, markerByte, secondWord, array));
        return 6 + count * 2;
    }
    
    /**
     * The fixed part is byte, int, int, byte and a short count: 1 + 4 + 4 + 1 + 2 = 12 bytes, plus
     * 2 per entry. The extraWord slot of ChainSegment is filled with 65535 and the three trailing
     * int slots with -1.
     */
    private static int readIndexedRecordC(final DataInputStream dataInputStream, final TileBundle tileBundle) throws IOException {
        final int leadByte = dataInputStream.readUnsignedByte();
        final int firstInt = dataInputStream.readInt();
        final int secondInt = dataInputStream.readInt();
        final int flagByte = dataInputStream.readUnsignedByte();
        final int count = dataInputStream.readUnsignedShort();
        final int[] array = new int[count];
        for (int i = 0; i < count; ++i) {
            array[i] = dataInputStream.readUnsignedShort();
        }
        tileBundle.items.addElement(new ChainSegment(leadByte, firstInt, secondInt, flagByte, array, 65535, -1, -1, -1));
        return 12 + count * 2;
    }
    
    /**
     * Reads length >> 1 shorts and returns the bytes consumed, so an odd length fails the check;
     * for example, length 7 reads 3 shorts and returns 6.
     */
    private static int readShortArray(final DataInputStream dataInputStream, final TileBundle tileBundle, final int length) throws IOException {
        final int count;
        final int[] array = new int[count = length >> 1];
        for (int i = 0; i < count; ++i) {
            array[i] = dataInputStream.readUnsignedShort();
        }
        return count << 1;
    }
    
    /**
     * The fixed part is 14 bytes: the 12-byte layout of readIndexedRecordC with an extra short
     * read before the count. The three trailing ChainSegment slots are filled with -1.
     */
    private static int readExtendedRecordA(final DataInputStream dataInputStream, final TileBundle tileBundle) throws IOException {
        final int leadByte = dataInputStream.readUnsignedByte();
        final int firstInt = dataInputStream.readInt();
        final int secondInt = dataInputStream.readInt();
        final int flagByte = dataInputStream.readUnsignedByte();
        final int extraWord = dataInputStream.readUnsignedShort();
        final int count;
        final int[] array = new int[count = dataInputStream.readUnsignedShort()];
        for (int i = 0; i < count; ++i) {
            array[i] = dataInputStream.readUnsignedShort();
        }
        tileBundle.items.addElement(new ChainSegment(leadByte, firstInt, secondInt, flagByte, array, extraWord, -1, -1, -1));
        return 14 + count * 2;
    }
    
    /**
     * The count is read before three more ints, but the entries follow those ints. The fixed part
     * is 14 + 12 = 26 bytes, plus 2 per entry.
     */
    private static int readExtendedRecordB(final DataInputStream dataInputStream, final TileBundle tileBundle) throws IOException {
        final int leadByte = dataInputStream.readUnsignedByte();
        final int firstInt = dataInputStream.readInt();
        final int secondInt = dataInputStream.readInt();
        final int flagByte = dataInputStream.readUnsignedByte();
        final int extraWord = dataInputStream.readUnsignedShort();
        final int count;
        final int[] array = new int[count = dataInputStream.readUnsignedShort()];
        final int thirdInt = dataInputStream.readInt();
        final int fourthInt = dataInputStream.readInt();
        final int fifthInt = dataInputStream.readInt();
        for (int i = 0; i < count; ++i) {
            array[i] = dataInputStream.readUnsignedShort();
        }
        tileBundle.items.addElement(new ChainSegment(leadByte, firstInt, secondInt, flagByte, array, extraWord, thirdInt, fourthInt, fifthInt));
        return 26 + count * 2;
    }
    
    /**
     * Reads length / 4 pairs of signed shorts into tileBundle.shortPairs. Any remainder of 1 to 3
     * bytes makes the returned count fall short of length.
     */
    private static int readShortPairs(final DataInputStream dataInputStream, final TileBundle tileBundle, final int length) throws IOException {
        final int count;
        final short[][] pairs = new short[count = length / 4][2];
        for (int i = 0; i < count; ++i) {
            pairs[i][0] = dataInputStream.readShort();
            pairs[i][1] = dataInputStream.readShort();
        }
        tileBundle.shortPairs = pairs;
        return count << 2;
    }
    
    /**
     * The byte count is kept as it goes: 5 for the head (short, short, byte) and 1 for the exit
     * count, then per exit 5 for its header and 1 for its point count, and 7 for each point
     * (short, byte, int). For example, one exit with two points gives 6 + 6 + 14 = 26.
     */
    private static int readBranchTable(final DataInputStream dataInputStream, final TileBundle tileBundle) throws IOException {
        int bytesRead = 0;
        final RouteStep routeStep = new RouteStep(tileBundle, dataInputStream.readShort(), dataInputStream.readShort(), dataInputStream.readByte());
        bytesRead += 5;
        // Both counts are signed bytes, so values above 127 come out negative and the array
        // allocation throws NegativeArraySizeException.
        final byte exitCount = dataInputStream.readByte();
        ++bytesRead;
        final TileHeader[] exits = new TileHeader[exitCount];
        routeStep.setExits(exits);
        for (int i = 0; i < exitCount; ++i) {
            final TileHeader tileHeader = new TileHeader(dataInputStream.readShort(), dataInputStream.readShort(), dataInputStream.readByte());
            bytesRead += 5;
            exits[i] = tileHeader;
            final TrackPoint[] items = new TrackPoint[dataInputStream.readByte()];
            // The array is attached to its header before it is filled, so the header holds a
            // reference to the same array whose entries are set below.
            tileHeader.setItems(items);
            ++bytesRead;
            for (int j = 0; j < items.length; ++j) {
                items[j] = new TrackPoint(dataInputStream.readShort(), dataInputStream.readByte(), dataInputStream.readInt());
                bytesRead += 7;
            }
        }
        tileBundle.items.addElement(routeStep);
        return bytesRead;
    }
    
    /**
     * The layout of readExtendedRecordB followed by two signed shorts before the entries: a fixed
     * 26 + 4 = 30 bytes, plus 2 per entry.
     */
    private static int readExtendedRecordC(final DataInputStream dataInputStream, final TileBundle tileBundle) throws IOException {
        final int leadByte = dataInputStream.readUnsignedByte();
        final int firstInt = dataInputStream.readInt();
        final int secondInt = dataInputStream.readInt();
        final int flagByte = dataInputStream.readUnsignedByte();
        final int extraWord = dataInputStream.readUnsignedShort();
        final int count;
        final int[] array = new int[count = dataInputStream.readUnsignedShort()];
        final int thirdInt = dataInputStream.readInt();
        final int fourthInt = dataInputStream.readInt();
        final int fifthInt = dataInputStream.readInt();
        final short firstShort = dataInputStream.readShort();
        final short secondShort = dataInputStream.readShort();
        for (int i = 0; i < count; ++i) {
            array[i] = dataInputStream.readUnsignedShort();
        }
        tileBundle.items.addElement(new ChainSegment(leadByte, firstInt, secondInt, flagByte, array, extraWord, thirdInt, fourthInt, fifthInt, firstShort, secondShort));
        return 30 + count * 2;
    }
}
