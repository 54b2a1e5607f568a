// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package m;

/** A function. */
public interface g_2 {
    Object apply(Object value);
}
