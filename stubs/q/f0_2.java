// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package q;

/** Told when the first frame after a switch is rendered. */
public interface f0_2 {
    void a();
}
