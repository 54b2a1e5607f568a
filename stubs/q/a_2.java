// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package q;

/** Base renderer: c = lock, t_3 = the capabilities listener set under it. */
public class a_2 {
    public final Object c = new Object();
    public z.p_2 t_3;
}
