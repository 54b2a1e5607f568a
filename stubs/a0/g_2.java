// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package a0;

/** Network type listener of a bandwidth meter. */
public final class g_2 {
    public final h_2 a;

    public g_2(h_2 a) {
        this.a = a;
    }
}
