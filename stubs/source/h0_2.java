// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package source;

/** A queued callback and its payload b. */
public final class h0_2 {
    public final Object a;
    public final Object b;

    public h0_2(Object a, Object b) {
        this.a = a;
        this.b = b;
    }
}
