// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package s;

/** A sink callback holding the sink in a. */
public final class g0_2 {
    public final m0_2 a;

    public g0_2(m0_2 a) {
        this.a = a;
    }
}
