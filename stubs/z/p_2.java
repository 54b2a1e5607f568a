// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package z;

/** A capabilities listener: c = its lock, f = its listener. */
public final class p_2 {
    public final Object c = new Object();
    public Object f;
}
