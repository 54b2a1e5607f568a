// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package source;

import decoder.DecoderInputBuffer;
import stream.SampleExtras;

/** Sample data held in a chain of nodes; readNode is where reading continues. */
public final class VsyncTask {
    /** One block of data covering [startPosition, startPosition + data.length). */
    public static final class Node {
        public final long startPosition;
        public final byte[] data;
        public Node next;

        public Node(long startPosition, byte[] data) {
            this.startPosition = startPosition;
            this.data = data;
        }

        public long endPosition() {
            return startPosition + data.length;
        }
    }

    public Node firstNode = new Node(0, new byte[0]);
    public Node readNode = firstNode;
    public Node writeNode = firstNode;
    public final m.u_2 scratch = new m.u_2(1);

    public void append(byte[] bytes) {
        Node node = new Node(writeNode.endPosition(), bytes);
        writeNode.next = node;
        writeNode = node;
    }

    public void reset() {
        firstNode = new Node(0, new byte[0]);
        readNode = firstNode;
        writeNode = firstNode;
    }

    /** Copies extras.size bytes from extras.offset into the buffer and returns the node reached. */
    public static Node readSampleData(Node node, DecoderInputBuffer buffer, SampleExtras extras, m.u_2 scratch) {
        long position = extras.offset;
        int remaining = extras.size;
        buffer.ensureSpaceForWrite(remaining);
        while (node != null && position >= node.endPosition()) {
            node = node.next;
        }
        while (node != null && remaining > 0) {
            int start = (int) (position - node.startPosition);
            int count = Math.min(remaining, node.data.length - start);
            buffer.data.put(node.data, start, count);
            position += count;
            remaining -= count;
            if (position == node.endPosition() && node.next != null) {
                node = node.next;
            }
        }
        return node;
    }
}
