// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package source;

/** Listener for media source load events. */
public interface MediaSourceEventListener {
}
