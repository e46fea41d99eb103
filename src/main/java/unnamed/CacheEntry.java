/*
 * Holds one tile's position (col, row, level), its identifying numbers and its image, and moves
 * the entry to and from a record in a RecordCache. An entry comes either from create, with values
 * already in memory, or from loadFromStore. loadFromStore parses only the 39-byte header and
 * leaves the image for loadImageBytes to fetch on first use. storeToNonVol writes the header and
 * image back as one record. clearImageBytes drops the in-memory copy and clearNonVolCache deletes
 * the record. getKey packs the position into a Long, and compareTo orders entries by sortKey.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.rms.RecordCache;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CacheEntry
  extends ListNode
  implements Ordered
{

  protected long   tileId;
  protected long   sortKey;
  protected int    sequence;
  protected short  flags;
  protected int    col;
  protected int    row;
  protected int    level;
  /**
   * Null after loadFromStore or clearImageBytes, until loadImageBytes reads it back from the
   * record.
   */
  private byte[] imageBytes;
  /**
   * For a loaded entry this is the record length minus the 39-byte header, so it is known without
   * reading the image.
   */
  protected int   imageLength;

  /** stuff used only for non-volatile storage */
  private RecordCache recordCache;
  /** index of this entry's record in the record cache */
  protected int[]       recordIndex;

  private CacheEntry( ObjectMap map ) {
    super( map );
  }

  /**
   * Keeps the imageBytes and cacheRecordIndex arrays by reference. A null index makes the first
   * storeToNonVol add a new record.
   */
  protected static CacheEntry create( ObjectMap map, long tileId, long sortKey, int sequence, short flags, int col, int row,
      int level, byte[] imageBytes, int imageLength, int[] cacheRecordIndex, RecordCache cache ) {

    final CacheEntry e = new CacheEntry( map );
    e.tileId = tileId;
    e.sortKey = sortKey;
    e.sequence = sequence;
    e.flags = flags;
    e.col = col;
    e.row = row;
    e.level = level;
    e.imageBytes = imageBytes;
    e.imageLength = imageLength;
    e.recordCache = cache;
    e.recordIndex = cacheRecordIndex;
    return e;
  }

  protected static CacheEntry loadFromStore( ObjectMap map, byte[] bytes, int length, RecordCache cache,
      int[] cacheRecordIndex ) {
    CacheEntry e = new CacheEntry( map );
    // 39 bytes is the header that storeToNonVol writes: 4 for the magic number, 1 for the version,
    // then 8 + 8 + 4 + 2 + 4 + 4 + 4 for the fields.
    if ( length < 39 ) {
      return null;
    }
    try {
      final ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
      final DataInputStream dis = new DataInputStream( bais );
      int magic = dis.readInt();
      // A wrong magic number, or a version other than 1, yields null rather than an exception.
      if (magic != 0xDEAF1234) {
        return null;
      }
      if (dis.readByte() != 1) {
        return null;
      }
      e.tileId = dis.readLong();
      e.sortKey = dis.readLong();
      e.sequence = dis.readInt();
      e.flags = dis.readShort();
      e.col = dis.readInt();
      e.row = dis.readInt();
      e.level = dis.readInt();

      // the image itself is read later by loadImageBytes()
      e.imageLength = length - 39;
      e.imageBytes = null;
    } catch ( IOException ioe ) {
      Logger.getInstance().info( "CacheEntry.loadFromStore(): " + ioe );
      return null;
    }
    e.recordCache = cache;
    e.recordIndex = cacheRecordIndex;
    return e;
  }

  /**
   * Adds a new record when recordIndex is null and updates the existing one otherwise. Null
   * imageBytes or a failed add or update reaches the caller as an IOException.
   */
  protected final void storeToNonVol() {
    try {
      if ( imageBytes == null ) {
        throw new IOException( "CacheEntry.storeToNonVol(): imageBytes are null" );
      }
      // The buffer is sized for header plus image, so a 100-byte image starts it at 139 bytes.
      final ByteArrayOutputStream baos = new ByteArrayOutputStream( 39 + imageBytes.length );
      final DataOutputStream dos = new DataOutputStream( baos );
      dos.writeInt( 0xDEAF1234 ); // 4 bytes
      dos.writeByte( 1 ); // 1 byte: format version. currently 1.
      dos.writeLong( tileId ); // 8
      dos.writeLong( sortKey ); // 8
      dos.writeInt( sequence ); // 4
      dos.writeShort( flags ); // 2
      dos.writeInt( col ); // 4
      dos.writeInt( row ); // 4
      dos.writeInt( level ); // 4
      dos.write( imageBytes ); // this is reflected in the buff array size.
      dos.flush();
      dos.close();
      baos.flush();
      baos.close();
      final byte[] bytes = baos.toByteArray();
      if ( recordIndex == null ) {
        try {
          // The returned index is kept, so the next call takes the update path.
          recordIndex = recordCache.addRecord( bytes, 0, bytes.length );
        } catch ( IOException ioe ) {
          throw ioe; // just rethrow
        } catch ( Exception e ) {
          throw new IOException( "CacheEntry.storeToNonVol(): unable to recordCache.addRecord(): " + e );
        }
      } else {
        try {
          recordIndex = recordCache.updateRecord( recordIndex, bytes, 0, bytes.length );
        } catch ( IOException ioe ) {
          Logger.getInstance().info( "CacheEntry.storeToNonVol: " + ioe );
          throw ioe;
        } catch ( Exception e ) {
          throw new IOException( "CacheEntry.storeToNonVol(): unable to recordCache.setRecord(): " + e );
        }
      }
    } catch ( IOException ioe ) {
      // passed on to the caller unchecked, the method declares no exceptions
      throw rethrow( ioe );
    }
  }

  protected final byte[] loadImageBytes() {
    if ( imageBytes != null ) {
      return imageBytes;
    }
    if ( recordIndex == null ) {
      Logger.getInstance().info( "CacheEntry.loadImageBytes(): cacheRecordIndex is null" );
      return imageBytes;
    }

    try {
      final byte[] bytes = recordCache.getRecord( recordIndex );
      // The image is everything after the header. A record under 39 bytes makes the size negative;
      // that is caught and logged, and null is returned.
      imageBytes = new byte[bytes.length - 39];
      System.arraycopy( bytes, 39, imageBytes, 0, bytes.length - 39 );
    } catch ( Exception e ) {
      Logger.getInstance().info( "Unable to loadImageBytes: " + e );
    }
    return imageBytes;
  }

  protected final int getImageLength() {
    return imageLength;
  }

  /**
   * flags is sign-extended from short. A stored 0xFFFF therefore matches only -1, never 65535.
   */
  protected final boolean matches( int x, int y, int zoom, int sequence, int flags ) {
    return this.col == x && this.row == y && this.level == zoom && this.sequence == sequence
        && this.flags == flags;
  }

  protected final void clearImageBytes() {
    imageBytes = null;
  }

  protected final void clearNonVolCache() {
    try {
      if ( recordIndex == null ) {
        return;
      }
      // recordIndex keeps its value after the delete, so a later storeToNonVol goes to
      // updateRecord, not addRecord.
      recordCache.deleteRecord( recordIndex );
      try {
        // The read-back checks the delete. An exception is the expected result and is ignored,
        // while returned bytes are logged.
        byte[] bytes = recordCache.getRecord( recordIndex );
        if ( bytes != null ) {
          Logger.getInstance().info( "clearNonVolCache(): deleted tile, but still has bytes" );
        }
      } catch ( Exception e ) {
        // ignore
      }
    } catch ( Exception e ) {
      Logger.getInstance().info(
          "CacheEntry.clearNonVolCache(): [" + recordIndex[0] + "," + recordIndex[1] + "] " + e );
    }
  }

  public final Object getKey() {
    return makeKey( this.col, this.row, this.level );
  }

  protected static Long makeKey( int x, int y, int zoom ) {
    // Level goes in the top byte and col starts at bit 28. For col 3, row 5, level 2 the key is
    // 0x0200000030000005.
    return new Long( ( ( long ) zoom << 56 | ( long ) x << 28 | ( y & 0xFFFFFFFF ) ) );
  }

  protected final int getSequence() {
    return sequence;
  }

  public final int compareTo( Object other ) {
    final long otherKey = ( ( CacheEntry ) other ).sortKey;
    final long key = sortKey;

    // The larger sortKey sorts first: this at 10 against other at 5 returns -1.
    if ( otherKey < key ) {
      return -1;
    } else if ( otherKey > key ) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * The cast to T is erased, so the original checked exception is thrown unchanged. The
   * RuntimeException return type lets callers write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
    throw ( T ) thrown;
  }

}
