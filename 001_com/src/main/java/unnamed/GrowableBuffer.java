/*
 * Holds a short array and a list of segment lengths whose sum is totalLength. Callers call
 * ensureCapacity so that totalLength plus the new length fits in shorts, then call addEntry to
 * record that length. reset empties the counts but keeps both arrays at their grown size.
 */
package unnamed;

public final class GrowableBuffer {
    short[] shorts;
    int[] segmentLengths;
    int count;
    int totalLength;

    public GrowableBuffer() {
        super();
        this.shorts = new short[1024];
        this.segmentLengths = new int[24];
        this.totalLength = 0;
    }

    public final void ensureCapacity(int needed) {
        int desired;

        needed += this.totalLength;
        desired = this.shorts.length;

        // Grows by factors of four. For example, with a length of 1024 and a need of 3000, the new
        // length is 4096.
        while (needed > desired)
            desired <<= 2;

        if (desired != this.shorts.length) {
            short[] finalShorts;
            finalShorts = new short[desired];
            System.arraycopy(this.shorts, 0, finalShorts, 0, this.shorts.length);
            this.shorts = finalShorts;
        }
    }

    public final void addEntry(int length) {
        int iN;

        // When full, the lengths array is also made four times larger, for example from 24 to 96.
        // The first count entries are copied over.
        if (this.count == this.segmentLengths.length) {
            iN = this.count << 2;
            int[] finalSegmentLengths;
            finalSegmentLengths = new int[iN];
            System.arraycopy(this.segmentLengths, 0, finalSegmentLengths, 0, this.count);
            this.segmentLengths = finalSegmentLengths;
        }

        this.segmentLengths[this.count] = length;
        this.count++;
        this.totalLength += length;
    }

    public final void reset() {
        this.count = 0;
        this.totalLength = 0;
    }
}
