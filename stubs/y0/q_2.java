// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package y0;

/** A sample handed through unchanged. */
public final class q_2 {
    public final long timeUs;
    public final byte[] data;

    public q_2(long timeUs, byte[] data) {
        this.timeUs = timeUs;
        this.data = data;
    }
}
