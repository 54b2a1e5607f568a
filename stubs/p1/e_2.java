// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package p1;

/** A consumer. */
public interface e_2 {
    void accept(Object value);
}
