package com.garmin.obn.client.rms;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

import com.garmin.obn.client.sys.Logger;

/**
 * A file kept in a record store as a sequence of blocks. Each block starts
 * with a header holding a magic number, a timestamp, the total file length,
 * the number of blocks, the block index and the offset of the block's data.
 */
public final class RecordCacheFile {

    // === Constants ===

    /** magic number */
    private static final int MAGIC = 0xbbeeeeff;

    /** maximum length of a block of data */
    private static final int DATA_LENGTH = 1000;

    /** length of the header */
    private static final int HEADER_LENGTH = 24;

    /** maximum block length */
    private static final int BLOCK_LENGTH = HEADER_LENGTH + DATA_LENGTH;

    private RecordCache store;

    /**
     * Create a new instance
     */
    public RecordCacheFile(String name) {
        this.store = new RecordCache(name);
    }

    /**
     * Read the contents of a file. This method will return an empty array in
     * the following situations:
     * <ul>
     * <li>There are no blocks
     * <li>A block has a wrong magic number
     * <li>Block headers have inconsistent timestamps, size, or number of blocks
     * <li>There are blocks whose indices are duplicate of indices of other
     * blocks, or blocks are missing.
     * </ul>
     *
     * @return the whole contents of the file, or an empty array.
     */
    public final byte[] readData() throws IOException {
        Vector blocks = new Vector();

        try {
            this.store.enumerateRecords(new RecordIdListCollector(this, blocks),
                null);
        } catch(RecordStoreException ex) {
            ex.printStackTrace();

            throw new IOException("Unable to list records: " + ex);
        }

        int count = blocks.size();

        if(count == 0) {
            return new byte[0];
        }

        // Header values that all blocks must share
        long timestamp = 0;
        int totalLength = 0;
        int blockCount = 0;
        boolean[] blockFound = null;
        byte[] data = null;

        for(int i = 0; i < count; ++i) {
            // Get the bytes from the record store
            byte[] header = this.store.getRecord((int[]) blocks.elementAt(i));
            // Extract and verify the magic number
            int magic = ((0xff & header[0]) << 24) |
                ((0xff & header[1]) << 16) | ((0xff & header[2]) << 8) |
                (0xff & header[3]);

            // Double-check whether it matches the magic number for a file
            if(magic != MAGIC) {
                return new byte[0];
            }

            // Extract the timestamp
            long headerTimestamp = ((0xffL & header[4]) << 56) |
                ((0xffL & header[5]) << 48) | ((0xffL & header[6]) << 40) |
                ((0xffL & header[7]) << 32) | ((0xffL & header[8]) << 24) |
                ((0xffL & header[9]) << 16) | ((0xffL & header[10]) << 8) |
                (0xffL & header[11]);

            if(i == 0) {
                timestamp = headerTimestamp;
            } else {
                if(headerTimestamp != timestamp) {
                    return new byte[0];
                }
            }

            // Extract the file size
            int headerTotalLength = ((0xff & header[12]) << 24) |
                ((0xff & header[13]) << 16) | ((0xff & header[14]) << 8) |
                (0xff & header[15]);

            if(i == 0) {
                totalLength = headerTotalLength;
                data = new byte[totalLength];
            } else {
                if(headerTotalLength != totalLength) {
                    return new byte[0];
                }
            }

            // Extract the number of blocks
            int headerBlockCount = ((0xff & header[16]) << 8) |
                (0xff & header[17]);

            if(i == 0) {
                blockCount = headerBlockCount;
                blockFound = new boolean[blockCount];
            } else {
                if(headerBlockCount != blockCount) {
                    return new byte[0];
                }
            }

            // Extract the block index, and make sure it hasn't been visited
            // yet.
            int blockIndex = ((0xff & header[18]) << 8) |
                (0xff & header[19]);

            if(blockFound[blockIndex]) {
                return new byte[0];
            }

            blockFound[blockIndex] = true;

            // Extract block starting offset
            int offset = ((0xff & header[20]) << 24) |
                ((0xff & header[21]) << 16) | ((0xff & header[22]) << 8) |
                (0xff & header[23]);
            int dataLength = (totalLength -
                (blockIndex * DATA_LENGTH));

            if(dataLength > DATA_LENGTH) {
                dataLength = DATA_LENGTH;
            }

            System.arraycopy(header, HEADER_LENGTH, data, offset, dataLength);
        }

        // Indices are distinct, so fewer blocks than the header's count means one is missing.
        if(count != blockCount) {
            return new byte[0];
        }

        return data;
    }

    /**
     * Write all the blocks at once. Existing records are reused, new ones are
     * added when needed, and records left over are deleted.
     *
     * @param data
     *            the array of data to be written. Changes to this array after
     *            calling this method will not affect the storage of the file.
     */
    public final void writeData(byte[] data)
                         throws IOException {
        final long timestamp = System.currentTimeMillis();

        // Get the list of blocks from the store
        Vector existingBlocks = new Vector();

        try {
            this.store.enumerateRecords(new RecordIdCollector(this,
                    existingBlocks), null);
        } catch(RecordStoreException ex) {
            throw new IOException("Unable to list records: " + ex);
        }

        int numExistingBlocks = existingBlocks.size();

        // Calculate the number of blocks
        final int totalLength = data.length;
        int numBlocks = (totalLength / DATA_LENGTH);

        while((numBlocks * DATA_LENGTH) < totalLength) {
            ++numBlocks;
        }

        // Allocate the output array here
        byte[] block = new byte[BLOCK_LENGTH];

        // Fill the header
        block[0] = (byte) (MAGIC >> 24);
        block[1] = (byte) (MAGIC >> 16);
        block[2] = (byte) (MAGIC >> 8);
        block[3] = (byte) MAGIC;
        block[4] = (byte) ((timestamp >> 56) & 0xffL);
        block[5] = (byte) ((timestamp >> 48) & 0xffL);
        block[6] = (byte) ((timestamp >> 40) & 0xffL);
        block[7] = (byte) ((timestamp >> 32) & 0xffL);
        block[8] = (byte) ((timestamp >> 24) & 0xffL);
        block[9] = (byte) ((timestamp >> 16) & 0xffL);
        block[10] = (byte) ((timestamp >> 8) & 0xffL);
        block[11] = (byte) (timestamp & 0xffL);
        block[12] = (byte) (totalLength >>> 24);
        block[13] = (byte) (totalLength >> 16);
        block[14] = (byte) (totalLength >> 8);
        block[15] = (byte) totalLength;
        block[16] = (byte) (numBlocks >> 8);
        block[17] = (byte) numBlocks;

        // Insert all the blocks
        int offset = 0;
        int remain = totalLength;

        for(int i = 0; i < numBlocks; ++i) {
            // Fill the block index
            block[18] = (byte) (i >> 8);
            block[19] = (byte) i;
            // Fill the offset
            block[20] = (byte) (offset >>> 24);
            block[21] = (byte) (offset >> 16);
            block[22] = (byte) (offset >> 8);
            block[23] = (byte) offset;

            // determine the length of this block
            int dataLength = DATA_LENGTH;

            if(remain < dataLength) {
                dataLength = remain;
            }

            System.arraycopy(data, offset, block, HEADER_LENGTH, dataLength);

            // Add or update the block
            if(numExistingBlocks > 0) {
                // Remove a block from the list
                int[] recordId = (int[]) existingBlocks.elementAt(
                        numExistingBlocks - 1);
                existingBlocks.removeElementAt(numExistingBlocks - 1);
                --numExistingBlocks;

                this.store.updateRecord(recordId, block, 0, block.length);
            } else {
                this.store.addRecord(block, 0, block.length);
            }

            offset += dataLength;
            remain -= dataLength;
        }

        // If needed, remove all additional blocks
        while(numExistingBlocks > 0) {
            int[] recordId = (int[]) existingBlocks.elementAt(
                    --numExistingBlocks);

            try {
                this.store.deleteRecord(recordId);
            } catch(IOException ex) {
                Logger.getInstance().info(
                    "RecordCacheFile: exception will cleaning unused blocks: " +
                    ex);
            }
        }
    }
}
