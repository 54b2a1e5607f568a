// Stand-in for the media player library (Media3/ExoPlayer shapes): only the members this project's files use; no playback engine.
package app.player;

/** The component output that a renderer reports to. */
public final class PlayerOutput {
    public final AudioRenderer player;

    public PlayerOutput(AudioRenderer player) {
        this.player = player;
    }
}
