// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package b1;

/** A timed entry: a = id, b = time (us), c = value. */
public final class a_2 {
    public final int a;
    public final long b;
    public final Object c;

    public a_2(int a, long b, Object c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
