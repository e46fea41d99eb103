/*
 * Decodes a tagged binary tile stream into a TileData supplied by the caller. parse checks a
 * leading magic int and reads the total payload length. It then walks tag headers of one type byte
 * and a 24-bit length, handling each tag inline or in a private read helper. Most tags append one
 * record object to data.records, while a few set fields such as version, bounds, points, strings
 * or shortPairs. Each handler yields the byte count it reports as consumed, and parse compares
 * that with the header length. Any throwable, checked or not, leaves parse unchanged through
 * rethrow.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Has no fields; parse writes only into the TileData it is given and returns that same object.
 */
public final class SceneParser {
   /**
    * Records are appended to data.records, so reusing a TileData keeps records from an earlier
    * parse alongside the new ones.
    */
   public final TileData parse(TileData data, InputStream input) {
      try {
         DataInputStream stream = new DataInputStream(input);
         // offset counts bytes after the two leading ints, including each 4-byte tag header.
         int offset = 0;
         // A wrong first int stops parsing before any field of data is changed.
         if(stream.readInt() != -782496851) {
            throw new ParseException("Bad Magic Number");
         }

         // The loop ends only when offset lands exactly on totalLength.
         int totalLength = stream.readInt();
         int consumed;
         // each tag is one type byte and a 24-bit payload length, followed by the payload
         for(; offset != totalLength; offset += consumed + 4) {
            byte tag = stream.readByte();
            // Combines one byte and one unsigned short into a 24-bit length; bytes 0x00 0x01 0x02
            // give 0x000102 = 258.
            int length = (stream.readUnsignedByte() << 16) & 16711680 | stream.readUnsignedShort();
            switch(tag) {
            // Reads two shorts and keeps only the first, so the header length must be 4.
            case -2: {
               int version = stream.readUnsignedShort();
               stream.readUnsignedShort();
               data.version = version;
               consumed = 4;
               break;
            }
            case 0:
            case 22: {
               // Skips one byte. A length of 17 or more adds four bound ints (1 + 16 bytes), and
               // exactly 20 also adds a short code and a flags byte (17 + 3).
               stream.readUnsignedByte();
               if(length >= 17) {
                  data.setBounds(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
               }

               if(length == 20) {
                  int code = stream.readUnsignedShort();
                  int flags = stream.readUnsignedByte();
                  data.headerCode = code;
                  data.flags = flags;
               }

               consumed = length;
               break;
            }
            case 1:
               consumed = readIntTable(stream, data, length);
               break;
            case 2:
               // Tags 2, 3 and 9 are rejected here, and the default case rejects 31 and any other
               // unlisted value.
               throw new ParseException("Unsupported Tag");
            case 3:
               throw new ParseException("Unsupported Tag");
            case 4:
               consumed = readStrings(stream, data, length);
               break;
            case 5:
               consumed = readIndexedRecord(stream, data);
               break;
            case 6:
               consumed = readIndexedRecordWide(stream, data);
               break;
            case 7: {
               // Fixed 7-byte record: short, byte, short, short.
               int id = stream.readUnsignedShort();
               int ti = stream.readUnsignedByte();
               int ord = stream.readUnsignedShort();
               int sub = stream.readUnsignedShort();
               IndexRange ir = new IndexRange(id, ti, ord, sub);
               data.records.addElement(ir);
               consumed = 7;
               break;
            }
            case 8: {
               // Fixed 22-byte layout: six shorts, an int distance and three shorts.
               int maneuverType = stream.readUnsignedShort();
               int exitNumber = stream.readUnsignedShort();
               int primaryNameIndex = stream.readUnsignedShort();
               int secondaryNameIndex = stream.readUnsignedShort();
               int towardNameIndex = stream.readUnsignedShort();
               int flags = stream.readUnsignedShort();
               int distance = stream.readInt();
               int coordinateIndex = stream.readUnsignedShort();
               int pointIndex = stream.readUnsignedShort();
               int textIndex = stream.readUnsignedShort();
               // Time is derived from distance because this tag carries none; a distance of 1000
               // gives 40, and integer division drops any remainder.
               int time = distance/25;
               // The constructor takes secondary before primary and flags before toward, unlike
               // the read order; the five later fields are set to 65535.
               FrameRecord fr = new FrameRecord(maneuverType, exitNumber, secondaryNameIndex, primaryNameIndex, flags, towardNameIndex, distance, coordinateIndex, pointIndex, textIndex, time, 65535, 65535, 65535, 65535, 65535);
               data.records.addElement(fr);
               consumed = 22;
               break;
            }
            case 9:
               throw new ParseException("Unsupported Tag");
            case 10: {
               byte[] bytes = new byte[length];
               // A zero length adds no record and still matches consumed 0.
               if(length > 0) {
                  readFully(stream, bytes, length);
                  BinaryPayload bp = new BinaryPayload(bytes);
                  data.records.addElement(bp);
               }

               consumed = length;
               break;
            }
            case 11:
               consumed = readSizedRecord(stream, data);
               break;
            case 12: {
               int first = stream.readUnsignedByte();
               int second = stream.readUnsignedByte();
               int value = stream.readUnsignedShort();
               // This short form gives IconInfo -1 as its fourth value; tag 20 reads that value
               // from the stream.
               data.records.addElement(new IconInfo(first, second, value, -1));
               consumed = 4;
               break;
            }
            case 13: {
               int maneuverType = stream.readUnsignedShort();
               int exitNumber = stream.readUnsignedShort();
               int primaryNameIndex = stream.readUnsignedShort();
               int secondaryNameIndex = stream.readUnsignedShort();
               int towardNameIndex = stream.readUnsignedShort();
               int flags = stream.readUnsignedShort();
               int distance = stream.readInt();
               int coordinateIndex = stream.readUnsignedShort();
               int pointIndex = stream.readUnsignedShort();
               int textIndex = stream.readUnsignedShort();
               // Same layout as tag 8, except that time is read rather than derived and a
               // next-road short follows, giving 22 + 4 + 2 = 28.
               int time = stream.readInt();
               int nextRoadIndex = stream.readUnsignedShort();
               FrameRecord fr = new FrameRecord(maneuverType, exitNumber, secondaryNameIndex, primaryNameIndex, flags, towardNameIndex, distance, coordinateIndex, pointIndex, textIndex, time, nextRoadIndex, 65535, 65535, 65535, 65535);
               data.records.addElement(fr);
               consumed = 28;
               break;
            }
            case 14:
               consumed = readPackedTable(stream, data, length);
               break;
            case 15:
               consumed = readWideRecord(stream, data);
               break;
            case 16: {
               int size = stream.readInt();
               // The inner size must equal the header length minus its own 4 bytes; a length of 14
               // needs a size of 10.
               if(size < 0 || size != length - 4) {
                  throw new ParseException("Tag length did not match data read");
               }

               byte[] bytes = new byte[size];
               readFully(stream, bytes, size);
               TypedData typed = new TypedData(tag, bytes);
               data.records.addElement(typed);
               consumed = size + 4;
               break;
            }
            case 17:
               consumed = readShortArray(stream, data, length);
               break;
            case 18:
               consumed = readExtendedRecord(stream, data);
               break;
            case 19: {
               byte[] bytes = new byte[length];
               readFully(stream, bytes, length);
               data.records.addElement(new ZeroComparator(bytes));
               consumed = length;
               break;
            }
            case 20: {
               int first = stream.readUnsignedByte();
               int second = stream.readUnsignedByte();
               int value = stream.readUnsignedShort();
               int extra = stream.readUnsignedShort();
               data.records.addElement(new IconInfo(first, second, value, extra));
               consumed = 6;
               break;
            }
            case 21: {
               // A zero length would leave no byte for kind, so it is rejected before reading.
               if(length < 1) {
                  throw new ParseException("Tag length did not match data read");
               }

               byte kind = stream.readByte();
               byte[] bytes = new byte[length - 1];
               readFully(stream, bytes, length - 1);
               NoMatchLookup nml = new NoMatchLookup(kind, bytes);
               data.records.addElement(nml);
               consumed = length;
               break;
            }
            case 23: {
               int maneuverType = stream.readUnsignedShort();
               int exitNumber = stream.readUnsignedShort();
               int primaryNameIndex = stream.readUnsignedShort();
               int secondaryNameIndex = stream.readUnsignedShort();
               int towardNameIndex = stream.readUnsignedShort();
               int flags = stream.readUnsignedShort();
               int distance = stream.readInt();
               int coordinateIndex = stream.readUnsignedShort();
               int pointIndex = stream.readUnsignedShort();
               int textIndex = stream.readUnsignedShort();
               int time = stream.readInt();
               int nextRoadIndex = stream.readUnsignedShort();
               // kind is read before the last three shorts but passed last; the 8 extra bytes make
               // 28 + 8 = 36.
               int kind = stream.readUnsignedShort();
               int secondNameIndex = stream.readUnsignedShort();
               int thirdNameIndex = stream.readUnsignedShort();
               int destinationIndex = stream.readUnsignedShort();
               FrameRecord fr = new FrameRecord(maneuverType, exitNumber, secondaryNameIndex, primaryNameIndex, flags, towardNameIndex, distance, coordinateIndex, pointIndex, textIndex, time, nextRoadIndex, secondNameIndex, thirdNameIndex, destinationIndex, kind);
               data.records.addElement(fr);
               consumed = 36;
               break;
            }
            case 24: {
               // Fewer than 2 bytes cannot hold the key, so such a length is rejected before
               // reading.
               if(length < 2) {
                  throw new ParseException("Tag length did not match data read");
               }

               short key = stream.readShort();
               byte[] bytes = new byte[length - 2];
               readFully(stream, bytes, bytes.length);
               ZeroValueKeyer zvk = new ZeroValueKeyer(key, bytes);
               data.records.addElement(zvk);
               consumed = length;
               break;
            }
            case 25:
               consumed = readNestedTable(stream, data);
               break;
            case 26:
               consumed = readShortPairs(stream, data, length);
               break;
            case 27:
            case 28:
            case 29:
            case 30:
            // These tags are kept as raw bytes with their type and, unlike tag 16, have no inner
            // size prefix.
            case 32: {
               byte[] bytes = new byte[length];
               readFully(stream, bytes, bytes.length);
               TypedData typed = new TypedData(tag, bytes);
               data.records.addElement(typed);
               consumed = length;
               break;
            }
            case 33: {
               // Reads 2 + 4 + 4 = 10 bytes.
               short zoomLevel = stream.readShort();
               int tileX = stream.readInt();
               int tileY = stream.readInt();
               TileIndex index = new TileIndex(zoomLevel, tileX, tileY);
               data.records.addElement(index);
               consumed = 10;
               break;
            }
            case 34:
               consumed = readExtendedRecordV2(stream, data);
               break;
            case 35:
               consumed = readRecordWithList(stream, data);
               break;
            default:
               throw new ParseException("Illegal tag value");
            }

            // Catches any case whose bytes disagree with the header, e.g. tag 7 declared with
            // length 8.
            if(consumed != length) {
               throw new ParseException("Tag length did not match data read");
            }
         }

         return data;
      } catch (Throwable thrown) {
         // Throws the original throwable unchanged, including EOFException from a short stream;
         // the throw keyword only tells the compiler the method ends here.
         throw rethrow(thrown);
      }
   }

   /**
    * Reads exactly length bytes into buffer from index 0, looping over partial reads, and raises
    * EOFException if the stream ends early. With length 0 it still makes one zero-byte read, after
    * a possible pause.
    */
   private static void readFully(DataInputStream stream, byte[] buffer, int length) throws IOException {
      int read;
      int offset=0;

      do {
         // wait a little when nothing has arrived yet
         if(stream.available() == 0) {
            try {
               Thread.sleep(500L);
            } catch (Exception e) {
               // Restores the interrupt flag; every later sleep then throws at once, so the pauses
               // are skipped for the rest of the read.
               Thread.currentThread().interrupt();
            }
         }

         if((read = stream.read(buffer, offset, length - offset)) < 0) {
            throw new EOFException("read -1 from buffer");
         }

         offset += read;
      } while(offset < length);

   }

   /**
    * Reads byteLen / 8 pairs of ints into entry.points at even and odd indexes and returns 8 per
    * pair; a byteLen of 20 reads 2 pairs, returns 16 and fails parse's check.
    */
   private static int readIntTable(DataInputStream dis, TileData entry, int byteLen) throws IOException {
      int[] pairs = new int[byteLen / 8 << 1];
      int count = byteLen / 8;
      int bytesRead = 0;

      for(int i=0;i<count;i++){
        int aHi = dis.readInt();
        int aLo = dis.readInt();
        pairs[i << 1]= aHi;
        pairs[(i << 1) + 1]=aLo;
        bytesRead += 8;
      }

      entry.points = pairs;
      return bytesRead;
   }

   /**
    * Replaces entry.points, including any table set by tag 1, and returns 3 per group, so byteLen
    * must be a multiple of 3.
    */
   private static int readPackedTable(DataInputStream dis, TileData entry, int byteLen) throws IOException {
      int[] values = new int[byteLen / 3 << 1];
      int count = byteLen / 3;
      int bytesRead = 0;

      // every three bytes hold two 12-bit values
      for(int i=0;i<count;i++){
         int b0 = dis.readUnsignedByte() & 255;
         int b1 = dis.readUnsignedByte();
         // Builds a big-endian 24-bit value; bytes 0x12 0x34 0x56 give 0x123456, with high 0x123
         // and low 0x456.
         int packed = (b0 << 8 | b1) << 8 | dis.readUnsignedByte();
         int high = packed >> 12 & 4095;
         int low = packed & 4095;
         // Each 12-bit value moves to bits 20 to 31, so 0x123 becomes 0x12300000, and any value
         // from 0x800 up becomes negative.
         values[i << 1] = high << 20;
         values[(i << 1) + 1]= low << 20;
         bytesRead += 3;
      }

      entry.points = values;
      return bytesRead;
   }

   /**
    * Collects readUTF strings into entry.strings until an empty one, which is read but not stored.
    * It returns byteLen as given, so parse's check does not measure what the strings took.
    */
   private static int readStrings(DataInputStream dis, TileData entry, int byteLen) throws IOException {
      Vector list = new Vector();

      // the list ends with an empty string
      for(String s = null;(s = dis.readUTF()).length() > 0 ;){
        list.addElement(s);
      }

      entry.strings = new String[list.size()];
      list.copyInto(entry.strings);
      return byteLen;
   }

   /**
    * A short, a byte, a short and a one-byte slot count make 6 bytes, then 2 per slot; 3 slots
    * give 12.
    */
   private static int readIndexedRecord(DataInputStream dis, TileData entry) throws IOException {
      int id = dis.readUnsignedShort();
      int op = dis.readUnsignedByte();
      int extra = dis.readUnsignedShort();
      int slotCount =  dis.readUnsignedByte();
      int[] slots = new int[slotCount];
      for(int i=0;i<slots.length;i++){
        slots[i]=dis.readUnsignedShort();
      }

      entry.records.addElement(new RankedItem(id, op, extra, slots));
      return 6 + (slots.length << 1);
   }

   /**
    * Same byte layout as readIndexedRecord; only the record type, TileKey, differs.
    */
   private static int readIndexedRecordWide(DataInputStream dis, TileData entry) throws IOException {
      int id = dis.readUnsignedShort();
      int op = dis.readUnsignedByte();
      int extra = dis.readUnsignedShort();
      int slotCount =  dis.readUnsignedByte();
      int[] slots = new int[slotCount];
      for(int i=0;i<slots.length;i++){
        slots[i]=dis.readUnsignedShort();
      }

      entry.records.addElement(new TileKey(id, op, extra, slots));
      return 6 + (slots.length << 1);
   }

   /**
    * A byte kind, two ints, a byte level and a short slot count make 12 bytes, plus 2 per slot;
    * flags are set to 65535 and the three extras to -1.
    */
   private static int readSizedRecord(DataInputStream dis, TileData entry) throws IOException {
      int kind = dis.readUnsignedByte();
      int id = dis.readInt();
      int value = dis.readInt();
      int level = dis.readUnsignedByte();
      int[] slots = new int[(dis.readUnsignedShort())];
      for(int i=0;i<slots.length;i++){
        slots[i]=dis.readUnsignedShort();
      }

      entry.records.addElement(new RouteLeg(kind, id, value, level, slots, 65535, -1, -1, -1));
      return 12 + (slots.length << 1);
   }

   
   /**
    * Like readSizedRecord but with a flags short before the slot count, so the fixed part is 14
    * bytes; 4 slots give 22.
    */
   private static int readWideRecord(DataInputStream dis, TileData entry) throws IOException {
     int kind = dis.readUnsignedByte();
     int left = dis.readInt();
     int top = dis.readInt();
     int level = dis.readUnsignedByte();
     int flags = dis.readUnsignedShort();
     int[] slots = new int[(dis.readUnsignedShort())];
     for(int i=0;i<slots.length;i++){
      slots[i]=dis.readUnsignedShort();
     }

      RouteLeg lane = new RouteLeg(kind, left, top, level, slots, flags, -1, -1, -1);
      entry.records.addElement(lane);
      return 14 + (slots.length << 1);
   }

   /**
    * The slot count is read before three extra ints, and the slots only after them; the fixed part
    * is 1 + 4 + 4 + 1 + 2 + 2 + 12 = 26.
    */
   private static int readExtendedRecord(DataInputStream dis, TileData entry) throws IOException {
      int kind = dis.readUnsignedByte();
      int left = dis.readInt();
      int top = dis.readInt();
      int level = dis.readUnsignedByte();
      int flags = dis.readUnsignedShort();
      int slotCount = dis.readUnsignedShort();
      int extraA = dis.readInt();
      int extraB = dis.readInt();
      int extraC = dis.readInt();
      int[] slots = new int[slotCount];

      for(int i=0;i<slotCount;i++){
        slots[i]=dis.readUnsignedShort();
      }

     RouteLeg lane = new RouteLeg(kind, left, top, level, slots, flags, extraA, extraB, extraC);
     entry.records.addElement(lane);
     return 26 + (slots.length << 1);
   }

  /**
   * Adds two signed shorts after the extras, so the fixed part grows to 30.
   */
  private static int readExtendedRecordV2(DataInputStream dis, TileData entry) throws IOException {
      int kind = dis.readUnsignedByte();
      int left = dis.readInt();
      int top = dis.readInt();
      int level = dis.readUnsignedByte();
      int flags = dis.readUnsignedShort();
      int slotCount = dis.readUnsignedShort();
      int extraA = dis.readInt();
      int extraB = dis.readInt();
      int extraC = dis.readInt();
      short shortA = dis.readShort();
      short shortB = dis.readShort();
      int[] slots = new int[slotCount];

      for(int i=0;i<slotCount;i++){
        slots[i]=dis.readUnsignedShort();
      }

     RouteLeg lane = new RouteLeg(kind, left, top, level, slots, flags, extraA, extraB, extraC,shortA,shortB);
     entry.records.addElement(lane);
     return 30 + (slots.length << 1);
   }

   /**
    * Extends the V2 layout with a short entry count, and each entry is three unsigned shorts; 2
    * slots and 3 entries give 30 + 4 + 2 + 18 = 54.
    */
   private static int readRecordWithList(DataInputStream dis, TileData entry) throws IOException {
      int kind = dis.readUnsignedByte();
      int left = dis.readInt();
      int top = dis.readInt();
      int level = dis.readUnsignedByte();
      int flags = dis.readUnsignedShort();
      int slotCount = dis.readUnsignedShort();
      int extraA = dis.readInt();
      int extraB = dis.readInt();
      int extraC = dis.readInt();
      short shortA = dis.readShort();
      short shortB = dis.readShort();
      int[] slots = new int[slotCount];

      for(int i=0;i<slotCount;i++){
        slots[i]=dis.readUnsignedShort();
      }

      Vector pairs = new Vector();
      int pairCount = dis.readUnsignedShort();

      for(int j=0;j<pairCount;j++){
        int va = dis.readUnsignedShort();
        int vb = dis.readUnsignedShort();
        int vc = dis.readUnsignedShort();
       pairs.addElement(new IntPair(va, vb, vc));
      }

      RouteLeg lane = new RouteLeg(kind, left, top, level, slots, flags, extraA, extraB, extraC,shortA,shortB,pairs);
     entry.records.addElement(lane);
     return 30 + (slots.length << 1) + 2 + pairCount * 6;
   }

   /**
    * Reads byteLen / 2 unsigned shorts and returns byteLen with its low bit cleared, so an odd
    * length such as 7 reports 6 and fails parse's check.
    */
   private static int readShortArray(DataInputStream dis, TileData entry, int byteLen) throws IOException {
      int length = byteLen;
      int[] values = new int[byteLen >> 1];

      for(int i=0;i<values.length;i++){
        values[i] = dis.readUnsignedShort();
      }

      return length & -2;
   }

   /**
    * Reads three levels: a 5-byte outer header and a one-byte count, then 5 bytes and a one-byte
    * leaf count for each middle entry, then 7 bytes per leaf. bytesRead is summed as it goes; one
    * middle entry with 2 leaves gives 6 + 6 + 14 = 26.
    */
   private static int readNestedTable(DataInputStream dis, TileData entry) throws IOException {
      int bytesRead = 0;
      short code = dis.readShort();
      short flags = dis.readShort();
      byte kind = dis.readByte();
      bytesRead = bytesRead + 5;
      RouteEvent outer = new RouteEvent(entry, code, flags, kind);
      int midCount = dis.readUnsignedByte();
      bytesRead = bytesRead + 1;
      TileInfo[] mids = new TileInfo[midCount];
      outer.setActions(mids);

      for(int mi=0;mi<mids.length;mi++){
        short width = dis.readShort();
        short height = dis.readShort();
        byte level = dis.readByte();
        bytesRead = bytesRead + 5;
        TileInfo mid = new TileInfo(width, height, level);
        mids[mi] = mid;
        // The leaf count byte sizes the array directly, so 0 gives an empty array and no leaf
        // reads.
        FieldTriple[] leaves = new FieldTriple[dis.readUnsignedByte()];
        mid.setParts(leaves);
        bytesRead = bytesRead + 1;

        for(int li=0;li<leaves.length;li++){
          short leafCode = dis.readShort();
          byte flag = dis.readByte();
          int count = dis.readInt();
          bytesRead = bytesRead + 7;
          FieldTriple leaf = new FieldTriple(leafCode, flag, count);
          leaves[li] = leaf;
        }
      }

      entry.records.addElement(outer);
      return bytesRead;
   }

   /**
    * Reads byteLen / 4 pairs of signed shorts into entry.shortPairs and returns 4 per pair; a
    * byteLen of 10 reads 2 pairs, returns 8 and fails parse's check.
    */
   private static int readShortPairs(DataInputStream dis, TileData entry, int byteLen) throws IOException {
      short[][] pairs = new short[byteLen / 4][2];

      for(int i=0;i<pairs.length;i++){
        pairs[i][0]=dis.readShort();
        pairs[i][1]=dis.readShort();
      }
      entry.shortPairs = pairs;
      return pairs.length << 2;
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call site and the cast is erased, so the original
      // throwable is thrown as it is and nothing is ever returned.
      throw (T) thrown;
   }
}
