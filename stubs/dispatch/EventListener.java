// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package dispatch;

/** Listener for DRM session events. */
public interface EventListener {
}
