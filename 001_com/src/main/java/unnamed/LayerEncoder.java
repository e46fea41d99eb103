/*
 * Groups incoming segments into a linked chain of `Layer2` blocks and starts a new block whenever
 * width or depth changes. `toBytes` then serializes a header and every block with its nodes, and
 * compresses the result.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LayerEncoder {

	private Layer2 head = null;
	private Layer2 tail = null;

	private int width;
	private int depth;

	public final void addSample(ChainSegment segment) {
		// Segments where both width and depth are zero are dropped before any block is created.
		if ((segment.getWidth() == 0) && (segment.getDepth() == 0)) {
			return;
		}
		if (this.tail == null) {
			this.tail = new Layer2(this, segment.getWidth(), segment.getDepth());
			this.head = this.tail;
		}
		// Only consecutive segments with identical width and depth share a block, so repeated
		// values that are not adjacent create separate blocks.
		if ((Layer2.widthOf(this.tail) != segment.getWidth()) || (Layer2.depthOf(this.tail) != segment.getDepth())) {
			Layer2.linkNext(this.tail, new Layer2(this, segment.getWidth(), segment.getDepth()));
			this.tail = Layer2.nextOf(this.tail);
		}
		this.tail.addEntry(segment.getIndex(), segment.getOffset(), segment.getCount());
	}

	/**
	 * The header uses the fields set by `setWidth` and `setDepth`, which are 0 if never set.
	 * `DataOutputStream` keeps only the low 16 bits for a short and the low 8 bits for a byte.
	 */
	public final String toBytes() throws IOException {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		final DataOutputStream dataStream = new DataOutputStream(stream);
		Layer2 layer = this.head;
		dataStream.writeInt(-132197865);
		dataStream.writeShort(this.width);
		dataStream.writeByte(this.depth);
		while (layer != null) {
			dataStream.writeInt(layer.getFirstValue());
			dataStream.writeInt(layer.getSecondValue());
			dataStream.writeByte(layer.getLevel());
			// Nodes are written without a count, as int index, short offset and short count each.
			Node node = layer.getNodes();
			while (node != null) {
				dataStream.writeInt(node.index);
				dataStream.writeShort(node.offset);
				dataStream.writeShort(node.count);
				node = node.next;
			}
			layer = layer.getNext();
		}
		return Compressor.compress(stream.toByteArray(), 8);
	}

	public final void setWidth(int width) {
		this.width = width;
	}

	public final void setDepth(int depth) {
		this.depth = depth;
	}
}
