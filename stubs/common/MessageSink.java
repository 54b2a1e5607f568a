// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package common;

/** A listener set, as the audio track release names it. */
public final class MessageSink extends m.n_2 {
}
