// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package a0;

/** A sink listener; c is the renderer it reports to. */
public final class d_2 {
    public final Object c;

    public d_2(Object c) {
        this.c = c;
    }
}
