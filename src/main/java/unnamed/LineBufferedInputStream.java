package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Ring buffer of 4096 bytes. readPos is the next byte to return, writePos the next free slot, and
 * count the bytes held. writePos stays equal to (readPos + count) % 4096.
 */
public final class LineBufferedInputStream extends InputStream {

    private InputStream source;
    private byte[] buffer = new byte[4096];
    private int readPos;
    private int writePos;
    private int count;
    private boolean endOfStream;

    public LineBufferedInputStream(InputStream source) {
        this.source = source;
        readPos = 0;
        count = 0;
        writePos = 0;
        endOfStream = false;
    }

    /**
     * Returns the next byte from the buffer. Refills the buffer first when more than
     * half of it is free and the source stream has bytes available.
     *
     * @return The next byte of data, or -1 if the end of the stream is reached.
     * @throws IOException if an I/O error occurs.
     */
    public final int read() throws IOException {
        // Refills only when fewer than 2048 bytes are held and the source reports data. Because
        // bytesToRead is then above zero, fillBuffer never takes its blocking single-byte path
        // from here.
        if ((4096 - count > 2048) && (source.available() > 0))
            fillBuffer();

        if (count > 0) {
            int value = buffer[readPos] & 0xFF;
            // Wraps the index, so a read at 4095 moves readPos to 0.
            readPos = (readPos + 1) % 4096;
            count--;
            return value;
        }
        // if count == 0
        return source.read();
    }

    /**
     * Read until the next linebreak or until the end of the stream.
     * Fills the buffer from the source stream as much as possible
     * to avoid the stream from running dry for lengthy periods.
     *
     * @return the string containing the characters read from
     * the input stream, up to but not including the
     * linebreak character.
     * @throws IOException if an I/O error occurs.
     */
    public final String readLine() throws IOException {
        boolean chunkFound = false;
        int chunkLength = 0;
        byte[] chunkBytes = null;

        // Each pass tops up the buffer and rescans from readPos until a '\n' turns up or the
        // source has ended.
        while (!chunkFound) {
            // fill the buffer as much as possible, avoid running empty
            fillBuffer();

            // search the buffer for a linebreak
            int offset = readPos;
            chunkLength = 0;
            // chunkLength counts the bytes before the '\n', so the line excludes the break itself.
            for (int i = 0; i < count; i++) {
                if (buffer[offset] == '\n') {
                    chunkFound = true;
                    break;
                }
                offset = (offset + 1) % 4096;
                chunkLength++;
            }
            if (!chunkFound && (endOfStream || count == 4096)) {
                // if the stream ended or the buffer is full, use the available data as the chunk
                if (count == 0)
                    throw new EOFException();
                chunkLength = count;
                chunkFound = true;
            }
        }

        // at this point we know where the bytes are, grab them from the buffer
        chunkBytes = new byte[chunkLength];
        // The line runs past the end of the array and is copied in two parts. For example, readPos
        // 4090 and chunkLength 10 copy bytes 4090..4095, then 0..3.
        if (readPos + chunkLength > 4096) {
            int bytesAtEnd = 4096 - readPos;
            System.arraycopy(buffer, readPos, chunkBytes, 0, bytesAtEnd);
            System.arraycopy(buffer, 0, chunkBytes, bytesAtEnd, chunkLength - bytesAtEnd);
        } else {
            System.arraycopy(buffer, readPos, chunkBytes, 0, chunkLength);
        }

        // adjust counters, skip the linebreak
        int consumed = chunkLength < count ? chunkLength + 1 : chunkLength;
        count -= consumed;
        // The extra 1, when a '\n' was found, also consumes it.
        readPos = (readPos + consumed) % 4096;

        // return the chunk as a string
        return new String(chunkBytes);
    }

    /**
     * Returns the sum of available bytes in the source stream, and the internal buffer.
     *
     * @return The number of bytes that are available to be read from
     * the input stream without blocking.
     * @throws IOException if an I/O error occurs.
     */
    public final int available() throws IOException {
        return source.available() + count;
    }

    /**
     * Fills the buffer from the source stream. When the source has no bytes
     * available, blocks to read a single byte, flagging endOfStream if there is none.
     *
     * @throws IOException if an I/O error occurs.
     */
    private void fillBuffer() throws IOException {
        // Reads the smaller of what the source has ready and what fits. For example, 5000
        // available with count 1000 reads 3096.
        int bytesToRead =
                source.available() < 4096 - count ?
                        source.available() : 4096 - count;
        int bytesRead = 0;

        // With nothing ready, a blocking one-byte read lets readLine wait for data or detect the
        // end instead of spinning.
        if (bytesToRead == 0) {
            int next;
            // if the source stream does not have bytes available,
            // read its next byte (will block) to check for stream end
            if ((next = source.read()) != -1) {
                buffer[writePos] = (byte) next;
                bytesRead = 1;
            } else {
                endOfStream = true;
                return;
            }
        } else {
            // The free space wraps, so the write is split at the array end.
            if (writePos + bytesToRead > 4096) {
                int bytesAtEnd = 4096 - writePos;
                bytesRead = readInto(writePos, bytesAtEnd);
                // Continues at index 0 only if the tail was filled completely; a short read means
                // the source ended.
                if (bytesRead == bytesAtEnd)
                    bytesRead += readInto(0, bytesToRead - bytesAtEnd);
            } else {
                bytesRead = readInto(writePos, bytesToRead);
            }
        }

        // Advances by the bytes actually stored, which can be fewer than requested.
        writePos = (writePos + bytesRead) % 4096;
        count += bytesRead;
    }

    /**
     * Reads from the source stream into the buffer at the given offset,
     * stopping early and flagging endOfStream if the source ends.
     *
     * @return the total size of the bytes read, always <= length
     * @throws IOException if an I/O error occurs.
     */
    private int readInto(int offset, int length) throws IOException {
        int totalBytesRead = 0;
        int bytesRead;

        // InputStream.read may return fewer bytes than asked, so it loops until the length is met
        // or -1 is returned.
        while (totalBytesRead != length) {
            if ((bytesRead = source.read(buffer, offset + totalBytesRead, length - totalBytesRead)) == -1) {
                // check for stream end
                endOfStream = true;
                break;
            } else {
                totalBytesRead += bytesRead;
            }
        }
        return totalBytesRead;
    }

    /**
     * Closing this stream also closes the source.
     */
    public final void close() throws IOException {
        source.close();
    }
}
