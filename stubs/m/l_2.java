// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package m;

/** Told when a listener has received all events of one iteration, with their flags. */
public interface l_2 {
    void c(Object listener, j.p_2 flags);
}
