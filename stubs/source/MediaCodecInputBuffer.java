// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package source;

/** The clipping period a clipped stream reads through: its start, end and discontinuity state. */
public class MediaCodecInputBuffer {
    public long startUs;
    public long endUs = Long.MIN_VALUE;
    public long pendingInitialDiscontinuityPositionUs = -9223372036854775807L;
    public long bufferedPositionUs;

    public boolean isPendingInitialDiscontinuity() {
        return pendingInitialDiscontinuityPositionUs != -9223372036854775807L;
    }

    public long getBufferedPositionUs() {
        return bufferedPositionUs;
    }
}
