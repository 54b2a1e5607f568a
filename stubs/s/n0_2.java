// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package s;

/** An audio sink event with no fields. */
public final class n0_2 {
}
