// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package b1;

/** A receiver registration: d = context, e = receiver. */
public final class k_2 {
    public final Object d;
    public final Object e;

    public k_2(Object d, Object e) {
        this.d = d;
        this.e = e;
    }
}
