// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package player;

/** Identifies the player a source is prepared for. */
public final class PlayerId {
    public final String name;

    public PlayerId(String name) {
        this.name = name;
    }
}
