// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package s;

/** A stream event callback: a.a = track id, b = the sink. */
public final class h0_2 {
    /** a: the id of the track. */
    public static final class Track {
        public int a;
    }

    public final Track a = new Track();
    public final m0_2 b;

    public h0_2(m0_2 b) {
        this.b = b;
    }
}
