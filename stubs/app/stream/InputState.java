// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.stream;

/** The states a switch over InputState maps; only their count and order matter to the map. */
public enum InputState {
    IDLE,
    STARTING,
    RUNNING,
    STOPPING,
    FAILED
}
