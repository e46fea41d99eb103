/*
 * Stores one byte array in a record store as 1024-byte records, each holding up to 1000 data bytes
 * after a 24-byte header, and reassembles it on read. Every record repeats the magic, write
 * timestamp, total length and block count, then carries its own block ID and data offset.
 * writeAllRecords overwrites existing records before adding new ones and deletes leftovers.
 * readAllRecords accepts the set only if all headers agree, no block ID repeats and the record
 * count equals the block count.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public final class RecordCacheFile {

  private RecordCache store;


  public RecordCacheFile( String storeName )
  {
    store = new RecordCache( storeName );
  }


  /**
   * Returns an empty array when there are no records, or on any wrong magic, mixed timestamp,
   * length or block count, or a repeated or missing block ID.
   */
  public final byte[] readAllRecords() throws IOException
  {
    final Vector ids = new Vector();
    try {
      store.forEachRecord( new ReadBlockCollector( this, ids ), null );
    } catch( RecordStoreException ex ) {
      ex.printStackTrace();
      throw new IOException( "Unable to list records: " + ex );
    }
    final int numBlocks = ids.size();

    //no records in recordstore
    if ( numBlocks == 0 ) {
      return new byte[0];
    }

    long timestamp = 0;
    byte buff[];
    byte dataBuff[] = null;
    long timestamp2 = 0;
    int dataLen = 0;
    int dataLen1 = 0;
    int blockNum = 0;
    int blockNum1 = 0;
    int offset = 0;
    int size = 0;
    boolean[] gotBlock = null;
    int blockID = 0;
    for ( int j = 0; j < numBlocks; j++ ) {
      int k = 0;
      buff = store.getRecord( (int[])ids.elementAt( j ) );
      //--check magic number--
      int magicNumber = (buff[k] & 0xFF) << 24 | (buff[k + 1] & 0xFF) << 16 | (buff[k + 2] & 0xFF) << 8 | buff[k + 3] & 0xFF;
      // Magic is checked first, so a record in another format ends the read with an empty result.
      if ( magicNumber != 0xBBEEEEFF ) {
        return new byte[0];
      }
      k += 4;
      //--check timestamp--
      timestamp2 = buff[k] & 0xFF;
      timestamp2 <<= 8;
      timestamp2 |= buff[k + 1] & 0xFF;
      timestamp2 <<= 8;
      timestamp2 |= buff[k + 2] & 0xFF;
      timestamp2 <<= 8;
      timestamp2 |= buff[k + 3] & 0xFF;
      timestamp2 <<= 8;
      timestamp2 |= buff[k + 4] & 0xFF;
      timestamp2 <<= 8;
      timestamp2 |= buff[k + 5] & 0xFF;
      timestamp2 <<= 8;
      timestamp2 |= buff[k + 6] & 0xFF;
      timestamp2 <<= 8;
      timestamp2 |= buff[k + 7] & 0xFF;
      k += 8;
      // The first record fixes timestamp, length and block count; records from different writes
      // carry different timestamps, so any mismatch rejects the set.
      if ( j == 0 ) {
        timestamp = timestamp2;
      } else if ( timestamp2 != timestamp ) {
        return new byte[0];
      }
      //--read data length--  
      dataLen1 = (buff[k] & 0xFF) << 24 | (buff[k + 1] & 0xFF) << 16 | (buff[k + 2] & 0xFF) << 8 | buff[k + 3] & 0xFF;
      k += 4;
      if ( j == 0 ) {
        dataLen = dataLen1;
        dataBuff = new byte[dataLen];
      } else if ( dataLen1 != dataLen ) {
        return new byte[0];
      }
      //--read number of blocks--
      blockNum1 = (buff[k] & 0xFF) << 8 | buff[k + 1] & 0xFF;
      k += 2;

      if ( j == 0 ) {
        blockNum = blockNum1;
        gotBlock = new boolean[blockNum];
      } else if ( blockNum1 != blockNum ) {
        return new byte[0];
      }

      blockID = (buff[k] & 0xFF) << 8 | buff[k + 1] & 0xFF;

      if ( gotBlock[blockID] ) {
        return new byte[0];
      }

      gotBlock[blockID] = true;
      // Data bytes in this block are the length minus 1000 per earlier block, capped at 1000; with
      // 2500 bytes, block 2 holds 500.
      blockNum1 = dataLen - (blockID * 1000);
      size = blockNum1 > 1000 ? 1000 : blockNum1;
      
      k += 2;
      // Data starts after the 24-byte header and lands at the destination offset stored in bytes
      // 20 to 23.
      System.arraycopy( buff, offset = 24, //source offset 24 = header size
          dataBuff, offset = (buff[k] & 0xFF) << 24 | (buff[k + 1] & 0xFF) << 16 | (buff[k + 2] & 0xFF) << 8 | buff[k + 3] & 0xFF, size );
    }
    // Block IDs are distinct, so fewer records than the header's block count means a block is missing.
    if ( numBlocks != blockNum ) {
      return new byte[0];
    }
    return dataBuff;
  }


  public final void writeAllRecords( byte dataBuff[] ) throws IOException
  {
    long timestamp = System.currentTimeMillis();
    //--list records--
    final Vector ids = new Vector();
    try {
      store.forEachRecord( new WriteBlockCollector( this, ids ), null );
    } catch ( RecordStoreException ex ) {
      throw new IOException( "Unable to list records: " + ex );
    }
    int rcBlocks = ids.size();
    //--calculate data length and number of blocks that will be written--
    int dataLen1 = dataBuff.length;
    // Rounds up to whole blocks: 2500 bytes give 2, then the loop raises it to 3; empty data gives
    // 0.
    int blocks = dataLen1 / 1000;
    while ( blocks * 1000 < dataLen1 ) {
      blocks++;
    }

    //--prepare header--
    byte[] buff = new byte[ 0x400 ];
    int k = 0;

    //--magic number--
    buff[k] = (byte)0xBB;
    buff[k + 1] = (byte)0xEE;
    buff[k + 2] = (byte)0xEE;
    buff[k + 3] = (byte)0xFF;
    k += 4;

    //--timestamp--
    buff[k] = (byte)((timestamp >> 56) & 0xFF);
    buff[k + 1] = (byte)((timestamp >> 48) & 0xFF);
    buff[k + 2] = (byte)((timestamp >> 40) & 0xFF);
    buff[k + 3] = (byte)((timestamp >> 32) & 0xFF);
    buff[k + 4] = (byte)((timestamp >> 24) & 0xFF);
    buff[k + 5] = (byte)((timestamp >> 16) & 0xFF);
    buff[k + 6] = (byte)((timestamp >> 8) & 0xFF);
    buff[k + 7] = (byte)(timestamp & 0xFF);
    k += 8;

    //--data length--
    buff[k] = (byte)(dataLen1 >>> 24);
    buff[k + 1] = (byte)(dataLen1 >> 16);
    buff[k + 2] = (byte)(dataLen1 >> 8);
    buff[k + 3] = (byte)(dataLen1);
    k += 4;

    //--number of blocks--
    buff[k] = (byte)(blocks >> 8);
    buff[k + 1] = (byte)(blocks);
    k += 2;

    //--blocks loop--
    int size = 0;
    int srcOffset = 0;
    int offset1;
    for ( int i = 0; i < blocks; i++ ) {
      // Bytes 18 to 23 are rewritten for each block: the ID, then the data offset.
      offset1 = k;
      //--block ID--
      buff[offset1] = (byte)(i >> 8);
      buff[offset1 + 1] = (byte)(i);
      offset1 += 2;
      //--srcOffset of data section--
      buff[offset1] = (byte)(srcOffset >>> 24);
      buff[offset1 + 1] = (byte)(srcOffset >> 16);
      buff[offset1 + 2] = (byte)(srcOffset >> 8);
      buff[offset1 + 3] = (byte)(srcOffset);
      //--size of data section--
      size = dataLen1 > 1000 ? 1000 : dataLen1;
      //--copy data--
      System.arraycopy( dataBuff, srcOffset, buff, 24, size );
      //--write the block, reusing existing records first--
      if ( rcBlocks > 0 ) {
        int[] recordID = (int[])ids.elementAt( rcBlocks - 1 );
        ids.removeElementAt( rcBlocks - 1 );
        rcBlocks--;
        store.updateRecord( recordID, buff, 0, buff.length );
      } else {
        store.addRecord( buff, 0, buff.length );
      }
      srcOffset += size;
      dataLen1 -= size;
    }

    //--cleanup--
    while ( rcBlocks > 0 ) {
      int[] recordID = (int[])ids.elementAt( rcBlocks - 1 );
      try {
        store.deleteRecord( recordID );
      } catch ( IOException e ) {
        Logger.getInstance().info( "RecordCacheFile: exception will cleaning unused blocks: " + e );
      }
      rcBlocks--;
    }
  }

}
