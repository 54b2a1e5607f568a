// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package l;

/** A span for horizontal text inside vertical text. */
public final class e_2 {
}
