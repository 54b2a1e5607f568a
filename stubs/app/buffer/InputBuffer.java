// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.buffer;

import decoder.DecoderInputBuffer;

/** A metadata input buffer. */
public final class InputBuffer extends DecoderInputBuffer {
    public final int bufferReplacementMode;
    public long subsampleOffsetUs;

    public InputBuffer(int bufferReplacementMode) {
        this.bufferReplacementMode = bufferReplacementMode;
    }

    public boolean hasFlag(int flag) {
        return isFlagSet(flag);
    }

    public void flip() {
        if (data != null) {
            data.flip();
        }
    }
}
