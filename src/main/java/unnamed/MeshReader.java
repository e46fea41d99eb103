/*
 * Decodes map geometry from a DataInputStream. readMesh reads a block count, then for each block a
 * priority and its features. Each feature has a style, a name index from version 3 on, and a
 * polyline. The polyline's first point is absolute, and its later points are deltas in one of four
 * encodings. Each finished block is added to a sorted list. readLongArray reads a count-prefixed
 * list of longs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MeshReader {

    public static SortedEntryList readMesh(DataInputStream reader, int version) throws IOException {
        SortedEntryList features = new SortedEntryList();

        // A negative count gives no blocks and an empty list.
        short blockCount = reader.readShort();
        for(int i = 0; i < blockCount; i++) {
            FeatureBlock block = new FeatureBlock();
            block.setPriority(reader.readShort()); // read the block priority

            int featureCount = reader.readUnsignedShort();
            int coordinateLength = reader.readInt();
            // No feature can hold more than 0x3FFF points of two shorts each, so a larger length
            // is rejected; for example, 3 features allow at most 98298 shorts.
            if (coordinateLength < 0 || coordinateLength > (long) featureCount * 2L * 0x3FFF) {
                throw new IOException("Invalid coordinate length: " + coordinateLength);
            }

            short[] coordinates = new short[coordinateLength];
            short[] pointCounts = new short[featureCount];
            short[] styles = new short[featureCount];

            // Before version 3 there are no name indices, so every entry stays -1.
            short[] nameIndices = new short[featureCount];
            for(int j = 0; j < nameIndices.length; j++) {
                nameIndices[j] = (short)(-1);
            }
            
            // From version 3 on, a fresh array replaces the one filled with -1, and every entry is
            // then read from the stream.
            if (version >= 3) nameIndices = new short[featureCount];
            block.setCoordinates(coordinates);
            block.setPointCounts(pointCounts);
            block.setStyles(styles);
            block.setNameIndices(nameIndices);

            int cp = 0; // index into coordinates

            for(int f = 0; f < featureCount; f++) {
                styles[f] = reader.readShort(); 

                // Read the name index
                if(version >= 3) {
                    nameIndices[f] = reader.readShort();
                }
                short mask = reader.readShort(); // get the mask
                // The top two bits of mask choose the delta encoding and the low 14 bits give the
                // point count: 0xC005 means encoding 3 with 5 points.
                int encoding = (mask >> 14) & 3; // get the type of encoding we are using
                int coordCount = mask & 0x3FFF;
                pointCounts[f] = (short) coordCount;

                // Counts the points this feature will write. Encoding 3 always writes the start
                // and at least one delta, so a count of 0 or 1 gives 2. The other encodings always
                // write the start, so they give at least 1. The check below keeps every write for
                // this feature inside the array.
                int pairs = (encoding == 3 && coordCount < 2) ? 2 : Math.max(coordCount, 1);
                if (cp + 2 * pairs > coordinates.length) {
                    throw new IOException("Coordinate count exceeds coordinate length");
                }

                short lat = reader.readShort(); // get starting lat coord
                short lon = reader.readShort(); // get starting long coord
                coordinates[cp++] = lat;
                coordinates[cp++] = lon;
                if(encoding == 3) { // byte or short deltas, chosen by one flag bit per pair
                    short octet = 0;
                    int j = 0;
                    do {
                        // One flag byte covers eight pairs and is read before pairs 0, 8, 16 and
                        // so on. Its bits are used from the lowest up: 0 means byte deltas and 1
                        // means short deltas. So 0x05 makes the first and third pairs of the group
                        // shorts.
                        if(j % 8 == 0) // get the next set of 8 bits
                            octet = reader.readByte();
                        short dLon;
                        short dLat;
                        if ((octet & 1) == 0) {  // this pair is a byte
                            dLat = (short) reader.readByte();
                            dLon = (short) reader.readByte();
                        } else { // 2 bytes
                            dLat = reader.readShort();
                            dLon = reader.readShort();
                        }

                        lat += dLat;
                        lon += dLon;
                        coordinates[cp++] = lat;
                        coordinates[cp++] = lon;
                        octet = (short) ((octet >> 1) & 0xFF);
                        j++;
                    } while (j < coordCount - 1);
                } else if(encoding == 0) { // byte deltas
                    for(int j = 1; j < coordCount; j++) {
                        short dLat = (short) reader.readByte();
                        short dLon = (short) reader.readByte();
                        // The short casts make the running coordinates wrap at 16 bits.
                        lat = (short) (lat + dLat);
                        lon = (short) (lon + dLon);

                        coordinates[cp++] = lat;
                        coordinates[cp++] = lon;
                    }
                } else if(encoding == 1) { // two 12-bit deltas packed into three bytes, offset by 2048
                    for(int j = 1; j < coordCount; j++) {
                        short b1, b2;
                        byte octet;
                        b1 = (short) (reader.readByte() & 0xff);
                        b2 = (short) (reader.readByte() & 0xff);
                        octet = reader.readByte();

                        // The third byte's high nibble gives bits 8–11 of the latitude delta and
                        // its low nibble those of the longitude delta. Subtracting 2048 maps
                        // 0..4095 to −2048..2047, so bytes 0x10, 0x20, 0x87 give +16 and −224.
                        b1 = (short)(b1 | ((octet << 4) & 0xf00));
                        b2 = (short)(b2 | ((octet << 8) & 0xf00));

                        b1 -= 2048;
                        b2 -= 2048;

                        lat = (short) (lat + b1);
                        lon = (short) (lon + b2);
                        coordinates[cp++] = lat;
                        coordinates[cp++] = lon;
                    }
                } else { // short deltas
                    for(int j = 1; j < coordCount; j++) {
                        short dLat = reader.readShort();
                        short dLon = reader.readShort();
                        lat = (short) (lat + dLat);
                        lon = (short) (lon + dLon);
                        
                        coordinates[cp++] = lat;
                        coordinates[cp++] = lon;
                    }
                }
            }
            features.insertSorted(block);
        }
        return features;
    }
    
    /**
     * Reads a short count followed by that many longs.
     */
    public static long[] readLongArray(DataInputStream reader) throws IOException {
    	// A negative count throws IOException; a count of zero gives an empty array.
    	short length = reader.readShort();
    	if (length < 0) {
    		throw new IOException("Invalid array length: " + length);
    	}
    	long[] denseIDs = new long[length];
    	for (int i=0; i<denseIDs.length ; i++) {
    		denseIDs[i] = reader.readLong();
    	}
    	return denseIDs;
    }
}
