// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package m;

/** A listener event: a(listener) tells one listener. */
public interface k_2 {
    void a(Object listener);
}
