// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package decoder;

import java.nio.ByteBuffer;

/** A sample buffer: flags, time and data. */
public class DecoderInputBuffer {
    public int flags;
    public long timeUs;
    public boolean waitingForKeys;
    public ByteBuffer data;

    public void clear() {
        flags = 0;
        timeUs = 0;
        waitingForKeys = false;
        if (data != null) {
            data.clear();
        }
    }

    public final boolean isFlagSet(int flag) {
        return (flags & flag) == flag;
    }

    public void ensureSpaceForWrite(int length) {
        if (data == null || data.remaining() < length) {
            int position = data == null ? 0 : data.position();
            ByteBuffer bigger = ByteBuffer.allocate(position + length);
            if (data != null) {
                data.flip();
                bigger.put(data);
            }
            data = bigger;
        }
    }
}
