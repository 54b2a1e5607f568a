// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package e0;

/** An extractor of a container format. */
public interface n_2 {
    void release();
}
